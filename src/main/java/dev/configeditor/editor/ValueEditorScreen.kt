/*
 * Edits a single scalar or flat-list value in a YAML file through a one-field dialog form. The
 * file is reread from disk both when the form opens and when it is submitted, so a save always
 * starts from the file's current contents. The form's only input uses INPUT_KEY; save reads that
 * key back and parses the text against the type of the value stored now. It then backs up and
 * rewrites the file and returns to the containing section's view. A failed number parse reopens
 * the form with the error and the player's text, and unreadable YAML sends the player to the raw
 * editor.
 */
package dev.configeditor.editor

import dev.configeditor.dialog.DialogKit
import dev.configeditor.dialog.DialogLayout
import dev.configeditor.dialog.Labels
import dev.configeditor.files.PluginFiles
import dev.configeditor.util.shortMessage
import dev.configeditor.util.truncate
import dev.configeditor.yaml.loadYaml
import dev.configeditor.yaml.YamlPaths
import dev.configeditor.yaml.YamlValues

import io.papermc.paper.dialog.DialogResponseView
import io.papermc.paper.registry.data.dialog.input.DialogInput
import io.papermc.paper.registry.data.dialog.input.TextDialogInput

import java.io.IOException
import java.nio.file.Path

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor

import org.bukkit.Material
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player

/**
 * Edits one value at a dot-path. The input widget follows the value's type: a toggle for
 * booleans, a single-line box for short values, a multiline area for longer text, and one entry
 * per line for lists. Nested values are refused and deferred to the text editor. A value that
 * didn't parse as a number, or a `§`-coded value, is reported in a message above the field.
 */
internal class ValueEditorScreen(
    private val editor: ConfigEditor,
    private val kit: DialogKit,
    private val files: PluginFiles,
) {
    /**
     * error and draft are only passed when save reopens the form after a bad number; draft then
     * replaces the stored value as the field's starting text.
     */
    fun open(player: Player, file: Path, path: String, error: String? = null, draft: String? = null) {
        val yaml = load(player, file) ?: return
        val value = yaml[path]
        // Every back button and notice on this screen returns to the section that contains path,
        // not to the file root.
        val backTo = { p: Player -> editor.yaml.open(p, file, YamlPaths.parentOf(path)) }

        if (YamlValues.isNested(value)) {
            kit.showNotice(
                player, "Can't edit this list here",
                "${YamlPaths.display(path)} holds nested sections. Use ✎ Edit as text to change it.",
                back = backTo,
            )
            return
        }

        val initial = draft ?: YamlValues.toText(value)
        // The form's text inputs cap entry at this same limit, so a longer value is refused up
        // front rather than shown in a field that cannot hold it.
        if (initial.length > editor.settings().maxInputChars) {
            kit.showNotice(
                player, "Value too long",
                "${YamlPaths.display(path)} is longer than ${editor.settings().maxInputChars} characters.",
                back = backTo,
            )
            return
        }

        val key = YamlPaths.lastKey(path)
        val typeLabel = YamlValues.typeName(value).replaceFirstChar { it.uppercase() }
        val body = buildList {
            add(
                kit.header(
                    iconFor(value),
                    listOfNotNull(
                        Labels.bold(key),
                        Labels.muted("${files.display(file)} › ${YamlPaths.display(path).replace(".", " › ")}"),
                        Labels.faint(typeLabel),
                    ),
                ),
            )
            if ('§' in initial) {
                add(
                    kit.message(
                        Labels.text(
                            "⚠ This value uses § colour codes, which Minecraft removes from text boxes. Use & codes instead if the plugin supports them.",
                            NamedTextColor.GOLD,
                        ),
                    ),
                )
            }
            if (error != null) add(kit.message(Labels.text("✖ $error", NamedTextColor.RED)))
        }

        kit.showForm(
            player,
            title = Labels.text("Edit $key"),
            body = body,
            inputs = listOf(inputFor(value, initial)),
            onSave = { p, view -> save(p, file, path, view) },
            onCancel = backTo,
        )
    }

    private fun iconFor(value: Any?): Material = when (value) {
        is Boolean -> Material.LEVER
        is Number -> Material.COMPARATOR
        is List<*> -> Material.BUNDLE
        else -> Material.NAME_TAG
    }

    /**
     * Branches are tried in order, so a Boolean always gets the toggle. Lists, text with a
     * newline, or text over 60 characters get a multiline box: a 61-character string gets height
     * 96, and a list gets height 160.
     */
    private fun inputFor(value: Any?, initial: String): DialogInput = when {
        value is Boolean ->
            DialogInput.bool(INPUT_KEY, Component.text("Enabled"))
                .initial(value)
                .onTrue("true")
                .onFalse("false")
                .build()
        value is List<*> || '\n' in initial || initial.length > 60 ->
            DialogInput.text(INPUT_KEY, Component.text(if (value is List<*>) "One entry per line" else "Value"))
                .width(DialogLayout.FORM_WIDTH)
                .multiline(TextDialogInput.MultilineOptions.create(null, if (value is List<*>) 160 else 96))
                .initial(initial)
                .maxLength(editor.settings().maxInputChars)
                .build()
        else ->
            DialogInput.text(INPUT_KEY, Component.text("Value"))
                .width(DialogLayout.FORM_WIDTH)
                .initial(initial)
                .maxLength(editor.settings().maxInputChars)
                .build()
    }

    private fun save(player: Player, file: Path, path: String, input: DialogResponseView) {
        val yaml = load(player, file) ?: return
        // A toggle submits no text, so orEmpty yields an empty string and the boolean reaches
        // parse through getBoolean.
        val raw = input.getText(INPUT_KEY).orEmpty()
        val newValue = try {
            // The type is taken from the value in the freshly loaded file, so a change made on
            // disk since the form opened decides how raw is parsed.
            YamlValues.parse(yaml[path], raw, input.getBoolean(INPUT_KEY))
        } catch (e: NumberFormatException) {
            open(player, file, path, "'${raw.truncate(40)}' is not a valid number.", draft = raw)
            return
        }

        // This only changes the in-memory copy; if backup or save throws, the file on disk keeps
        // its old contents.
        yaml[path] = newValue
        try {
            // The backup runs before the write, so the previous contents are copied before they
            // are overwritten.
            files.backup(file)
            yaml.save(file.toFile())
        } catch (e: IOException) {
            // Retrying reopens the form without a draft, so it shows the stored value rather than
            // what was typed.
            kit.showNotice(player, "Couldn't save", e.shortMessage()) { open(it, file, path) }
            return
        }

        editor.logEdit(player, "set ${YamlPaths.display(path)} in ${files.display(file)}")
        editor.saved(player, file, "Saved ${YamlPaths.lastKey(path)}") { p, notice ->
            editor.yaml.open(p, file, YamlPaths.parentOf(path), notice = notice)
        }
    }

    /**
     * Returns null after showing the notice, so callers simply return; that notice's back action
     * opens the raw text editor for the file.
     */
    private fun load(player: Player, file: Path): YamlConfiguration? =
        loadYaml(file).getOrElse {
            kit.showNotice(player, "Invalid YAML", it.shortMessage()) { p -> editor.raw.open(p, file) }
            null
        }

    private companion object {
        /**
         * open's input and save's lookups must use this same key, or the submitted value is never
         * found.
         */
        const val INPUT_KEY = "value"
    }
}
