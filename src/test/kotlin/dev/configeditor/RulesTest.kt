/*
 * Checks the rules under the jobs one at a time. These cover settings loading and clamping through
 * EditorSettings.load with a logger whose warnings are captured, ReloadMode parsing, and
 * YamlValues turning edited text back into typed values. They also cover DialogKit's paging and
 * label trimming, with a few checks driven through TestServer as a player. JUnit makes a fresh
 * instance for each test, so the warnings list starts empty every time.
 */
package dev.configeditor

import dev.configeditor.dialog.DialogKit
import dev.configeditor.dialog.Labels
import dev.configeditor.settings.EditorSettings
import dev.configeditor.settings.ReloadMode
import dev.configeditor.yaml.YamlValues
import java.nio.file.Files
import java.nio.file.Path
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.configuration.file.YamlConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import standin.StandInServer

/** The rules that the jobs rest on. */
class RulesTest {
    @TempDir
    lateinit var dir: Path

    private val warnings = mutableListOf<String>()
    /**
     * An anonymous logger cut off from parent handlers, so records reach only the warnings list
     * and keep only their message text.
     */
    private val logger = Logger.getAnonymousLogger().apply {
        useParentHandlers = false
        addHandler(object : Handler() {
            override fun publish(record: LogRecord) { warnings += record.message }
            override fun flush() {}
            override fun close() {}
        })
    }

    /**
     * Loads settings from inline YAML, with no file or server needed.
     */
    private fun settings(yaml: String) = EditorSettings.load(YamlConfiguration().apply { loadFromString(yaml) }, logger)

    @Test
    fun `settings are clamped and normalised, and bad names and modes fall back with a warning`() {
        val s = settings(
            """
            command: {name: " Bad Name! ", aliases: [Edit-Cfg, "no way", ""]}
            editor: {page-size: 100, columns: 0, max-file-size-kb: 0, max-input-chars: 99999,
              editable-extensions: [".YML", " ", txt], hidden-paths: ['\Secret\Keys\', '']}
            backups: {keep-per-file: -3}
            reload: {mode: sometimes, commands: {Foo: /foo reload}}
            """.trimIndent(),
        )
        // " Bad Name! " is not a valid name, so files stands. Among the aliases, Edit-Cfg is
        // lowercased, while "no way" and the empty alias are dropped.
        assertEquals(listOf("files", "edit-cfg"), listOf(s.commandName) + s.commandAliases)
        // page-size 100 clamps to 50, columns 0 to 1, max-file-size-kb 0 to 1 KB (1024 bytes),
        // max-input-chars 99999 to 16000, and keep-per-file -3 to 0.
        assertEquals(listOf(50, 1, 1024, 16000, 0), listOf(s.pageSize, s.columns, s.maxFileBytes.toInt(), s.maxInputChars, s.backupsPerFile))
        // Extensions lose their dot and their case, and blank entries are dropped.
        assertEquals(setOf("yml", "txt"), s.editableExtensions)
        // Backslashes become slashes, separators at the ends are trimmed and case is lowered. The
        // empty path is dropped.
        assertEquals(listOf("secret/keys"), s.hiddenPaths)
        assertEquals(ReloadMode.BUTTON, s.reloadMode)
        // Plug-in keys are lowercased and each command loses its leading slash.
        assertEquals(mapOf("foo" to "foo reload"), s.reloadCommands)
        // Exactly three warnings are expected, the last for the unknown mode, which falls back to
        // BUTTON.
        assertEquals(3, warnings.size, warnings.toString())
        assertTrue(warnings.last().startsWith("Unknown reload.mode 'sometimes'"))
    }

