/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    boolean isOnline();

    UUID getUniqueId();
}
