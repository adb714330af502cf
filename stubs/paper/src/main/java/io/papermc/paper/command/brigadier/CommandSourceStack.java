/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
