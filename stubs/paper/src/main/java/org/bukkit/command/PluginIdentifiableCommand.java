/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public interface PluginIdentifiableCommand {
    Plugin getPlugin();
}
