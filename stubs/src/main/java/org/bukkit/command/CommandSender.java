// Stand-in for the Paper API: anyone who can run commands and receive messages.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

/**
 * Declares only these two, where Paper's sender also has getName and more.
 */
public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