    @Test
    fun `reload mode takes synonyms in any case, and YAML's bare off`() {
        // The input is trimmed and its case ignored, and ask is taken as button.
        assertEquals(ReloadMode.BUTTON, ReloadMode.parse(" Ask "))
        assertEquals(ReloadMode.OFF, ReloadMode.parse("NONE"))
        // null gives null, which leaves the default to the caller.
        assertNull(ReloadMode.parse(null))
        // Unquoted off can load from YAML as the boolean false rather than a string, yet it must
        // still mean OFF.
        assertEquals(ReloadMode.OFF, settings("reload:\n  mode: off\n").reloadMode)
        // With no reload section, the mode defaults to BUTTON and no warning is given.
        assertEquals(ReloadMode.BUTTON, settings("{}").reloadMode)
        assertTrue(warnings.isEmpty())
    }

    @Test
    fun `edited text parses back to the old value's type`() {
        // The old value's type picks the parser: an Int old value makes the text be trimmed and
        // read as an Int.
        assertEquals(7, YamlValues.parse(3, " 7 ", null))
        // 8000000000 is too big for an Int but fits a Long, so a Long old value keeps it.
        assertEquals(8000000000L, YamlValues.parse(1L, "8000000000", null))
        assertEquals(2.5, YamlValues.parse(1.0, "2.5", null))
        // For a Boolean old value, empty text gives false.
        assertEquals(false, YamlValues.parse(true, "", null))
        // A list takes one item per line and skips blank lines. Each item is typed on its own,
        // here 1 as Int and 2.5 as Double, because the old list held a number.
        assertEquals(listOf(1, 2.5), YamlValues.parse(listOf(1), "1\n\n2.5", null))
        // An empty old list gives no type to follow, so its items stay strings.
        assertEquals(listOf("1"), YamlValues.parse(emptyList<Any>(), "1", null))
        // A numeric old list makes a non-numeric item throw.
        assertThrows<NumberFormatException> { YamlValues.parse(listOf(1), "x", null) }
        val list = listOf("a b", "c")
        // toText and parse must round-trip, even for an item that contains a space.
        assertEquals(list, YamlValues.parse(list, YamlValues.toText(list), null))
    }

    @Test
    fun `the value editor refuses nested lists and long values, warns of section signs, saves toggles and lists`() {
        val t = TestServer(dir, "editor.max-input-chars" to 1000)
        // The 1001 x's exceed the 1000-character input cap.
        t.write("Other/v.yml", "nested:\n- [1, 2]\nlong: ${"x".repeat(1001)}\ncolour: §aHi\nflag: true\nlist: [a, b]\n")
        t.run("files Other/v.yml")
        assertTrue(t.click("nested").startsWith("== Can't edit this list here =="))
        t.click("Back")
        assertTrue(t.click("long").startsWith("== Value too long =="))
        t.click("Back")
        assertTrue(t.click("colour").contains("This value uses § colour codes"))
        t.click("Cancel")
        t.click("flag")
        t.click("Save", "value" to "false")
        t.click("list")
        t.click("Save", "value" to "x\n\ny")
        // The toggle saved false, and the two typed lines, with the blank one skipped, were
        // written as a block list.
        assertTrue(t.read("Other/v.yml").endsWith("flag: false\nlist:\n- x\n- y\n"))
    }

    @Test
    fun `path completion leaves out hidden paths and links out of plugins`() {
        // Hidden paths match whatever the case, so secret hides Secret.
        val t = TestServer(dir, "editor.hidden-paths" to listOf("secret"))
        t.write("Secret/a.yml", "a: 1")
        t.write("Other/x.yml", "a: 1")
        // A link inside plugins that points at the temporary folder, which lies outside plugins.
        Files.createSymbolicLink(t.file("Link"), dir)
        // Neither Secret nor Link is offered.
        assertEquals(listOf("ConfigEditor/", "Other/"), t.server.tabComplete(t.player, "files edit "))
        assertEquals(emptyList<String>(), t.server.tabComplete(t.player, "files edit ../"))
        assertEquals(emptyList<String>(), t.server.tabComplete(t.player, "files edit secret/"))
    }

