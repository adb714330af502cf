/*
 * Acts as the hub that every editor screen reports back to: `open` turns a plugins-relative path
 * into a folder, YAML or text screen, and each screen calls `saved` after writing a file. `saved`
 * looks up the owning plugin's reload target and, depending on the live reload mode and whether
 * the command is guessed, either leaves the reload to the player, queues it, or runs it at once.
 * Queued folders live in `pendingReloads`, which is keyed by player. `reloadControls` reads that
 * map to build buttons, and the private `reload` clears matching entries before it runs the
 * command.
 */
package dev.configeditor.editor

import dev.configeditor.dialog.DialogKit
import dev.configeditor.dialog.Labels
import dev.configeditor.files.PluginFiles
import dev.configeditor.files.isYaml
import dev.configeditor.reload.PluginReloads
import dev.configeditor.reload.ReloadResult
import dev.configeditor.reload.ReloadTarget
import dev.configeditor.settings.EditorSettings
import dev.configeditor.settings.ReloadMode
import dev.configeditor.util.truncate

import io.papermc.paper.registry.data.dialog.ActionButton

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

import net.kyori.adventure.text.format.NamedTextColor

import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin

/**
 * The whole editor. It resolves a path to a screen, routes a saved file to the right reload,
 * and keeps track of reloads that are still waiting.
 */
