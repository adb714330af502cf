package dev.configeditor.util

/** Truncates to [max] characters, marking the cut with an ellipsis; a budget of 0 gives "". */
fun String.truncate(max: Int): String = if (length <= max) this else if (max < 1) "" else take(max - 1) + "…"

/** Best-effort, single-line description of a throwable for user-facing messages. */
fun Throwable.shortMessage(): String =
    (message ?: javaClass.simpleName).lineSequence().first().truncate(200)
