/*
 * Boots the plugin by writing the default config if absent, loading settings, then wiring file
 * access, the editor and the command together. Settings live in one property that each reload
 * replaces. Collaborators get a lambda that reads it on every call, so they see reloaded values
 * without being rebuilt.
 */
package dev.configeditor

import dev.configeditor.command.FilesCommand
import dev.configeditor.editor.ConfigEditor
import dev.configeditor.files.PluginFiles
import dev.configeditor.reload.PluginReloads
import dev.configeditor.settings.EditorSettings
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents
import org.bukkit.plugin.java.JavaPlugin

class ConfigEditorPlugin : JavaPlugin() {
    /**
     * Assigned only by reloadSettings, which must run before anything reads this property; that is
     * why onEnable calls it before building the collaborators.
     */
    lateinit var settings: EditorSettings
        private set

    override fun onEnable() {
        saveDefaultConfig()
        reloadSettings()

        // Files are resolved from the plugins folder; backups go below this plugin's data folder.
        val files = PluginFiles(
            dataFolder.parentFile.toPath(),
            dataFolder.toPath().resolve("backups"),
            { settings },
        )
        val editor = ConfigEditor(this, files, PluginReloads(this, files)) { settings }
        // Captured once here, so the registered name and aliases stay as loaded at enable even
        // after a reload.
        val command = settings

        lifecycleManager.registerEventHandler(LifecycleEvents.COMMANDS) { commands ->
            commands.registrar().register(
                command.commandName,
                "Open the in-game config editor",
                command.commandAliases,
                FilesCommand(this, editor, files),
            )
        }
    }

    fun reloadSettings() {
        reloadConfig()
        settings = EditorSettings.load(config, logger)
    }

    companion object {
        const val PERMISSION = "configeditor.use"
        const val RELOAD_PERMISSION = "configeditor.reload"
    }
}
