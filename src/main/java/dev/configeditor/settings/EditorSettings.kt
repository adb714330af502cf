/*
 * Reads config.yml values into an immutable EditorSettings snapshot through load, normalising each
 * one on the way. Command names are trimmed, lowercased and checked against a pattern, numbers are
 * clamped to fixed ranges, extensions and hidden paths are reduced to lowercase forms, and the
 * reload mode is parsed by ReloadMode. Bad values fall back to defaults or are dropped, with a
 * logged warning where noted.
 */
package dev.configeditor.settings

import java.util.logging.Logger

import org.bukkit.configuration.file.FileConfiguration

data class EditorSettings(
    val commandName: String,
    val commandAliases: List<String>,
    val pageSize: Int,
    val columns: Int,
    val maxFileBytes: Long,
    val maxInputChars: Int,
    val editableExtensions: Set<String>,
    val hiddenPaths: List<String>,
    val backupsEnabled: Boolean,
    val backupsPerFile: Int,
    val logEdits: Boolean,
    val reloadMode: ReloadMode,
    val reloadCommands: Map<String, String>
) {
    companion object {
        private val COMMAND_NAME = Regex("[a-z0-9_-]+")

        // Upper bound for editor.max-input-chars.
        const val MAX_INPUT_CHARS = 16000

        fun load(config: FileConfiguration, logger: Logger): EditorSettings {
            // Returns the trimmed, lowercased name if it matches COMMAND_NAME, else the fallback;
            // blank or null input falls back without a warning.
            fun loadCommandName(value: String?, fallback: String?): String? {
                val name = value?.trim()?.lowercase()
                return if (name != null && name.matches(COMMAND_NAME)) name else {
                    if (!name.isNullOrEmpty()) {
                        logger.warning("Ignoring invalid command name '$value' in config.yml")
                    }
                    fallback
                }
            }

            // The non-null fallback means this never throws.
            val commandName = loadCommandName(config.getString("command.name"), "files")!!
            // Numbers are clamped, not rejected: page size 2–50, columns 1–4, input 1000 to
            // MAX_INPUT_CHARS; max-file-size-kb times 1024 gives bytes, so 1000 becomes 1,024,000.
            return EditorSettings(
                commandName = commandName,
                commandAliases = config.getStringList("command.aliases").mapNotNull {
                    // A null fallback makes invalid aliases drop out through mapNotNull.
                    loadCommandName(it, null)
                },
                pageSize = config.getInt("editor.page-size", 12).coerceIn(2, 50),
                columns = config.getInt("editor.columns", 1).coerceIn(1, 4),
                maxFileBytes = config.getLong("editor.max-file-size-kb", 1000L).coerceAtLeast(1L) * 1024,
                maxInputChars = config.getInt("editor.max-input-chars", MAX_INPUT_CHARS).coerceIn(1000, MAX_INPUT_CHARS),
                editableExtensions = config.getStringList("editor.editable-extensions")
                    .map { it.trim().removePrefix(".").lowercase() }
                    .filter { it.isNotEmpty() }   // drop blank entries
                    .toSet(),
                hiddenPaths = config.getStringList("editor.hidden-paths")
                    .map { it.trim().replace('\\', '/').trim('/').lowercase() }
                    .filter { it.isNotEmpty() },
                backupsEnabled = config.getBoolean("backups.enabled", true),
                backupsPerFile = config.getInt("backups.keep-per-file", 10).coerceAtLeast(0),
                logEdits = config.getBoolean("log-edits", true),
                reloadMode = ReloadMode.parse(config.getString("reload.mode", "button")) ?: run {
                    // Reached only for an unrecognised value, since a missing key yields the
                    // default "button".
                    logger.warning("Unknown reload.mode '${config.getString("reload.mode")}' in config.yml, using button")
                    ReloadMode.BUTTON
                },
                reloadCommands = config.getConfigurationSection("reload.commands")?.getValues(false)
                    ?.mapNotNull { (folder, command) ->
                        val value = command?.toString()?.trim()?.removePrefix("/") ?: return@mapNotNull null
                        // Null commands are skipped; a leading slash is removed, so "/reload"
                        // becomes "reload".
                        folder.lowercase() to value
                    }?.toMap() ?: emptyMap()
            )
        }
    }
}
