/*
 * Records player and console commands whose first word matches a configured pattern, keeps them
 * newest-first in memory, appends each one to a text log, and shows them in a paged chest menu.
 * Both command listeners strip a leading slash, lowercase the first word and pass it to
 * matchPattern. On a match, logCommand puts the entry at the front of memoryCache, trims the
 * cache, may send an alert, and queues an async file append. On enable, loadCacheFromFile rebuilds
 * the cache from that file. /logs opens the menu, arrow clicks reopen it one page over, and /logs
 * clear empties both cache and file.
 */
package me.dorravex.suspiciousLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class SuspiciousLogger extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Index 0 is always the newest entry; code that adds, trims, clears or copies the cache does
     * it inside a synchronized block on this list, so those multi-step changes are not
     * interleaved.
     */
    private final List<LogEntry> memoryCache = Collections.synchronizedList(new ArrayList<>());
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private record LogEntry(String timestamp, String uuid, String player, String pattern, String command) {
        /**
         * The command is the last field, so a pipe inside it survives reloading, because
         * fromLogLine splits into at most five parts.
         */
        public String toLogLine() {
            return timestamp + "|" + uuid + "|" + player + "|" + pattern + "|" + command;
        }

        public static LogEntry fromLogLine(String line) {
            // With a limit of 5, "t|u|p|pat|give a|b" yields the command "give a|b".
            String[] parts = line.split("\\|", 5);
            // Blank or short lines give null, and the caller skips them.
            if (parts.length < 5) return null;
            return new LogEntry(parts[0], parts[1], parts[2], parts[3], parts[4]);
        }
    }

    @Override
    public void onEnable() {
        // The default config is written before the cache loads, because loadCacheFromFile reads
        // log-file and max-memory-entries from it.
        saveDefaultConfig();
        loadCacheFromFile();
        getServer().getPluginManager().registerEvents(this, this);

        PluginCommand logsCommand = getCommand("logs");
        // getCommand returns null when "logs" is not declared in the plugin descriptor; /logs then
        // has no handler, but logging still works.
        if (logsCommand != null) {
            logsCommand.setExecutor(this);
            logsCommand.setTabCompleter(this);
        }
        getLogger().info("SuspiciousLogger successfully enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("SuspiciousLogger disabled.");
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String rawMessage = event.getMessage();
        String cleanMessage = rawMessage.startsWith("/") ? rawMessage.substring(1) : rawMessage;
        // For "/GameMode creative", cleanMessage is "GameMode creative" and label is "gamemode";
        // only the label is lowercased, and the logged text keeps its case and arguments.
        String label = cleanMessage.split(" ", 2)[0].toLowerCase();

        String matchedPattern = matchPattern(label);
        if (matchedPattern != null) {
            logCommand(player.getUniqueId().toString(), player.getName(), matchedPattern, cleanMessage);
        }
    }

    @EventHandler
    public void onServerCommand(ServerCommandEvent event) {
        // When the key is absent, console commands are logged.
        if (!getConfig().getBoolean("log-console", true)) return;

        String rawMessage = event.getCommand();
        String cleanMessage = rawMessage.startsWith("/") ? rawMessage.substring(1) : rawMessage;
        String label = cleanMessage.split(" ", 2)[0].toLowerCase();

        String matchedPattern = matchPattern(label);
        if (matchedPattern != null) {
            logCommand("CONSOLE", "Console", matchedPattern, cleanMessage);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only menus built by openGui carry a LogGuiHolder; every click in them is cancelled so
        // items cannot be taken out.
        if (event.getInventory().getHolder() instanceof LogGuiHolder holder) {
            event.setCancelled(true);

            if (!(event.getWhoClicked() instanceof Player player)) return;

            // Raw slots 0-53 are the 54-slot top inventory; 45 and 53 are where openGui puts the
            // arrows. The arrow check means a click on an empty corner does nothing, and openGui
            // clamps the page anyway.
            int slot = event.getRawSlot();
            int currentPage = holder.getPage();

            if (slot == 45 && event.getCurrentItem() != null && event.getCurrentItem().getType() == Material.ARROW) {
                openGui(player, currentPage - 1);
            } else if (slot == 53 && event.getCurrentItem() != null && event.getCurrentItem().getType() == Material.ARROW) {
                openGui(player, currentPage + 1);
            }
        }
    }

    /**
     * Patterns are checked in config order, and the first match wins. The test ignores case, and a
     * trailing "*" means a prefix match: "gamemode*" matches "gamemode" and "gamemodes", while
     * "op" matches only "op". A lone "*" matches any label, and an empty list never matches. The
     * pattern is returned in its config spelling, not lowercased.
     */
    private String matchPattern(String label) {
        List<String> patterns = getConfig().getStringList("suspicious-commands");
        for (String pattern : patterns) {
            String lowerPattern = pattern.toLowerCase();
            if (lowerPattern.endsWith("*")) {
                String prefix = lowerPattern.substring(0, lowerPattern.length() - 1);
                if (label.startsWith(prefix)) {
                    return pattern;
                }
            } else {
                if (label.equals(lowerPattern)) {
                    return pattern;
                }
            }
        }
        return null;
    }

    private void logCommand(String uuid, String player, String pattern, String fullCommand) {
        String timestamp = LocalDateTime.now().format(timeFormatter);
        LogEntry entry = new LogEntry(timestamp, uuid, player, pattern, fullCommand);

        synchronized (memoryCache) {
            // Inserting at 0 keeps newest-first order, so trimming from the end drops the oldest.
            // With a max of 500, a 501st entry removes index 500; a max of 0 leaves the cache
            // empty.
            memoryCache.add(0, entry);
            int max = getConfig().getInt("max-memory-entries", 500);
            while (memoryCache.size() > max) {
                memoryCache.remove(memoryCache.size() - 1);
            }
        }

        // Players need suspiciouslogger.alerts to get the alert; the console gets it whenever
        // broadcasting is on.
        if (getConfig().getBoolean("broadcast-alerts", true)) {
            Component alertComponent = Component.text("[SuspiciousLogger] ", NamedTextColor.RED)
                    .append(Component.text(player + " ran: ", NamedTextColor.YELLOW))
                    .append(Component.text("/" + fullCommand, NamedTextColor.WHITE));

            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("suspiciouslogger.alerts")) {
                    p.sendMessage(alertComponent);
                }
            }
            Bukkit.getConsoleSender().sendMessage(alertComponent);
        }

        // The file write runs off the main thread; the lambda captures the immutable entry record
        // built above.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            File logFile = new File(getDataFolder(), getConfig().getString("log-file", "suspicious-log.txt"));
            try {
                // The parent is the plugin data folder, which is created on the first write if
                // missing.
                if (!logFile.getParentFile().exists()) logFile.getParentFile().mkdirs();
                // Append mode adds one line per command, so the file is in oldest-first order.
                try (FileWriter fw = new FileWriter(logFile, true);
                     BufferedWriter bw = new BufferedWriter(fw)) {
                    bw.write(entry.toLogLine());
                    bw.newLine();
                }
            } catch (IOException e) {
                getLogger().severe("Could not write to log file: " + e.getMessage());
            }
        });
    }

    /**
     * Reads the whole file, reverses it to newest-first and keeps the first max entries. With 700
     * valid lines and a max of 500, only the newest 500 load. If reading fails partway, the lines
     * read before the error are still used.
     */
    private void loadCacheFromFile() {
        File logFile = new File(getDataFolder(), getConfig().getString("log-file", "suspicious-log.txt"));
        if (!logFile.exists()) return;

        int max = getConfig().getInt("max-memory-entries", 500);
        List<LogEntry> fileEntries = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                LogEntry entry = LogEntry.fromLogLine(line);
                if (entry != null) {
                    fileEntries.add(entry);
                }
            }
        } catch (IOException e) {
            getLogger().severe("Could not read log file for memory initialization: " + e.getMessage());
        }

        Collections.reverse(fileEntries);
        synchronized (memoryCache) {
            // Clearing first makes this a full rebuild, not a merge with anything already cached.
            memoryCache.clear();
            for (int i = 0; i < Math.min(fileEntries.size(), max); i++) {
                memoryCache.add(fileEntries.get(i));
            }
        }
    }

    public void openGui(Player player, int page) {
        int maxEntriesPerPage = 45;
        List<LogEntry> snapshot;

        synchronized (memoryCache) {
            // Copying under the lock lets the menu be built without holding it.
            snapshot = new ArrayList<>(memoryCache);
        }

        int totalEntries = snapshot.size();
        // 100 entries give ceil(100/45) = 3 pages; 0 entries still give one empty page, so the
        // clamp below never leaves page 0.
        int maxPage = Math.max(1, (int) Math.ceil((double) totalEntries / maxEntriesPerPage));

        if (page < 1) page = 1;
        if (page > maxPage) page = maxPage;

        // The holder carries the page number that onInventoryClick reads. It is linked to the
        // inventory after creation, because createInventory needs the holder first.
        LogGuiHolder holder = new LogGuiHolder(page);
        Component title = Component.text("Suspicious Logs - Page " + page + "/" + maxPage);
        Inventory inv = Bukkit.createInventory(holder, 54, title);
        holder.setInventory(inv);

        // On page 3 of 100 entries, startIndex is 90 and endIndex is 100, so slots 0-9 are filled.
        int startIndex = (page - 1) * maxEntriesPerPage;
        int endIndex = Math.min(startIndex + maxEntriesPerPage, totalEntries);

        int slot = 0;
        // At most 45 entries fill slots 0-44; the bottom row, 45-53, is kept for controls.
        for (int i = startIndex; i < endIndex; i++) {
            LogEntry entry = snapshot.get(i);
            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.displayName(Component.text("/" + entry.command, NamedTextColor.GOLD));

                List<Component> lore = new ArrayList<>();
                lore.add(Component.text("Player: ", NamedTextColor.GRAY).append(Component.text(entry.player, NamedTextColor.YELLOW)));
                lore.add(Component.text("UUID: ", NamedTextColor.DARK_GRAY).append(Component.text(entry.uuid, NamedTextColor.DARK_GRAY)));
                lore.add(Component.text("Pattern: ", NamedTextColor.GRAY).append(Component.text(entry.pattern, NamedTextColor.AQUA)));
                lore.add(Component.text("Time: ", NamedTextColor.GRAY).append(Component.text(entry.timestamp, NamedTextColor.LIGHT_PURPLE)));

                meta.lore(lore);
                item.setItemMeta(meta);
            }
            inv.setItem(slot++, item);
        }

        // The previous arrow appears only after page 1, and the next arrow only before the last
        // page. onInventoryClick depends on this, since it acts only when an arrow is in slot 45
        // or 53.
        if (page > 1) {
            ItemStack prevButton = new ItemStack(Material.ARROW);
            ItemMeta meta = prevButton.getItemMeta();
            if (meta != null) {
                meta.displayName(Component.text("Previous Page", NamedTextColor.GREEN));
                prevButton.setItemMeta(meta);
            }
            inv.setItem(45, prevButton);
        }

        ItemStack infoButton = new ItemStack(Material.BOOK);
        ItemMeta infoMeta = infoButton.getItemMeta();
        if (infoMeta != null) {
            infoMeta.displayName(Component.text("Page " + page + " of " + maxPage, NamedTextColor.AQUA));
            List<Component> infoLore = new ArrayList<>();
            infoLore.add(Component.text("Cached logs mapped: " + totalEntries, NamedTextColor.GRAY));
            infoMeta.lore(infoLore);
            infoButton.setItemMeta(infoMeta);
        }
        // Slot 49 is the middle of the bottom row; clicks on the book are cancelled and do
        // nothing.
        inv.setItem(49, infoButton);

        if (page < maxPage) {
            ItemStack nextButton = new ItemStack(Material.ARROW);
            ItemMeta meta = nextButton.getItemMeta();
            if (meta != null) {
                meta.displayName(Component.text("Next Page", NamedTextColor.GREEN));
                nextButton.setItemMeta(meta);
            }
            inv.setItem(53, nextButton);
        }

        player.openInventory(inv);
    }

    /**
     * Every branch returns true, so Bukkit never prints the command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) {
                if (!player.hasPermission("suspiciouslogger.view")) {
                    player.sendMessage(Component.text("You lack permission to view logs.", NamedTextColor.RED));
                    return true;
                }
                openGui(player, 1);
                return true;
            } else {
                sender.sendMessage(Component.text("Only players can open the GUI.", NamedTextColor.RED));
                return true;
            }
        }

        // The subcommand name ignores case. Memory clears at once, but the file is truncated later
        // in an async task, so the success message may arrive before the file is empty.
        if (args[0].equalsIgnoreCase("clear")) {
            if (!sender.hasPermission("suspiciouslogger.clear")) {
                sender.sendMessage(Component.text("You lack permission to clear logs.", NamedTextColor.RED));
                return true;
            }

            synchronized (memoryCache) {
                memoryCache.clear();
            }

            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                File logFile = new File(getDataFolder(), getConfig().getString("log-file", "suspicious-log.txt"));
                // Opening with append set to false truncates the file to zero length.
                try (FileWriter fw = new FileWriter(logFile, false)) {
                    fw.write("");
                } catch (IOException e) {
                    getLogger().severe("Could not clear text log file: " + e.getMessage());
                }
            });
            sender.sendMessage(Component.text("Suspicious logs successfully cleared.", NamedTextColor.GREEN));
            return true;
        }

        sender.sendMessage(Component.text("Unknown subcommand. Use /logs or /logs clear.", NamedTextColor.RED));
        return true;
    }

    /**
     * Offers "clear" only for the first argument and only to senders who may clear. A typed "CL"
     * or an empty argument gives ["clear"]; any other argument count gives an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            if (sender.hasPermission("suspiciouslogger.clear")) {
                if ("clear".startsWith(args[0].toLowerCase())) {
                    completions.add("clear");
                }
            }
            return completions;
        }
        return Collections.emptyList();
    }

    /**
     * Marks inventories as this plugin's log menu, which onInventoryClick detects with instanceof.
     * The page is fixed per menu, so each page change builds a new holder.
     */
    private static class LogGuiHolder implements InventoryHolder {
        private final int page;
        private Inventory inventory;

        public LogGuiHolder(int page) {
            this.page = page;
        }

        @Override
        public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
        public int getPage() { return page; }
    }
}
