/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    Server getServer();

    Logger getLogger();

    File getDataFolder();

    String getName();
}
