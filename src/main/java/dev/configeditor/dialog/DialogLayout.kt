/*
 * Fixed pixel sizes, plus two formulas that derive list button width and label length from them.
 * For two columns buttonWidth gives (300 - 4) / 2 = 148, which matches CONTROL_WIDTH, and
 * charsFor(148) = (148 - 16) / 6 = 22 characters. Three columns give 292 / 3 = 97 by integer
 * division.
 */
package dev.configeditor.dialog

/** Pixel geometry for dialog layout. */
object DialogLayout {
    /** Width of list dialogs. */
    const val LIST_WIDTH = 300

    /** Width of fixed-size controls such as save/cancel/navigation. */
    const val CONTROL_WIDTH = 148

    /** Width of the decoration-free dialog header body. */
    const val HEADER_WIDTH = 260

    /** Width of form/report message bodies. */
    const val FORM_WIDTH = 300

    /** Width of the raw-config editor text area. */
    const val RAW_EDITOR_WIDTH = 460
    const val RAW_EDITOR_HEIGHT = 240

    /** Approximate characters of default-font label that fit in one line of a given button width. */
    fun charsFor(width: Int): Int = (width - 16) / 6

    /** Button width that fits [columns] buttons with a 4 px gap between them into [LIST_WIDTH]. */
    fun buttonWidth(columns: Int): Int = (LIST_WIDTH - (columns - 1) * 4) / columns
}
