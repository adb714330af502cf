/*
 * Builds a paged dialog that lists the keys of one section of a YAML file for a player. The file
 * is parsed again on every call, so the screen holds no state between views. Each key becomes an
 * entry: a nested section reopens this screen one level deeper, and any other value goes to the
 * value editor. Parse failures go to the raw text editor instead. Back navigation climbs one
 * section at a time, and from the root it returns to the folder view.
 */
package dev.configeditor.editor

import dev.configeditor.dialog.DialogKit
import dev.configeditor.dialog.Labels
import dev.configeditor.files.PluginFiles
import dev.configeditor.util.shortMessage
import dev.configeditor.util.truncate
import dev.configeditor.yaml.YamlPaths
import dev.configeditor.yaml.YamlValues
import dev.configeditor.yaml.loadYaml
import kotlin.io.path.name
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextColor
import org.bukkit.Material
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.entity.Player
import java.nio.file.Path

/** Lists the keys of one YAML section, descending into nested sections. */
class YamlScreen(
    private val editor: ConfigEditor,
    private val kit: DialogKit,
    private val files: PluginFiles,
) {
    /**
     * An empty sectionPath means the file root, and notice is shown in green above the title.
     */
    @Suppress("LongMethod")
    fun open(player: Player, file: Path, sectionPath: String = "", page: Int = 0, notice: String? = null) {
        // If parsing fails, the function returns early after showing a notice, and confirming that
        // notice opens the same file in the text editor.
        val config = loadYaml(file).getOrElse { cause ->
            return kit.showNotice(
                player,
                "Invalid YAML",
                "${file.name} could not be parsed, so it opens as text instead. ${cause.shortMessage()}",
            ) { editor.raw.open(it, file) }
        }

        // A missing section falls back to the file root.
        val node: ConfigurationSection = if (sectionPath.isEmpty()) {
            config
        } else {
            // A missing section restarts at the root on page 0 but keeps the notice. Because an
            // empty path uses the root directly, this recursion ends after one step.
            config.getConfigurationSection(sectionPath) ?: return open(player, file, "", 0, notice)
        }
        // Only direct children are listed, so deeper keys appear under their own section entry.
        val keys = node.getKeys(false)

        val entries = keys.map { key ->
            val child = YamlPaths.join(sectionPath, key)
            // A section shows its child count, so a section holding two keys reads "(2)" after its
            // name. Other values show a preview colored by colorOf and a tooltip with the type and
            // at most 200 characters of the value.
            when (val value = node.get(key)) {
                is ConfigurationSection -> kit.entry(
                    Labels.split(key, NamedTextColor.GOLD, "  (${value.getKeys(false).size})", NamedTextColor.DARK_GRAY, kit.entryChars),
                    "Open section",
                ) { p, _ -> open(p, file, child) }
                else -> kit.entry(
                    Labels.split(key, NamedTextColor.WHITE, " = ${YamlValues.preview(value)}", colorOf(value), kit.entryChars),
                    "${YamlValues.typeName(value)} · ${value.toString().truncate(200)}",
                ) { p, _ -> editor.values.open(p, file, child) }
            }
        }

        val title = if (sectionPath.isEmpty()) file.name else YamlPaths.lastKey(sectionPath)
        // The section path's dots become " › " separators after the file's display name, which
        // gives the breadcrumb shown in the header.
        val place = files.display(file) + if (sectionPath.isEmpty()) "" else
            " › ${YamlPaths.display(sectionPath).replace(".", " › ")}"

        // Changing page reopens the same section at the new page, and the reload controls keep
        // both the section and the page. Going back from a nested section opens its parent, and
        // from the root it opens the file's folder.
        kit.showList(
            player,
            Labels.text(title),
            { pagerComponent ->
                kit.header(
                    if (sectionPath.isEmpty()) Material.WRITABLE_BOOK else Material.CHEST,
                    listOfNotNull(
                        notice?.let { Labels.text("✔ $it", NamedTextColor.GREEN) },
                        Labels.bold(title),
                        Labels.muted(place),
                        Labels.faint(if (keys.isEmpty()) "This section is empty" else "${keys.size} keys"),
                        pagerComponent,
                    ),
                )
            },
            entries,
            listOf(
                kit.control(Labels.text("✎ Edit as text", NamedTextColor.AQUA), "Edit the whole file in a text box") { p, _ ->
                    editor.raw.open(p, file)
                },
            ) + editor.reloadControls(player, file) { open(it, file, sectionPath, page) },
            page,
            { open(player, file, sectionPath, it) },
            { p -> if (sectionPath.isEmpty()) editor.folders.open(p, file.parent) else open(p, file, YamlPaths.parentOf(sectionPath)) },
        )
    }

    /** A hint color that says what kind of value a key holds before it is opened. */
    private fun colorOf(value: Any?): TextColor = when (value) {
        is Boolean -> if (value) NamedTextColor.GREEN else NamedTextColor.RED
        is Number -> NamedTextColor.AQUA
        is List<*> -> NamedTextColor.LIGHT_PURPLE
        else -> NamedTextColor.GRAY
    }
}
