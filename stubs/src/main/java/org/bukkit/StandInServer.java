// Stand-in for the Paper server: loads one plug-in jar and drives it from lines typed at it.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Plays the server, plugin manager, scheduler and console, and prints what players see. */
public class StandInServer implements CommandSender {
    private final File folder;
    private final PrintStream out;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    // One thread keeps queued tasks in order.
    private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
    private JavaPlugin plugin;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new File(args[0]).toURI().toURL());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line.trim());
        }
        server.stop();
    }

    /** Reads name and main from the plug-in's plugin.yml, registers its commands and enables it. */
    public void load(URL jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Object command : declared.keySet()) commands.put(command.toString().toLowerCase(), new PluginCommand());
        }
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugin.onEnable();
    }

    /** Takes one input line: join, a player typing, click, tab, or else a console command. */
    public void handle(String line) {
        String[] words = line.split(" ", 3);
        int colon = line.indexOf(": ");
        if (words[0].equals("join")) {
            // Joining fires no join event, unlike Paper.
            players.put(words[1], new Player(this, words[1], words.length > 2 && words[2].equals("op")));
        } else if (words[0].equals("click")) {
            click(players.get(words[1]), Integer.parseInt(words[2]));
        } else if (words[0].equals("tab")) {
            out.println("[" + words[1] + "] tab: " + tab(words[1].equals("console") ? this : players.get(words[1]), words[2]));
        } else if (colon > 0 && players.containsKey(line.substring(0, colon))) {
            Player player = players.get(line.substring(0, colon));
            String text = line.substring(colon + 2);
            if (!text.startsWith("/")) {
                out.println("<" + player.getName() + "> " + text);
                return;
            }
            fire(new PlayerCommandPreprocessEvent(player, text));
            // The command runs whatever listeners did, since this event has no cancel flag, unlike
            // Paper's.
            dispatch(player, text.substring(1));
        } else {
            fire(new ServerCommandEvent(line));
            dispatch(this, line);
        }
    }

    private void dispatch(CommandSender sender, String text) {
        String[] words = text.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        } else {
            // Runs the executor with no check of the command's plugin.yml permission and ignores
            // its result, where Paper checks first and shows the usage on false.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private List<String> tab(CommandSender sender, String text) {
        String[] words = text.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** A raw slot past the top inventory belongs to the player's own, which holds nothing here. */
    public InventoryClickEvent click(Player player, int slot) {
        Inventory inventory = player.getOpenInventory();
        if (inventory == null) return null;
        InventoryClickEvent event = new InventoryClickEvent(player, inventory, slot, slot < inventory.getSize() ? inventory.getItem(slot) : null);
        fire(event);
        return event;
    }

    private void fire(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Finds only public handlers and ignores priority, while Paper also registers
                // private ones and orders them by priority.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        // A failing handler throws out of the command here, where Paper logs the
                        // error and goes on.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** Waits for the queued async tasks, then disables the plug-in. */
    public void stop() throws Exception {
        asyncTasks.shutdown();
        asyncTasks.awaitTermination(1, TimeUnit.MINUTES);
        plugin.onDisable();
    }

    public void show(String receiver, Component message) {
        out.println("[" + receiver + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void showInventory(String receiver, Inventory inventory) {
        show(receiver, Component.text("opened ").append(inventory.getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            Component line = Component.text("  " + slot + " " + item.getType() + " ").append(item.getItemMeta().displayName());
            for (Component lore : item.getItemMeta().lore()) line = line.append(Component.text(" | ")).append(lore);
            out.println(PlainTextComponentSerializer.plainText().serialize(line));
        }
    }

    public Player getPlayer(String name) { return players.get(name); }
    public Collection<Player> getOnlinePlayers() { return players.values(); }
    public PluginCommand getCommand(String name) { return commands.get(name); }
    public StandInServer getPluginManager() { return this; }
    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }
    /**
     * Unlike Paper, whose async tasks run on a pool with no order between them.
     */
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { asyncTasks.execute(task); }

    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(Component message) { show("console", message); }
}
