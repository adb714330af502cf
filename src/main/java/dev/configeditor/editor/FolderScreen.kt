/*
 * Shows one directory under the plugin files root as a paged list of buttons. `open` lists the
 * children with `files.list`, turns each one into a button, counts folders and files for the
 * summary line and passes everything to `kit.showList`. Paging, reload and Back all call `open`
 * again, so each view is rebuilt from disk and no state is kept between views. Folder buttons
 * reopen this screen, and file buttons hand the path to `editor.openFile`.
 */
package dev.configeditor.editor

import dev.configeditor.dialog.DialogKit
import dev.configeditor.dialog.Labels
import dev.configeditor.files.PluginFiles
import dev.configeditor.files.sizeLabel
import dev.configeditor.files.isYaml
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.Material
import org.bukkit.entity.Player
import java.io.IOException
import java.nio.file.Path

/**
 * Lists a folder's entries as buttons.
 *
 * Folders open in this screen; files are handed to the editor to open.
 */
class FolderScreen(
    private val editor: ConfigEditor,
    private val kit: DialogKit,
    private val files: PluginFiles,
) {
    fun open(player: Player, dir: Path, page: Int = 0, notice: String? = null) {
        val children = try {
            files.list(dir)
        } catch (e: IOException) {
            // If the folder can't be listed, only a notice is shown, and its continuation goes to
            // the editor home.
            kit.showNotice(player, "Can't open folder", "${files.display(dir)} could not be read: ${e.message}") { editor.openHome(it) }
            return
        }

        // `isRoot` picks the title and icon, and decides whether there is a Back button. The root
        // has none, so navigation never climbs above `files.root`.
        val isRoot = dir == files.root
        val buttons = children.map { child ->
            if (child.isDirectory()) {
                // A subfolder always opens at page 0 with no notice.
                kit.entry(Labels.split(child.name, NamedTextColor.GOLD, "/", NamedTextColor.DARK_GRAY, kit.entryChars), "Open folder") { p, _ -> open(p, child) }
            } else {
                val kind = if (child.isYaml) "YAML · edit key by key" else "Text · edit as text"
                kit.entry(fileLabel(child), "$kind · ${child.sizeLabel}") { p, _ -> editor.openFile(p, child) }
            }
        }

        // The summary drops zero counts, because `plural` returns null for them and
        // `listOfNotNull` skips nulls. For example, 2 folders and 3 files give "2 folders · 3
        // files", and 0 folders and 1 file give "1 file".
        val folders = children.count { it.isDirectory() }
        val summary = when {
            children.isEmpty() -> "Nothing editable in here"
            else -> listOfNotNull(plural(folders, "folder"), plural(children.size - folders, "file")).joinToString(" · ")
        }

        // Reload keeps the current page. `onPage` reopens at the chosen page but drops any notice.
        kit.showList(
            player,
            title = Labels.text(if (isRoot) "Config Editor" else dir.name),
            header = { line ->
                kit.header(
                    if (isRoot) Material.BOOKSHELF else Material.CHEST,
                    listOfNotNull(
                        notice?.let { Labels.text("✔ $it", NamedTextColor.GREEN) },
                        Labels.bold(if (isRoot) "Plugins" else dir.name),
                        Labels.muted("${files.display(dir)}/"),
                        Labels.faint(summary),
                        line,
                    ),
                )
            },
            entries = buttons,
            controls = editor.reloadControls(player, dir) { open(it, dir, page) },
            page = page,
            openPage = { open(player, dir, it) },
            back = if (isRoot) null else { p -> open(p, dir.parent) },
        )
    }

    /**
     * The name is split at the extension so the two parts get different colours. For example,
     * "config.yml" shows as white "config" and gray ".yml", and a name with no extension is shown
     * whole.
     */
    private fun fileLabel(file: Path): Component {
        val ext = file.extension
        return if (ext.isEmpty()) {
            Labels.text(file.name)
        } else {
            Labels.split(file.nameWithoutExtension, NamedTextColor.WHITE, ".$ext", NamedTextColor.GRAY, kit.entryChars)
        }
    }

    /**
     * For example, 1 gives "1 file", 2 gives "2 files" and 0 gives null.
     */
    private fun plural(count: Int, word: String): String? = if (count == 0) null else "$count $word${if (count == 1) "" else "s"}"
}
