/*
 * Edits a whole file in one multiline text box. `open` reuses a draft or reads the file, refuses
 * content over the input limit, builds a header plus warnings, and shows a form whose submit calls
 * `save`. `save` checks YAML syntax and then writes, logs and reports success. On failure it calls
 * `open` again with an error and the submitted text as a draft, so the player's edits are kept.
 * Back goes to the YAML key editor for YAML files and to the parent folder otherwise.
 */
package dev.configeditor.editor

import dev.configeditor.dialog.DialogKit
import dev.configeditor.dialog.DialogLayout
import dev.configeditor.dialog.Labels
import dev.configeditor.files.PluginFiles
import dev.configeditor.files.sizeLabel
import dev.configeditor.files.isYaml
import dev.configeditor.util.shortMessage
import dev.configeditor.yaml.yamlError
import io.papermc.paper.registry.data.dialog.input.DialogInput
import io.papermc.paper.registry.data.dialog.input.TextDialogInput.MultilineOptions
import kotlin.io.path.name
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.Material
import org.bukkit.entity.Player
import java.io.IOException
import java.nio.charset.CharacterCodingException
import java.nio.file.Path

/**
 * Plain-text editor for a single file: one multiline text box holding the whole file.
 *
 * Files containing `§` colour codes or tabs get a warning, since Minecraft removes those from text
 * boxes. YAML files are checked for errors before saving.
 */
class RawEditorScreen(
    private val editor: ConfigEditor,
    private val kit: DialogKit,
    private val files: PluginFiles,
) {
    fun open(player: Player, file: Path, error: String? = null, draft: String? = null) {
        val back: (Player) -> Unit = { if (file.isYaml) editor.yaml.open(it, file) else editor.folders.open(it, file.parent) }
        // A draft takes priority, so after a failed save the player sees their own text rather
        // than the file on disk. A null from `read` means a notice has already been shown.
        val content = draft ?: read(player, file, back) ?: return

        // This is the same limit later set as the input's `maxLength`. For example, a limit of
        // 10000 and a file of 12000 characters gives the notice instead of the editor.
        if (content.length > editor.settings().maxInputChars) {
            val why = if (file.isYaml) " YAML files can still be edited key by key." else ""
            kit.showNotice(
                player,
                "File too long",
                "${files.display(file)} has ${content.length} characters; the text editor holds up to ${editor.settings().maxInputChars}.$why",
                back,
            )
            return
        }

        // `lines()` counts a trailing newline as an extra empty line, so "a\nb\n" reports 3 lines.
        val lines = content.lines().size
        val body = buildList {
            add(
                kit.header(
                    if (file.isYaml) Material.WRITABLE_BOOK else Material.PAPER,
                    listOf(
                        Labels.bold(file.name),
                        Labels.muted(files.display(file)),
                        Labels.faint("$lines lines · ${file.sizeLabel}${if (file.isYaml) " · checked for YAML errors before saving" else ""}"),
                    ),
                ),
            )
            // This only warns the player. The content is still placed in the box unchanged.
            if ('§' in content || '\t' in content) {
                add(kit.message(Labels.text("⚠ This file has § colour codes or tabs, which Minecraft removes from text boxes.", NamedTextColor.GOLD)))
            }
            if (error != null) add(kit.message(Labels.text("✖ $error", NamedTextColor.RED)))
        }

        val area = DialogInput
            .text(INPUT_KEY, Component.text("Content"))
            .labelVisible(false)
            .width(DialogLayout.RAW_EDITOR_WIDTH)
            .initial(content)
            .maxLength(editor.settings().maxInputChars)
            .multiline(MultilineOptions.create(null, DialogLayout.RAW_EDITOR_HEIGHT))
            .build()

        // `INPUT_KEY` links this input to the value read on submit. A missing value is saved as
        // empty text.
        kit.showForm(player, Labels.text(file.name), body, listOf(area), { p, view -> save(p, file, view.getText(INPUT_KEY) ?: "") }, back)
    }

    /**
     * The size is checked before reading. `CharacterCodingException` is a subclass of
     * `IOException`, so it must be caught first to get its own message. Both read-failure notices
     * return to the parent folder, even for YAML files.
     */
    private fun read(player: Player, file: Path, back: (Player) -> Unit): String? = try {
        if (files.isTooLarge(file)) {
            kit.showNotice(player, "File too large", "${files.display(file)} is ${file.sizeLabel}, too big to edit in game.", back)
            null
        } else {
            files.readText(file)
        }
    } catch (e: CharacterCodingException) {
        kit.showNotice(player, "Not a text file", "${files.display(file)} is not UTF-8 text.") { editor.folders.open(it, file.parent) }
        null
    } catch (e: IOException) {
        kit.showNotice(player, "Can't open file", "Could not read ${files.display(file)}: ${e.message}") { editor.folders.open(it, file.parent) }
        null
    }

    private fun save(player: Player, file: Path, text: String) {
        // YAML is checked before any write, so text with a YAML error never reaches the file.
        if (file.isYaml) {
            val yamlProblem = yamlError(text)
            if (yamlProblem != null) return open(player, file, "Not saved. The YAML has an error: ${yamlProblem.shortMessage()}", text)
        }
        try {
            files.writeText(file, text)
        } catch (e: IOException) {
            return open(player, file, "Couldn't save: ${e.shortMessage()}", text)
        }
        // The edit is logged only after `writeText` succeeds.
        editor.logEdit(player, "edited ${files.display(file)}")
        // On success the parent folder is reopened with the save notice shown in its header.
        editor.saved(player, file, "Saved ${file.name}") { p, notice -> editor.folders.open(p, file.parent, notice = notice) }
    }

    private companion object {
        /**
         * The input is built and read by this one key in `open` and `save`.
         */
        const val INPUT_KEY = "content"
    }
}
