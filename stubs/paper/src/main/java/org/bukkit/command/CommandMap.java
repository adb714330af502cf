/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package org.bukkit.command;

import java.util.List;

public interface CommandMap {
    /** The command with this label or alias, in any case, or null. */
    Command getCommand(String name);

    /** Completions for the last word of [cmdLine], or null when there is no such command. */
    List<String> tabComplete(CommandSender sender, String cmdLine);
}
