/*
 * Loads YAML config files from disk, and checks raw text for YAML syntax errors, using Bukkit's
 * YamlConfiguration. loadYaml sets the custom path separator before loading, and returns IO and
 * parse failures as a Result. yamlError parses a string only to learn whether it fails.
 */
package dev.configeditor.yaml

import java.io.IOException
import java.nio.file.Path

import org.bukkit.configuration.InvalidConfigurationException
import org.bukkit.configuration.file.YamlConfiguration

/**
 * Loads a YAML file into a [YamlConfiguration].
 *
 * Paths are joined with [YamlPaths.SEPARATOR] rather than `.` so a config key containing a literal
 * dot stays a single segment. Failures are returned as a [Result] instead of thrown.
 */
fun loadYaml(file: Path): Result<YamlConfiguration> = try {
    val yaml = YamlConfiguration()
    // This must come before load, because keys are split on the separator while the file is turned
    // into sections.
    yaml.options().pathSeparator(YamlPaths.SEPARATOR)
    yaml.load(file.toFile())
    Result.success(yaml)
} catch (e: IOException) {
    Result.failure(e)
} catch (e: InvalidConfigurationException) {
    Result.failure(e)
}

/**
 * Returns the YAML syntax [InvalidConfigurationException] for [text], or `null` when it parses.
 */
fun yamlError(text: String): InvalidConfigurationException? = try {
    YamlConfiguration().loadFromString(text)
    null
} catch (e: InvalidConfigurationException) {
    e
}
