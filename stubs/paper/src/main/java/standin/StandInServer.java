/*
 * Stand-in for the Paper server, written for this project: it loads plug-ins (from plugins/*.jar, or
 * from the classpath for tests), registers their commands, runs scheduled tasks tick by tick and
 * holds one online player, Admin, and the console.
 */
package standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipFile;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, CommandMap, PluginManager, BukkitScheduler {
    private final File folder;
    private final Consumer<String> out;
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Registered> commands = new LinkedHashMap<>();
    private List<Runnable> tasks = new ArrayList<>();
    /** Every log line and console message, in order. */
    public final List<String> log = new ArrayList<>();
    public final StandInPlayer player = new StandInPlayer();
    private final Sender console;

    /** A server on [folder], which holds plugins/; lines it prints go to [out]. */
    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        this.console = new Sender("CONSOLE", c -> print("> " + plain(c)));
        new File(folder, "plugins").mkdirs();
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    void print(String line) {
        log.add(line);
        out.accept(line);
    }

    /** Loads every plugins/*.jar that holds a plugin.yml; a plug-in that fails is reported and skipped. */
    public void loadJars() {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Jars are enabled in file-name order, and depend and softdepend in plugin.yml are
        // ignored. Paper orders plug-ins by them.
        Arrays.sort(jars);
        for (File jar : jars) {
            try (ZipFile zip = new ZipFile(jar)) {
                if (zip.getEntry("plugin.yml") == null) continue;
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()) {
                    @Override
                    public URL getResource(String name) {
                        // Bukkit's plug-in class loader looks only in the plug-in's own jar. Here
                        // a name missing from the jar falls back to the parent loader instead of
                        // giving null.
                        URL own = findResource(name);
                        return own != null ? own : super.getResource(name);
                    }
                };
                enable(loader, loader.getResource("plugin.yml"));
            } catch (Throwable e) {
                print("Could not load " + jar.getName() + ": " + e);
            }
        }
    }

    /** Loads the plug-in that the classpath resource [descriptor] (a plugin.yml) names. */
    public Plugin load(String descriptor) throws Exception {
        return enable(getClass().getClassLoader(), getClass().getClassLoader().getResource(descriptor));
    }

    private Plugin enable(ClassLoader loader, URL descriptor) throws Exception {
        Map<?, ?> yml;
        try (InputStream in = descriptor.openStream()) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), logger(name));
        plugin.onEnable();
        plugins.add(plugin);
        Commands registrar = (label, description, aliases, command) -> {
            Registered registered = new Registered(plugin, command);
            // Only the bare label and aliases are registered. Paper also registers each under a
            // form prefixed with the plug-in's name and a colon.
            commands.put(label.toLowerCase(Locale.ROOT), registered);
            aliases.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), registered));
        };
        plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, (ReloadableRegistrarEvent<Commands>) () -> registrar);
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel().intValue() >= Level.WARNING.intValue() ? record.getLevel() + ": " : "";
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                print("[" + name + "] " + level + record.getMessage() + thrown);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Runs the tasks scheduled before this tick. */
    public void tick() {
        // Tasks run only when tick() is called, not on a timed server loop. Swapping the list
        // first makes a task scheduled while this tick runs wait for the next call.
        List<Runnable> due = tasks;
        tasks = new ArrayList<>();
        due.forEach(Runnable::run);
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        tasks.add(task);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public CommandMap getCommandMap() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public CommandSender createCommandSender(Consumer<? super Component> feedback) {
        return new Sender("Sender", feedback::accept);
    }

    @Override
    public Command getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        Registered command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.command.canUse(sender)) return false;
        try {
            command.command.execute(() -> sender, Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + command.plugin.getName(), e);
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        String[] words = cmdLine.stripLeading().split(" ", -1);
        Registered command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // A line with no space yet gives null here. Bukkit's command map completes command labels
        // for it.
        if (command == null || words.length < 2 || !command.command.canUse(sender)) return null;
        CommandSourceStack source = () -> sender;
        return List.copyOf(command.command.suggest(source, Arrays.copyOfRange(words, 1, words.length)));
    }

    /** A command as registered by a plug-in. */
    private static final class Registered extends Command implements PluginIdentifiableCommand {
        private final Plugin plugin;
        private final BasicCommand command;

        Registered(Plugin plugin, BasicCommand command) {
            this.plugin = plugin;
            this.command = command;
        }

        @Override
        public Plugin getPlugin() {
            return plugin;
        }
    }

    /** The console, or a sender with its permissions whose messages go elsewhere. */
    private static final class Sender implements CommandSender {
        private final String name;
        private final Consumer<Component> messages;

        Sender(String name, Consumer<Component> messages) {
            this.name = name;
            this.messages = messages;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            messages.accept(message);
        }
    }
}
