// Stand-in for the Paper API: a joined player, who holds every permission when joined as op.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.StandInServer;
import org.bukkit.inventory.Inventory;

public class Player implements HumanEntity {
    private final StandInServer server;
    private final String name;
    private final boolean op;
    private Inventory openInventory;

    public Player(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    // The id is derived from the name the way an offline-mode server does it.
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    /**
     * Null until a GUI opens; Paper returns a view that is never null.
     */
    public Inventory getOpenInventory() { return openInventory; }

    @Override
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(Component message) { server.show(name, message); }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        server.showInventory(name, inventory);
    }
}
