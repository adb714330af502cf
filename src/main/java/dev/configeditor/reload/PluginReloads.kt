/*
 * Maps a file under the plugins root to the plugin folder that owns it, then to a ReloadTarget,
 * and runs that target. A folder matching this plugin's own reloads its settings directly. A
 * configured entry is used only if its first word is a registered command. Otherwise a command is
 * guessed from the owning plugin, and run dispatches it through a sender that captures every
 * message.
 */
package dev.configeditor.reload

import dev.configeditor.ConfigEditorPlugin
import dev.configeditor.files.PluginFiles
import dev.configeditor.util.shortMessage
import net.kyori.adventure.text.Component
import org.bukkit.command.CommandException
import org.bukkit.command.PluginIdentifiableCommand
import java.nio.file.Files
import java.nio.file.Path

/** Decides which in-game command reloads the plugin that owns a given file or folder. */
class PluginReloads(
  private val plugin: ConfigEditorPlugin,
  private val files: PluginFiles,
) {

  /** The data-folder name of the plugin that owns a file. */
  fun ownerOf(path: Path): String? {
    val relative = files.root.relativize(path)
    if (relative.toString().isEmpty()) return null
    // A path with several segments belongs to its first one, so Foo/config.yml gives Foo; a single
    // segment counts only if it is itself a folder, so loose files at the root have no owner.
    if (relative.nameCount > 1) return relative.getName(0).toString()
    return if (Files.isDirectory(path)) relative.toString() else null
  }

  fun targetFor(folder: String): ReloadTarget? {
    if (folder.equals(plugin.dataFolder.name, ignoreCase = true)) {
      return ReloadTarget(
        folder = plugin.dataFolder.name,
        command = null,
        label = "/${plugin.settings.commandName} reload",
      )
    }

    val explicit = plugin.settings.reloadCommands[folder.lowercase()]
    if (explicit != null) {
      // A listed but empty entry, or one whose first word is not a registered command, yields null
      // instead of falling back to a guess.
      return if (explicit.isNotEmpty() && plugin.server.commandMap.getCommand(explicit.substringBefore(' ')) != null) {
        ReloadTarget(folder, explicit, "/$explicit")
      } else {
        null
      }
    }

    return guess(folder)
  }

  /**
   * Figures out a reload command for a plugin that is not listed.
   *
   * Only commands registered by the plugin that owns the folder, and that tab-complete a
   * `reload` subcommand, are picked.
   */
  private fun guess(folder: String): ReloadTarget? {
    val owner = plugin.server.pluginManager.plugins.firstOrNull { it.dataFolder.name.equals(folder, ignoreCase = true) }
      ?: return null

    // Tries the plugin's own name before the folder name, both lowercased, since either may be the
    // command label.
    val candidates = listOf(owner.name, folder).map { it.lowercase() }
    val command = candidates.firstOrNull { label ->
      val registered = plugin.server.commandMap.getCommand(label) as? PluginIdentifiableCommand
      registered?.plugin == owner && offersReload(label)
    } ?: return null

    return ReloadTarget(folder, "$command reload", "/$command reload", guessed = true)
  }

  /** Whether a command completes a `reload` subcommand — which is what we would run. */
  private fun offersReload(label: String): Boolean = try {
    plugin.server.commandMap.tabComplete(plugin.server.consoleSender, "$label ")
      .orEmpty()
      .any { it.equals("reload", ignoreCase = true) }
  } catch (e: RuntimeException) {
    false
  }

  fun targetFor(path: Path): ReloadTarget? = ownerOf(path)?.let { targetFor(it) }

  fun run(target: ReloadTarget): ReloadResult {
    if (target.command == null) {
      plugin.reloadSettings()
      return ReloadResult(
        ok = true,
        output = listOf(Component.text("Reloaded config.yml. Changing the command name still needs a restart.")),
      )
    }

    val captured = mutableListOf<Component>()
    // Messages sent to this sender are collected into captured, which becomes the result's output.
    val sender = plugin.server.createCommandSender { captured.add(it) }

    return try {
      ReloadResult(
        ok = plugin.server.dispatchCommand(sender, target.command),
        output = captured,
      )
    } catch (e: CommandException) {
      // Reports the underlying cause when the dispatch wrapped one.
      val cause = e.cause ?: e
      ReloadResult(false, captured + Component.text(cause.shortMessage()))
    }
  }
}
