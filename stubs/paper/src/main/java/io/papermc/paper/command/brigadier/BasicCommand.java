/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;
import org.bukkit.command.CommandSender;

public interface BasicCommand {
    /** [args] are the words after the label. */
    void execute(CommandSourceStack source, String[] args);

    /** [args] are the words after the label, the last one possibly empty. */
    default Collection<String> suggest(CommandSourceStack source, String[] args) {
        return List.of();
    }

    default boolean canUse(CommandSender sender) {
        return true;
    }
}
