/*
 * Confines editor file access to the real plugins root. resolve, list and suggest turn paths into
 * real paths and reject any that leave the root or are hidden. Settings are fetched afresh on each
 * call, so changes apply at once. Text is read with LF line endings and written back in the file's
 * original style, after the old content is copied into a timestamped backup tree that mirrors the
 * root and is pruned per file.
 */
package dev.configeditor.files

import dev.configeditor.settings.EditorSettings
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * All disk access for the editor, confined to the plugins folder.
 *
 * Which extensions are editable, which files are hidden, and the backup policy
 * are all read from [EditorSettings] at call time, so nothing is snapshotted here.
 */
class PluginFiles(
    pluginsFolder: Path,
    private val backupDir: Path,
    private val settings: () -> EditorSettings,
) {
    /** Resolved plugins root; every allowed path must live under it. */
    val root: Path = pluginsFolder.toRealPath()

    /** Resolves [relative] against [root]; null if it leaves the root, is hidden or does not exist. */
    fun resolve(relative: String): Path? = inside(root.resolve(relative))

    /** [dir]'s directories first, then its editable files; hidden entries are dropped. */
    @Throws(IOException::class)
    fun list(dir: Path): List<Path> = dir.listDirectoryEntries()
        .filter { inside(it) != null && (it.isDirectory() || isEditable(it)) }
        .sortedWith(compareBy<Path> { !it.isDirectory() }.thenBy { it.name.lowercase() })

    /** Completions for a free-form path [typed] relative to [root]. */
    fun suggest(typed: String): List<String> {
        // Backslashes count as separators. The text after the last slash is the partial name being
        // completed.
        val unified = typed.replace('\\', '/')
        val cut = unified.lastIndexOf('/')
        // With no slash the directory is the root itself, because resolve("") yields root.
        val dirPart = if (cut < 0) "" else unified.substring(0, cut)
        val dir = resolve(dirPart)
        if (dir == null || !dir.isDirectory()) return emptyList()
        // The typed prefix is kept verbatim, so "Some/co" with entry config.yml yields
        // "Some/config.yml".
        val dirPrefix = if (cut < 0) "" else unified.substring(0, cut + 1)
        return try {
            // Directories get a trailing slash so completion can continue into them. Matching is
            // case-insensitive against the whole typed string.
            list(dir).map { dirPrefix + it.name + if (it.isDirectory()) "/" else "" }
                .filter { it.startsWith(unified, ignoreCase = true) }
        } catch (e: IOException) {
            emptyList()
        }
    }

    /**
     * The extension is lowercased before lookup, so only lowercase entries in editableExtensions
     * can match.
     */
    fun isEditable(file: Path): Boolean {
        return file.isRegularFile() && file.extension.lowercase() in settings().editableExtensions
    }

    /** Display string prefixed with "plugins", e.g. "plugins/SomePlugin/config.yml". */
    fun display(path: Path): String {
        val relative = relativeName(path)
        return if (relative.isEmpty()) "plugins" else "plugins/$relative"
    }

    /** Whether [file] is over the configured size cap. */
    @Throws(IOException::class)
    fun isTooLarge(file: Path): Boolean =
        Files.size(file) > settings().maxFileBytes

    /**
     * CRLF becomes LF here; writeText restores CRLF when the file on disk uses it. Bytes that are
     * not UTF-8 throw CharacterCodingException.
     */
    @Throws(IOException::class)
    fun readText(file: Path): String =
        Files.readString(file).replace("\r\n", "\n")

    /**
     * Write [text], preserving a CRLF line-ending style if the file already
     * had one, and backing up the current content first.
     */
    @Throws(IOException::class)
    fun writeText(file: Path, text: String) {
        // The style is detected by re-reading the file, so the file must already exist or this
        // throws before any backup or write happens.
        val content = if (file.readText().contains("\r\n")) text.replace("\n", "\r\n") else text
        // The backup is taken before the overwrite so the copy holds the previous content.
        backup(file)
        file.writeText(content)
    }

    /**
     * Copy the current on-disk content of [file] to the backups folder before
     * it is overwritten, then trim old backups past
     * [EditorSettings.backupsPerFile]. No-op when backups are disabled.
     */
    @Throws(IOException::class)
    fun backup(file: Path) {
        val s = settings()
        if (!s.backupsEnabled) return
        // Backups mirror the root-relative path, e.g. Foo/config.yml becomes
        // backupDir/Foo/config.yml.yyyyMMdd-HHmmss.bak.
        val target = backupDir.resolve("${root.relativize(file)}.${LocalDateTime.now().format(BACKUP_TIME)}.bak")
        Files.createDirectories(target.parent)
        // Two saves within the same second share a name, so the later copy replaces the earlier
        // one.
        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING)
        // A zero or negative limit keeps every backup.
        if (s.backupsPerFile > 0) {
            // The escaped name and fixed timestamp shape select only this file's backups, not
            // those of files that share its name as a prefix.
            val ownBackups = Regex("${Regex.escape(file.name)}\\.\\d{8}-\\d{6}\\.bak")
            // The fixed-width timestamps make a descending name sort newest first. With a limit of
            // 3 and five backups, the two oldest are deleted.
            target.parent.listDirectoryEntries()
                .filter { it.name.matches(ownBackups) }
                .sortedByDescending { it.name } // timestamped names sort chronologically
                .drop(s.backupsPerFile)
                .forEach { Files.deleteIfExists(it) }
        }
    }

    /** Real path of [path] if it exists under [root] and is not hidden, else null. */
    private fun inside(path: Path): Path? = try {
        // toRealPath resolves symlinks and "..", so a link pointing outside the root fails
        // startsWith. Missing paths throw and give null.
        val real = path.toRealPath()
        if (real.startsWith(root) && !isHidden(real)) real else null
    } catch (e: IOException) {
        null
    }

    /** Whether [realPath] is hidden: it, or any ancestor up to the root, is in hiddenPaths. */
    private fun isHidden(realPath: Path): Boolean {
        // The relative path is lowercased, so hiddenPaths entries match only in lowercase slash
        // form. The "$it/" check hides descendants of "foo" but not a sibling like "foobar".
        val rel = relativeName(realPath).lowercase()
        return settings().hiddenPaths.any { rel == it || rel.startsWith("$it/") }
    }

    /** Root-relative, slash-separated path ("" for the root itself). */
    private fun relativeName(path: Path): String = root.relativize(path).toString().replace('\\', '/')

    private companion object {
        // The zero-padded, fixed-width pattern keeps backup names sorting chronologically and
        // matching the pruning regex's 8 and 6 digit groups.
        val BACKUP_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    }
}
