/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package org.bukkit;

import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();

    CommandMap getCommandMap();

    PluginManager getPluginManager();

    CommandSender getConsoleSender();

    /** A sender with the console's permissions whose messages go to [feedback]. */
    CommandSender createCommandSender(Consumer<? super Component> feedback);

    /** False when no command has that label. */
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