class ConfigEditor(
    private val plugin: Plugin,
    private val files: PluginFiles,
    private val reloads: PluginReloads,
    /** Read live, so every screen shows the current config after a reload without being rebuilt. */
    val settings: () -> EditorSettings
) {
    /**
     * The kit gets the same live settings supplier and this editor's `openHome` as its callback,
     * so both always follow this editor's current state.
     */
    private val kit = DialogKit(plugin, settings) { openHome(it) }

    /**
     * Folders a player has saved a file in, in a way that is not live yet. It is per player because
     * everyone shares one server, and one admin's saves must not offer another admin's reload. It
     * is kept only in memory, so a fresh start begins clean and never offers a reload that was
     * never pending in this session.
     */
    private val pendingReloads = mutableMapOf<UUID, MutableSet<String>>()

    /** Plugin folders, with a way into each. Shown for the plugins directory and for plain directories. */
    val folders = FolderScreen(this, kit, files)

    /** One YAML file, card by card. */
    val yaml = YamlScreen(this, kit, files)

    /** One value at a time. */
    internal val values = ValueEditorScreen(this, kit, files)

    /** A non-YAML file, as text. */
    val raw = RawEditorScreen(this, kit, files)

    /**
     * `relativePath` is relative to the plugins folder. A blank path is the folder listing. Anything
     * else is resolved through the plugin files first.
     */
    fun open(player: Player, relativePath: String) {
        // A path that is empty or only whitespace goes straight home without asking the plugin
        // files to resolve it.
        if (relativePath.isBlank()) { openHome(player); return }
        val target = files.resolve(relativePath)
        // A null from `resolve` shows a notice whose back action returns to the plugin listing
        // instead of a broken screen.
        if (target == null) {
            kit.showNotice(player, "Nothing there", "There is no file or folder called '$relativePath' in plugins/.") {
                openHome(it)
            }
            return
        }
        // The directory check is made against the disk at the moment of opening, so a path that
        // changed type since it was listed still opens the right screen.
        if (Files.isDirectory(target)) {
            folders.open(player, target)
        } else {
            openFile(player, target)
        }
    }

    /** The home screen is the plugins folder, so sending someone home lists the plugins. */
    fun openHome(player: Player): Unit = folders.open(player, files.root)

    /** Hands a file to the screen built for it: YAML files get the card screen, the rest the text screen. */
    fun openFile(player: Player, file: Path) {
        // `isYaml` alone picks the screen, and every other file falls through to the raw text
        // editor.
        if (file.isYaml) yaml.open(player, file) else raw.open(player, file)
    }

    /**
     * Called after any save, from whichever screen wrote it. It works out which plugin owns the
     * file and either reloads it, queues the reload for the player, or just tells them to reload.
     */
    fun saved(player: Player, file: Path, what: String, next: (Player, String) -> Unit) {
        val target = reloads.targetFor(file)
        val mode = settings().reloadMode
        // With no owning plugin, or with reloading turned off, nothing is queued and the player
        // only gets a hint appended to the save message.
        if (target == null || mode == ReloadMode.OFF) {
            next(player, "$what · reload the plugin to apply")
            return
        }
        // `getOrPut` creates the player's set on their first queued save. Because it is a set,
        // saving several files of one plugin leaves a single entry for that folder.
        if (mode == ReloadMode.BUTTON || target.guessed) {
            // A guessed command or button mode is never run on its own; the reload waits for the
            // player to approve it.
            pendingReloads.getOrPut(player.uniqueId) { mutableSetOf() }.add(target.folder)
            next(player, "$what · ⟳ Reload ${target.folder} to apply")
            return
        }
        // Only automatic mode with a known command reaches this point. A failure replaces the
        // usual follow-up with a report, and that report's back action continues with the bare
        // save message.
        val result = reload(player, target)
        if (result.ok) next(player, "$what · reloaded ${target.folder}") else showReloadResult(player, target, result) { next(it, what) }
    }

    /**
     * The reload controls a screen offers next to a saved value. Empty when the editor does not
     * reload, so no screen shows a button it would have to grey out. When the path belongs to a
     * plugin, only that plugin is offered; otherwise every reload still waiting from this session is.
     */
    fun reloadControls(player: Player, path: Path, reopen: (Player) -> Unit): List<ActionButton> {
        // With reloading off, no buttons are offered.
        if (settings().reloadMode == ReloadMode.OFF) return emptyList()
        val waiting = pendingReloads[player.uniqueId].orEmpty()
        val owner = reloads.ownerOf(path)
        // For example, a path owned by "Foo" offers only Foo, even with nothing pending, while a
        // path with no owner and waiting {A, B} offers both A and B.
        val candidates = if (owner == null) waiting.toList() else listOf(owner)
        // Folders for which `targetFor` finds no target are silently dropped.
        return candidates.mapNotNull(reloads::targetFor).map { target ->
            val unapplied = waiting.any { it.equals(target.folder, ignoreCase = true) }
            val tooltip = buildString {
                append("Runs ").append(target.label)
                if (target.guessed) append(" (not in reload.commands, so this is a guess)")
                if (unapplied) append("\nYou have saved changes that aren't live yet")
            }
            val color = if (unapplied) NamedTextColor.GREEN else NamedTextColor.WHITE
            // The folder name is shortened to 12 characters for the label only. The tooltip and
            // the reload itself use the full target.
            kit.control(Labels.text("⟳ Reload ${target.folder.truncate(12)}", color), tooltip) { p, _ ->
                showReloadResult(p, target, reload(p, target), reopen)
            }
        }
    }

    /** Writes a change to the server log when edit logging is on, so an admin can tell later what the editor changed. */
    fun logEdit(player: Player, change: String) {
        // Each line starts with the player's name, followed by the change text as given.
        if (settings().logEdits) plugin.logger.info("${player.name} $change")
    }

    private fun reload(player: Player, target: ReloadTarget): ReloadResult {
        // Clearing first keeps the list to plugins that still need it. A reload that has run is
        // either applied or its failure has been read, so it is no longer waiting.
        pendingReloads.values.forEach { it.removeIf { folder -> folder.equals(target.folder, ignoreCase = true) } }
        val result = reloads.run(target)
        // A failed run is still logged, with " (failed)" added to the end.
        logEdit(player, "reloaded ${target.folder} with ${target.label}${if (result.ok) "" else " (failed)"}")
        return result
    }

    /**
     * Shows what the reload command said, up to a few lines, so a failure does not slip by unread.
     */
    private fun showReloadResult(player: Player, target: ReloadTarget, result: ReloadResult, back: (Player) -> Unit) {
        val title = if (result.ok) "Reloaded ${target.folder}" else "Reload failed"
        val header = listOf(
            Labels.bold(title, if (result.ok) NamedTextColor.GREEN else NamedTextColor.RED),
            Labels.muted("Ran ${target.label}"),
            Labels.faint(if (result.ok) "Its reply is below" else "Your changes are saved, but not live yet")
        )
        // At most `MAX_OUTPUT_LINES` reply lines are shown, and any lines after that are dropped.
        val output = result.output.take(MAX_OUTPUT_LINES)
        val details = if (output.isEmpty()) {
            Labels.faint("No reply here. The plugin may have written to the console instead.")
        } else {
            kit.joinLines(output)
        }
        // A success shows a lime dye icon and a failure a barrier, and both return through `back`.
        kit.showReport(player, title, if (result.ok) Material.LIME_DYE else Material.BARRIER, header, listOf(kit.message(details)), back)
    }

    private companion object {
        /**
         * Caps how many reply lines fit in the reload report.
         */
        const val MAX_OUTPUT_LINES = 12
    }
}
