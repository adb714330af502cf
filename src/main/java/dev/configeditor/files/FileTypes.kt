/*
 * Extension properties on Path: a case-insensitive YAML extension check and a readable size label.
 */
package dev.configeditor.files

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension

private val YAML_EXTENSIONS = setOf("yml", "yaml")

/** Whether this path has a `.yml`/`.yaml` extension (case-insensitive). */
val Path.isYaml: Boolean get() = extension.lowercase() in YAML_EXTENSIONS

val Path.sizeLabel: String
    get() = try {
        val bytes = Files.size(this)
        // For example, 1023 bytes gives "1023 B" and 1536 bytes gives "1.5 KB"; a size that can't
        // be read gives "? B".
        if (bytes < 1024) "$bytes B" else "%.1f KB".format(bytes / 1024.0)
    } catch (e: IOException) {
        "? B"
    }
