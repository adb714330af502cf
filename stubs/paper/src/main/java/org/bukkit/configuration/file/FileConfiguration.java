/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration extends ConfigurationSection {
    private final Options options = new Options();

    protected FileConfiguration() {
        super(null);
    }

    @Override
    protected char separator() {
        return options.separator;
    }

    public Options options() {
        return options;
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public abstract String saveToString();

    /** Reads [file] as UTF-8; malformed bytes throw. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        // Bukkit reads the file through a UTF-8 reader that replaces malformed bytes instead of
        // throwing.
        loadFromString(Files.readString(file.toPath()));
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString());
    }

    public static final class Options {
        private char separator = '.';

        public Options pathSeparator(char separator) {
            this.separator = separator;
            return this;
        }
    }
}
