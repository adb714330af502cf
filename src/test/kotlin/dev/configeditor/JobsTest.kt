/*
 * Runs the plug-in end to end, one test per job. Each test builds a TestServer on a fresh folder
 * and writes files under its plugins folder. It then types /files commands and presses dialog
 * buttons as the player. The checks read the plain text of the screen, the chat, the server log
 * and the files on disk. Servers that need other settings or a second plug-in get their own
 * subfolder of dir, so their plugins folders never mix.
 */
package dev.configeditor

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import dev.configeditor.dialog.DialogKit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** One test for each job of shared/JOBS.md, driven through the stand-in server as an admin would. */
class JobsTest {
    /**
     * JUnit gives each test its own empty folder, so files and settings never carry over from one
     * test to the next.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * A small config with a number, a boolean, a one-item list and a section holding one key.
     * Later tests rely on each kind; for example, worlds shows as [1 items] and section as section
     * (1).
     */
    private fun yaml(t: TestServer) = t.write("Other/config.yml", "max-players: 20\nenabled: true\nworlds:\n- a\nsection:\n  inner: 1\n")

    @Test
    fun `enable writes the default config and registers the command and its aliases`() {
        val t = TestServer(dir)
        // With no settings given, TestServer leaves config.yml alone, so enabling the plug-in must
        // have copied the bundled default exactly.
        assertEquals(javaClass.getResource("/config.yml")!!.readText(), t.read("ConfigEditor/config.yml"))
        assertNotNull(t.server.getCommand("files"))
        // The alias is asked for in capitals, so this expects the lookup of configs to work
        // whatever the case.
        assertNotNull(t.server.getCommand("CONFIGS"))
        // A second server in its own subfolder renames the command to cfg with the alias ce. The
        // default name files must then be gone, not kept beside it.
        val named = TestServer(dir.resolve("b"), "command.name" to "cfg", "command.aliases" to listOf("ce"))
        assertNotNull(named.server.getCommand("ce"))
        assertNull(named.server.getCommand("files"))
    }

    @Test
    fun `files reload re-reads config yml and needs the reload permission`() {
        val t = TestServer(dir)
        // The new page size is written straight to disk. The assertion after the reload proves the
        // value came from re-reading the file.
        t.write("ConfigEditor/config.yml", t.read("ConfigEditor/config.yml").replace("page-size: 12", "page-size: 5"))
        t.server.dispatchCommand(t.server.consoleSender, "files reload")
        assertEquals(5, t.plugin.settings.pageSize)
        assertTrue(t.server.log.last().contains("ConfigEditor config reloaded"))
        // Dropping op and granting only configeditor.use leaves the player without the reload
        // permission, so the command answers in chat instead of running.
        t.player.op = false
        t.player.permissions += "configeditor.use"
        t.run("files reload")
        assertEquals(listOf("You do not have permission to reload ConfigEditor."), t.player.chat)
    }

    @Test
    fun `only players with the use permission open the editor`() {
        val t = TestServer(dir)
        // The console is not a player, so the editor refuses and the refusal lands in the server
        // log.
        t.server.dispatchCommand(t.server.consoleSender, "files")
        assertTrue(t.server.log.last().contains("Only players can use the config editor"))
        t.player.op = false
        // With neither op nor any permission, the dispatch reports failure.
        assertFalse(t.server.dispatchCommand(t.player, "files"))
        // The reload permission alone reaches the command but does not open the editor: the player
        // gets a refusal in chat and no dialog.
        t.player.permissions += "configeditor.reload"
        t.run("files")
        assertEquals(listOf("You do not have permission to use the config editor."), t.player.chat)
        assertNull(t.player.dialog())
    }

