/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.minimessage.MiniMessage;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);

    default void sendRichMessage(String message) {
        sendMessage(MiniMessage.miniMessage().deserialize(message));
    }
}
