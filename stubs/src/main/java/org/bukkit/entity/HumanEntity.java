// Stand-in for the Paper API: whoever clicks in an inventory.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/**
 * Adds nothing to the sender, unlike Paper's HumanEntity.
 */
public interface HumanEntity extends CommandSender {
}
