/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final LifecycleEventManager lifecycle = new LifecycleEventManager();
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server before onEnable. */
    public final void init(Server server, String name, File dataFolder, Logger logger) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void onEnable() {
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public String getName() {
        return name;
    }

    public LifecycleEventManager getLifecycleManager() {
        return lifecycle;
    }

    /** Copies the plug-in jar's own config.yml into the data folder when it is absent. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        URL resource = getClass().getClassLoader().getResource("config.yml");
        // A jar without config.yml returns silently here, whereas Bukkit's saveDefaultConfig
        // throws IllegalArgumentException for the missing embedded resource.
        if (file.exists() || resource == null) return;
        try (InputStream in = resource.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public void reloadConfig() {
        // Unlike Bukkit, the jar's config.yml is not attached as defaults, so keys missing from
        // the file read as each getter's own fallback.
        config = new YamlConfiguration();
        File file = new File(dataFolder, "config.yml");
        try {
            if (file.exists()) config.load(file);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load " + file, e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }
}
