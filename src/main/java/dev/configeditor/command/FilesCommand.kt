/*
 * Handles the editor command. A lone reload argument reloads settings for anyone with the reload
 * permission, the console included. Every other call needs a player with the use permission and
 * passes the remaining words to the editor as a path. Tab completion offers subcommands for the
 * first word and asks the file layer for path suggestions after that.
 */
package dev.configeditor.command

import dev.configeditor.ConfigEditorPlugin
import dev.configeditor.editor.ConfigEditor
import dev.configeditor.files.PluginFiles
import io.papermc.paper.command.brigadier.BasicCommand
import io.papermc.paper.command.brigadier.CommandSourceStack
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/** `/<command> [edit] [path]` opens the editor, `/<command> reload` reloads settings. */
class FilesCommand(
    private val plugin: ConfigEditorPlugin,
    private val editor: ConfigEditor,
    private val files: PluginFiles,
) : BasicCommand {

    override fun execute(source: CommandSourceStack, args: Array<String>) {
        val sender = source.sender
        // Checked before the player test so the console can reload; reload followed by more words
        // falls through and is treated as a path.
        if (args.size == 1 && args[0].equals("reload", ignoreCase = true)) {
            reload(sender)
            return
        }
        val player = sender as? Player
        if (player == null) {
            sender.sendRichMessage("<red>Only players can use the config editor. The console can use '/${plugin.settings.commandName} reload'.")
            return
        }
        if (!player.hasPermission(ConfigEditorPlugin.PERMISSION)) {
            player.sendRichMessage("<red>You do not have permission to use the config editor.")
            return
        }
        // A leading edit or edits is dropped, and the rest is rejoined with spaces, so "edit a b"
        // opens the path "a b" and no arguments give an empty path.
        val relative = if (args.firstOrNull()?.isEditWord() == true) args.drop(1) else args.toList()
        editor.open(player, relative.joinToString(" "))
    }

    override fun suggest(source: CommandSourceStack, args: Array<String>): Collection<String> {
        if (args.size <= 1) {
            val typed = args.firstOrNull()?.lowercase().orEmpty()
            return buildList {
                add("edit")
                if (source.sender.hasPermission(ConfigEditorPlugin.RELOAD_PERMISSION)) add("reload")
            }.filter { it.startsWith(typed) }
        }
        // Only the last word is completed; earlier words are ignored.
        return files.suggest(args.last())
    }

    /**
     * Either permission makes the command visible, since reloading does not require the use
     * permission.
     */
    override fun canUse(sender: CommandSender) =
        sender.hasPermission(ConfigEditorPlugin.PERMISSION) ||
            sender.hasPermission(ConfigEditorPlugin.RELOAD_PERMISSION)

    private fun reload(sender: CommandSender) {
        if (!sender.hasPermission(ConfigEditorPlugin.RELOAD_PERMISSION)) {
            sender.sendRichMessage("<red>You do not have permission to reload ConfigEditor.")
            return
        }
        plugin.reloadSettings()
        sender.sendRichMessage("<green>ConfigEditor config reloaded. <gray>Command name and alias changes need a restart.")
    }

    private fun String.isEditWord() = equals("edit", ignoreCase = true) || equals("edits", ignoreCase = true)
}
