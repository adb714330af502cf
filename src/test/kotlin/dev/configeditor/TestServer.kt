package dev.configeditor

import io.papermc.paper.command.brigadier.BasicCommand
import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.java.JavaPlugin
import standin.StandInServer

/**
 * The stand-in server on [dir] with ConfigEditor loaded as the server loads it; [settings] are
 * written over the default config.yml before it is enabled.
 */
class TestServer(val dir: Path, vararg settings: Pair<String, Any>, withReloadable: Boolean = false) {
    val server = StandInServer(dir.toFile()) {}
    val player = server.player

    init {
        if (settings.isNotEmpty()) {
            val config = YamlConfiguration()
            config.loadFromString(javaClass.getResource("/config.yml")!!.readText())
            settings.forEach { (path, value) -> config.set(path, value) }
            config.save(file("ConfigEditor/config.yml").toFile())
        }
        if (withReloadable) server.load("reloadable/plugin.yml")
    }

    val plugin = server.load("plugin.yml") as ConfigEditorPlugin

    val screen: String get() = player.screen()

    /** The labels of the buttons on screen, in order. */
    val labels: List<String> get() = player.buttons().map { StandInServer.plain(it.label()) }

    fun file(path: String): Path = dir.resolve("plugins/$path")

    fun write(path: String, text: String): Path = file(path).also { it.parent.createDirectories(); it.writeText(text) }

    fun read(path: String): String = Files.readString(file(path))

    /** Runs [line] as the player, then the tick it leaves; gives the screen. */
    fun run(line: String): String {
        server.dispatchCommand(player, line)
        server.tick()
        return screen
    }

    /** Opens [path], edits [key] and saves [value]; gives the screen. */
    fun save(path: String, key: String, value: String): String {
        run("files $path")
        click(key)
        return click("Save", "value" to value)
    }

    /** Sets [inputs], presses the button labelled [label], runs the tick; gives the screen. */
    fun click(label: String, vararg inputs: Pair<String, String>): String {
        inputs.forEach { (key, text) -> player.set(key, text) }
        player.press(label)
        server.tick()
        return screen
    }
}

/** The smallest plug-in with a command that suggests and runs `reload`. */
class ReloadablePlugin : JavaPlugin() {
    var reloads = 0

    override fun onEnable() {
        lifecycleManager.registerEventHandler(LifecycleEvents.COMMANDS) { event ->
            event.registrar().register("reloadable", "Reloads", emptyList(), object : BasicCommand {
                override fun execute(source: CommandSourceStack, args: Array<String>) {
                    if (args.firstOrNull() == "fail") error("disk on fire")
                    if (args.firstOrNull() == "reload") reloads++
                    source.sender.sendRichMessage("<green>Reloadable reloaded")
                }

                override fun suggest(source: CommandSourceStack, args: Array<String>) = listOf("reload")
            })
        }
    }
}