    @Test
    fun `browsing lists folders first, leaves out hidden and other files, and pages`() {
        // A page size of 2 and the hidden path Secret make paging and hiding visible with only a
        // few files.
        val t = TestServer(dir, "editor.page-size" to 2, "editor.hidden-paths" to listOf("Secret"))
        // The root now holds the folders A, ConfigEditor and Secret and the files z.yml, b.txt and
        // skip.bak. Secret is hidden and skip.bak is left out, which leaves 2 folders and 2 files,
        // or 2 pages at 2 per page.
        listOf("A/x.txt", "Secret/s.yml", "z.yml", "b.txt", "skip.bak").forEach { t.write(it, "k: v\n") }
        val home = t.run("files")
        assertTrue(home.contains("2 folders · 2 files") && home.contains("Page 1 of 2"), home)
        // Page one holds the two folders, sorted by name, with Next but no Previous.
        assertEquals(listOf("A/", "ConfigEditor/", "Next ▶", "Close"), t.labels)
        t.click("Next")
        // Files come after folders and are sorted by name, so b.txt precedes z.yml.
        assertEquals(listOf("b.txt", "z.yml", "◀ Previous", "Close"), t.labels)
        t.click("Previous")
        // A folder's screen is titled with its name, and Back from it returns to the home screen.
        assertTrue(t.click("A/").startsWith("== A =="))
        assertTrue(t.click("Back").startsWith("== Config Editor =="))
    }

    @Test
    fun `a path opens a folder, a YAML file or a text file, and nothing outside plugins`() {
        val t = TestServer(dir)
        yaml(t)
        t.write("notes.txt", "hi")
        assertTrue(t.run("files edit Other").startsWith("== Other =="))
        // The word edit is optional: a bare path opens too, and a YAML file opens as its list of
        // keys.
        assertTrue(t.run("files Other/config.yml").contains("max-players = 20"))
        // A .txt file opens straight in the text editor with its content filled in.
        assertTrue(t.run("files edit notes.txt").contains("input content (Content): hi"))
        assertTrue(t.run("files edit missing").startsWith("== Nothing there =="))
        // A path that climbs out with ../ is treated as if nothing were there.
        assertTrue(t.run("files edit ../").startsWith("== Nothing there =="))
    }

    @Test
    fun `completion offers edit and reload by permission, then paths`() {
        val t = TestServer(dir)
        yaml(t)
        // As op, the player is offered both subcommands after the command and a space.
        assertEquals(listOf("edit", "reload"), t.server.tabComplete(t.player, "files "))
        // The typed ot matches Other whatever the case, and the folder is offered with a trailing
        // slash.
        assertEquals(listOf("Other/"), t.server.tabComplete(t.player, "files edit ot"))
        // After a folder and its slash, the folder's entries are offered with the folder prefix
        // kept.
        assertEquals(listOf("Other/config.yml"), t.server.tabComplete(t.player, "files edit Other/"))
        t.player.op = false
        t.player.permissions += "configeditor.use"
        // With only configeditor.use, reload is no longer offered.
        assertEquals(listOf("edit"), t.server.tabComplete(t.player, "files "))
    }

    @Test
    fun `a YAML file lists its keys, opens sections, climbs back and reports bad YAML`() {
        val t = TestServer(dir)
        yaml(t)
        val keys = t.run("files Other/config.yml")
        // Scalars show as key = value, lists by their item count, and sections by name with their
        // key count.
        assertTrue(keys.contains("enabled = true") && keys.contains("worlds = [1 items]") && keys.contains("section  (1)"), keys)
        assertTrue(t.click("section").contains("inner = 1"))
        // Back from a section climbs to the file's top level, titled with the file name.
        assertTrue(t.click("Back").startsWith("== config.yml =="))
        assertTrue(t.click("Edit as text").contains("input content"))
        // The flow sequence is never closed, so this YAML fails to parse.
        t.write("Other/broken.yml", "a: [1\n")
        assertTrue(t.run("files Other/broken.yml").startsWith("== Invalid YAML =="))
        // Back from the error opens the raw text in the text editor, so a broken file can still be
        // fixed by hand.
        assertTrue(t.click("Back").contains("input content (Content): a: [1"))
    }

