/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package io.papermc.paper.command.brigadier;

import java.util.Collection;

public interface Commands {
    void register(String label, String description, Collection<String> aliases, BasicCommand command);
}
