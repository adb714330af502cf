package dev.configeditor.yaml

/**
 * Utilities for flattened config paths.
 *
 * Nested config trees are addressed as flat paths, using ASCII unit-separator
 * (U+001F) characters between segments.
 */
object YamlPaths {
    /** The path segment separator used internally: U+001F, a non-printing character. */
    const val SEPARATOR = '\u001F'

    /** Joins a [section] and a [key] into a single flat path ([key] alone when [section] is empty). */
    fun join(section: String, key: String): String = if (section.isEmpty()) key else "$section$SEPARATOR$key"

    /** The parent of [path], or "" at the top level. */
    fun parentOf(path: String): String = path.substringBeforeLast(SEPARATOR, "")

    /** The final segment of [path]. */
    fun lastKey(path: String): String = path.substringAfterLast(SEPARATOR)

    /** A user-facing rendering of [path], using `.` as in the file itself. */
    fun display(path: String): String = path.replace(SEPARATOR, '.')
}