    @Test
    fun `a number is saved, and a bad one reopens the form with the error and the text`() {
        val t = TestServer(dir)
        yaml(t)
        t.run("files Other/config.yml")
        // max-players holds the whole number 20, so the value form expects a number.
        t.click("max-players")
        // A bad number keeps the form open, shows the error and keeps the typed text rather than
        // the old value.
        val again = t.click("Save", "value" to "lots")
        assertTrue(again.contains("'lots' is not a valid number.") && again.contains("input value (Value): lots"), again)
        assertTrue(t.click("Save", "value" to "42").contains("✔ Saved max-players"))
        assertTrue(t.read("Other/config.yml").startsWith("max-players: 42\n"))
    }

    @Test
    fun `the text editor saves, keeps CRLF, checks YAML and refuses large or non UTF-8 files`() {
        // Caps of 1 KB on file size and 1000 characters on input let small files trip each limit.
        val t = TestServer(dir, "editor.max-file-size-kb" to 1, "editor.max-input-chars" to 1000)
        // The file uses CRLF line endings, which the save must keep.
        t.write("Other/a.yml", "a: 1\r\nb: 2\r\n")
        t.run("files Other/a.yml")
        t.click("Edit as text")
        // The text is checked as YAML before anything is written. The refusal shows the typed text
        // back, with its newline escaped as \n.
        val refused = t.click("Save", "content" to "a: [\n")
        assertTrue(refused.contains("Not saved. The YAML has an error") && refused.contains("input content (Content): a: [\\n"), refused)
        assertTrue(t.click("Save", "content" to "a: 3\nb: 2\n").contains("✔ Saved a.yml"))
        // The text was typed with LF and saved with CRLF, so the file's own line ending is put
        // back.
        assertEquals("a: 3\r\nb: 2\r\n", t.read("Other/a.yml"))
        // 2000 bytes exceeds the 1 KB cap of 1024 bytes.
        t.write("big.txt", "x".repeat(2000))
        assertTrue(t.run("files big.txt").startsWith("== File too large =="))
        // 1010 bytes fits under 1024 bytes, but 1010 characters exceeds max-input-chars of 1000,
        // which is a separate refusal.
        t.write("long.txt", "x".repeat(1010))
        assertTrue(t.run("files long.txt").startsWith("== File too long =="))
        // 0xE9 is a UTF-8 lead byte that needs two continuation bytes. None follow, so the content
        // is not valid UTF-8.
        Files.write(t.file("latin.txt"), byteArrayOf(0x63, 0xE9.toByte()))
        assertTrue(t.run("files latin.txt").startsWith("== Not a text file =="))
        // The refusal must leave the file's bytes untouched.
        assertEquals(listOf<Byte>(0x63, 0xE9.toByte()), Files.readAllBytes(t.file("latin.txt")).toList())
    }

    @Test
    fun `a save leaves a backup and prunes old ones to keep-per-file`() {
        val t = TestServer(dir, "backups.keep-per-file" to 2)
        yaml(t)
        val backups = t.file("ConfigEditor/backups/Other")
        // These are two old backups of config.yml and one of config.yml.old, whose name only
        // shares a prefix. The save adds a third backup for config.yml and pruning drops the
        // oldest, 20200101. That leaves two for config.yml plus the untouched config.yml.old one:
        // 3 names in all.
        listOf("config.yml.20200101-000000.bak", "config.yml.20200102-000000.bak", "config.yml.old.20200101-000000.bak")
            .forEach { t.write("ConfigEditor/backups/Other/$it", "old") }
        t.save("Other/config.yml", "enabled", "false")
        val names = backups.listDirectoryEntries().map { it.name }.sorted()
        assertEquals(3, names.size, names.toString())
        assertFalse("config.yml.20200101-000000.bak" in names)
        // Once sorted, names[0] is 20200102 and names[1] is the new backup, whose timestamp digits
        // sort after it and before "old". The new backup holds the file as it was before the save.
        assertEquals("max-players: 20\nenabled: true\nworlds:\n- a\nsection:\n  inner: 1\n", Files.readString(backups.resolve(names[1])))
    }

