/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
