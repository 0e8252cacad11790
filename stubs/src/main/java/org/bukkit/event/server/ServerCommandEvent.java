// Stand-in for the Paper API: fired when the console runs a command, before it runs.
package org.bukkit.event.server;

/**
 * Cannot be cancelled or have its command changed, unlike Paper's.
 */
public class ServerCommandEvent {
    private final String command;

    public ServerCommandEvent(String command) { this.command = command; }

    public String getCommand() { return command; }
}