    @Test
    fun `reloads follow reload mode, with reload commands and guesses`() {
        // The default mode is button: a save offers a reload button instead of reloading.
        val button = TestServer(dir.resolve("button"), withReloadable = true)
        button.write("Reloadable/config.yml", "size: 1\n")
        assertTrue(button.save("Reloadable/config.yml", "size", "2").contains("✔ Saved size · ⟳ Reload Reloadable to apply"))
        val report = button.click("⟳ Reload Reloadable")
        assertTrue(report.contains("Reloaded Reloadable") && report.contains("Reloadable reloaded"), report)
        // In auto mode the listed command for reloadable runs straight after the save, and the
        // plug-in counts exactly one reload.
        val auto = TestServer(dir.resolve("auto"), "reload.mode" to "auto", "reload.commands" to mapOf("reloadable" to "/reloadable reload"), withReloadable = true)
        auto.write("Reloadable/config.yml", "size: 1\n")
        assertTrue(auto.save("Reloadable/config.yml", "size", "2").contains("✔ Saved size · reloaded Reloadable"))
        assertEquals(1, (auto.server.plugins[0] as ReloadablePlugin).reloads)
        // With reload off, saving ConfigEditor's own config only tells the player to reload. No
        // reload button is shown, and the log-edits setting already loaded stays unchanged.
        val off = TestServer(dir.resolve("off"), "reload.mode" to "off")
        assertTrue(off.save("ConfigEditor/config.yml", "log-edits", "false").contains("✔ Saved log-edits · reload the plugin to apply"))
        assertFalse(off.screen.contains("⟳"))
        assertTrue(off.plugin.settings.logEdits)
        // In button mode, ConfigEditor's own reload button re-reads config.yml, so the saved false
        // takes effect.
        button.save("ConfigEditor/config.yml", "log-edits", "false")
        assertTrue(button.click("⟳ Reload ConfigEditor").contains("Reloaded config.yml"))
        assertFalse(button.plugin.settings.logEdits)
    }

    @Test
    fun `each save and reload is logged with the player's name`() {
        val t = TestServer(dir)
        yaml(t)
        t.save("Other/config.yml", "enabled", "false")
        // The log line names the player, the key and the path counted from the server folder.
        assertTrue("[ConfigEditor] Admin set enabled in plugins/Other/config.yml" in t.server.log, t.server.log.toString())
        t.run("files ConfigEditor/config.yml")
        t.click("⟳ Reload ConfigEditor")
        // ConfigEditor's own reload goes through /files reload and is logged that way.
        assertTrue("[ConfigEditor] Admin reloaded ConfigEditor with /files reload" in t.server.log)
    }

    @Test
    fun `a failing button shows Something went wrong and logs it`() {
        val t = TestServer(dir)
        // A kit whose home action just sends home to chat, so a return to the home screen can be
        // seen.
        val kit = DialogKit(t.plugin, { t.plugin.settings }) { it.sendRichMessage("home") }
        // The notice's Back action throws, and the kit must catch the exception rather than let it
        // escape.
        kit.showNotice(t.player, "Try", "it") { throw IllegalStateException("boom") }
        val notice = t.click("Back")
        // The exception's message is shown to the player.
        assertTrue(notice.startsWith("== Something went wrong ==") && notice.contains("boom"), notice)
        assertTrue(t.server.log.any { it.startsWith("[ConfigEditor] WARNING: Config editor action failed for Admin") })
        // Back on the error screen goes home, which the single home message in chat proves.
        t.click("Back")
        assertEquals(listOf("home"), t.player.chat)
    }
}
