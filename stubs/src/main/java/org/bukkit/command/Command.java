// Stand-in for the Paper API: a command as handed to executors and tab completers.
package org.bukkit.command;

/**
 * Holds nothing, unlike Paper's Command, which has a name, aliases and usage.
 */
public class Command {
}
