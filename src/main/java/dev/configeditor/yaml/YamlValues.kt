/*
 * Turns config values into editable text and previews, and parses edited text back into a value of
 * the old value's type. toText and parse are a pair: toText writes a list one entry per line, and
 * parse splits those lines back.
 */
package dev.configeditor.yaml

/**
 * Helpers for rendering scalar/list config values and parsing edits back into typed values.
 */
object YamlValues {
    /**
     * Whether [value] contains a nested structure ([Map]/[List] inside a list).
     */
    fun isNested(value: Any?): Boolean = value is List<*> && value.any { it is Map<*, *> || it is List<*> }

    /** A short, human type label for [value]. */
    fun typeName(value: Any?): String = when (value) {
        is Boolean -> "true / false"
        is List<*> -> "list (one entry per line)"
        is Number -> "number"
        else -> "text"
    }

    /** A multi-line-safe rendering of [value] for editing (lists one entry per line). */
    fun toText(value: Any?): String = if (value is List<*>) value.joinToString("\n") else value.toString()

    /** A one-line summary of [value] (a list shows its size). */
    fun preview(value: Any?): String = if (value is List<*>) {
        "[${value.size} items]"
    } else {
        // Newlines become spaces so a multi-line string stays on one preview line, and a null
        // value shows as "null".
        value.toString().replace('\n', ' ')
    }

    /**
     * Converts the edited [text] back into a value matching [old]'s type.
     *
     * A [Boolean] old value is taken from [bool]; otherwise [text] is coerced to
     * [old]'s numeric/list type, falling back to plain text for a string or a new value.
     */
    fun parse(old: Any?, text: String, bool: Boolean?): Any = when (old) {
        is Boolean -> bool == true
        is Int -> text.trim().toInt()
        is Long -> text.trim().toLong()
        is Number -> text.trim().toDouble()
        is List<*> -> parseList(text, old)
        else -> text
    }

    /** Splits [text] into non-blank lines, coercing to numbers when [old] was a numeric list. */
    private fun parseList(text: String, old: List<*>): List<Any> {
        // A list counts as numeric only if it is non-empty and every entry is a Number, so an
        // empty old list always yields strings.
        val numeric = old.isNotEmpty() && old.all { it is Number }
        // Blank lines are dropped, so "1\n\n2" gives two entries.
        return text.lines().filter { it.isNotBlank() }.map {
            if (numeric) {
                // Each line tries Int first and then Double: "3" gives 3 and "2.5" gives 2.5,
                // while "abc" throws NumberFormatException.
                it.trim().toIntOrNull() ?: it.trim().toDouble()
            } else {
                it
            }
        }
    }
}