    @Test
    fun `lists count pages, clamp the page and fill the last row`() {
        val t = TestServer(dir)
        // Three columns and four entries per page, set on a copy of the live settings.
        val kit = DialogKit(t.plugin, { t.plugin.settings.copy(columns = 3, pageSize = 4) }) {}
        // The header lambda is handed null on the empty list, which then shows one page.
        fun show(count: Int, page: Int) = kit.showList(
            t.player, Labels.text("L"), { kit.message(it ?: Labels.text("one page")) },
            (1..count).map { kit.entry(Labels.text("e$it")) { _, _ -> } }, emptyList(), page, {}, null,
        )
        // Five entries at four per page make two pages. Page 9 clamps to the last page, whose
        // single entry e5 is padded with two blank buttons to fill its row of three.
        show(5, 9)
        assertEquals(listOf("e5", "", "", "◀ Previous", "Close"), t.labels)
        assertTrue(t.screen.contains("Page 2 of 2"))
        // Three entries fit one page and fill one row exactly, so there are no paging buttons and
        // no padding.
        show(3, 0)
        assertEquals(listOf("e1", "e2", "e3", "Close"), t.labels)
        // An empty list still gives one page, with only Close.
        show(0, 0)
        assertEquals(listOf("Close"), t.labels)
        assertTrue(t.screen.contains("one page"))
    }

    @Test
    fun `labels fit their budget, a spent budget giving the key alone`() {
        // With a budget of 5, abc takes 3. That leaves 2 for defgh, which keeps its first
        // character and an ellipsis.
        assertEquals("abcd…", StandInServer.plain(Labels.split("abc", NamedTextColor.GOLD, "defgh", NamedTextColor.GRAY, 5)))
        val t = TestServer(dir, "editor.columns" to 4)
        t.write("Other/k.yml", "max-players: 20\n${"k".repeat(50)}: 1\n")
        t.run("files Other/k.yml")
        // With four columns, each key label is cut to nine characters, ellipsis included.
        assertEquals(listOf("max-play…", "kkkkkkkk…"), t.labels.take(2))
    }

    @Test
    fun `reload targets - unknown listed commands and loose files give none, guesses wait, failures report`() {
        // Other's listed command names no real command, and Reloadable's listed command fails on
        // purpose.
        val t = TestServer(dir, "reload.mode" to "auto", "reload.commands" to mapOf("Other" to "nosuch reload", "Reloadable" to "reloadable fail"), withReloadable = true)
        listOf("Other/a.yml", "Reloadable/a.yml", "Guess/a.yml", "root.yml").forEach { t.write(it, "a: 1\n") }
        // A listed command that does not exist gives no reload target, only the general advice.
        assertTrue(t.save("Other/a.yml", "a", "2").contains("Saved a · reload the plugin to apply"))
        // A file lying straight in plugins belongs to no plug-in.
        assertTrue(t.save("root.yml", "a", "2").contains("Saved a · reload the plugin to apply"))
        val failed = t.save("Reloadable/a.yml", "a", "2")
        // The failed reload shows its exception message.
        assertTrue(failed.startsWith("== Reload failed ==") && failed.contains("disk on fire"), failed)
        // Back from the failure shows the save on its own, with no reload note.
        assertTrue(t.click("Back").contains("✔ Saved a\n"))
        // Without reload.commands, auto mode only guesses /reloadable reload and waits for a
        // button press instead of running it.
        val guess = TestServer(dir.resolve("guess"), "reload.mode" to "auto", withReloadable = true)
        guess.write("Reloadable/a.yml", "a: 1\n")
        assertTrue(guess.save("Reloadable/a.yml", "a", "2").contains("⟳ Reload Reloadable to apply"))
        // The home screen still carries the pending guessed reload button.
        assertTrue(guess.run("files").contains("⟳ Reload Reloadable  - Runs /reloadable reload (not in reload.commands, so this is a guess) / You have saved"))
        assertEquals(0, (guess.server.plugins[0] as ReloadablePlugin).reloads)
    }
}
