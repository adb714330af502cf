/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package org.bukkit.command;

public abstract class Command {
}
