/*
 * Defines three reload modes; parse maps case-insensitive config text and synonyms to a mode, or
 * null when unrecognised.
 */
package dev.configeditor.settings

enum class ReloadMode {
    BUTTON,

    AUTO,

    OFF;

    companion object {
        /** Parse a config value, or null when it is unrecognised. */
        fun parse(value: String?): ReloadMode? = when (value?.trim()?.lowercase()) {
            "button", "ask" -> BUTTON
            "off", "none", "false" -> OFF
            "auto" -> AUTO
            else -> null
        }
    }
}
