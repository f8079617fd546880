/*
 * Handles the admin command. onCommand checks the melverex.admin permission, then picks a handler
 * by the first argument. Every path returns true, so Bukkit never prints the command's usage text.
 * Handlers read settings through the plugin's getters, player state through the PlayerDataManager
 * and the tree cache through the TreeDetector. onTabComplete applies the same permission and
 * suggests subcommands and their arguments.
 */
package com.melverex.commands;

import com.melverex.MelveRexPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class MelveRexAdminCommand implements CommandExecutor, TabCompleter {
    
    private final MelveRexPlugin plugin;
    
    public MelveRexAdminCommand(MelveRexPlugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before any argument is read; this message comes straight from the config, not
        // through getMessage, so %prefix% is not substituted here.
        if (!sender.hasPermission("melverex.admin")) {
            sender.sendMessage(plugin.colorize(plugin.getConfig().getString("messages.no-permission", 
                    "&c[MelveRex] You don't have permission to use this command!")));
            return true;
        }
        
        // A bare command shows the help list.
        if (args.length == 0) {
            return handleHelp(sender);
        }
        
        // Lowercased so any capitalisation matches; config/settings and info/status are aliases
        // sharing one handler.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "reload":
                return handleReload(sender);
            case "config":
            case "settings":
                return handleConfig(sender);
            case "info":
            case "status":
                return handleInfo(sender);
            case "player":
                return handlePlayer(sender, args);
            case "cache":
                return handleCache(sender, args);
            case "cleanup":
                return handleCleanup(sender);
            case "debug":
                return handleDebug(sender, args);
            case "help":
                return handleHelp(sender);
            default:
                return handleInvalidUsage(sender);
        }
    }
    
    /**
     * loadConfiguration rereads the file, so edits on disk take effect. Any exception is reported
     * to both sender and console, and the command still counts as handled.
     */
    private boolean handleReload(CommandSender sender) {
        try {
            plugin.loadConfiguration();
            sender.sendMessage(plugin.colorize(plugin.getConfig().getString("messages.config-reloaded", 
                    "&a[MelveRex] Configuration reloaded successfully!")));
            plugin.getLogger().info("Configuration reloaded by " + sender.getName());
            return true;
        } catch (Exception e) {
            sender.sendMessage(plugin.colorize("&c[MelveRex] Error reloading configuration: " + e.getMessage()));
            plugin.getLogger().warning("Error reloading configuration: " + e.getMessage());
            return true;
        }
    }
    
    /**
     * Shows the values cached in the plugin's fields as of the last loadConfiguration, not the
     * live file; the cache lines appear only when caching is enabled.
     */
    private boolean handleConfig(CommandSender sender) {
        sender.sendMessage(plugin.colorize("&6=== MelveRex Configuration ==="));
        sender.sendMessage(plugin.colorize("&7Plugin Enabled: " + (plugin.isPluginEnabled() ? "&aYes" : "&cNo")));
        sender.sendMessage(plugin.colorize("&7Max Logs Per Tree: &e" + plugin.getMaxLogsPerTree()));
        sender.sendMessage(plugin.colorize("&7Min Logs For Tree: &e" + plugin.getMinLogsForTree()));
        sender.sendMessage(plugin.colorize("&7Max Search Distance: &e" + plugin.getMaxSearchDistance()));
        sender.sendMessage(plugin.colorize("&7Drop At Player: " + (plugin.shouldDropAtPlayer() ? "&aYes" : "&cNo")));
        sender.sendMessage(plugin.colorize("&7Debug Mode: " + (plugin.isDebugMode() ? "&aYes" : "&cNo")));
        sender.sendMessage(plugin.colorize("&7Cut Delay: &e" + plugin.getCutDelay() + " ticks"));
        sender.sendMessage(plugin.colorize("&7Async Processing: " + (plugin.isAsyncProcessingEnabled() ? "&aYes" : "&cNo")));
        sender.sendMessage(plugin.colorize("&7Cache Trees: " + (plugin.isCacheTreesEnabled() ? "&aYes" : "&cNo")));
        if (plugin.isCacheTreesEnabled()) {
            sender.sendMessage(plugin.colorize("&7Cache Duration: &e" + plugin.getCacheDuration() + " seconds"));
            sender.sendMessage(plugin.colorize("&7Current Cache Size: &e" + plugin.getTreeDetector().getCacheSize()));
        }
        return true;
    }
    
    private boolean handleInfo(CommandSender sender) {
        // The enabled count maps each stored entry to 1 or 0 and sums; disabled is derived by
        // subtraction, e.g. 10 stored with 7 enabled reports 3 disabled.
        int totalPlayers = plugin.getPlayerDataManager().getAllPlayerData().size();
        int enabledPlayers = (int) plugin.getPlayerDataManager().getAllPlayerData().values().stream()
                .mapToLong(data -> data.isTreeCuttingEnabled() ? 1 : 0)
                .sum();
        
        sender.sendMessage(plugin.colorize("&6=== MelveRex Information ==="));
        // Read from the plugin descriptor, not the config.
        sender.sendMessage(plugin.colorize("&7Plugin Version: &e" + plugin.getDescription().getVersion()));
        sender.sendMessage(plugin.colorize("&7Total Players: &e" + totalPlayers));
        sender.sendMessage(plugin.colorize("&7Players with Tree Cutting Enabled: &e" + enabledPlayers));
        sender.sendMessage(plugin.colorize("&7Players with Tree Cutting Disabled: &e" + (totalPlayers - enabledPlayers)));
        
        if (plugin.isCacheTreesEnabled()) {
            sender.sendMessage(plugin.colorize("&7Tree Cache Size: &e" + plugin.getTreeDetector().getCacheSize()));
        }
        
        // Read straight from the config rather than through the plugin; getStringList yields an
        // empty list for a missing key, so that world line is then left out.
        List<String> enabledWorlds = plugin.getConfig().getStringList("worlds.enabled-worlds");
        List<String> disabledWorlds = plugin.getConfig().getStringList("worlds.disabled-worlds");
        
        if (!enabledWorlds.isEmpty()) {
            sender.sendMessage(plugin.colorize("&7Enabled Worlds: &e" + String.join(", ", enabledWorlds)));
        }
        if (!disabledWorlds.isEmpty()) {
            sender.sendMessage(plugin.colorize("&7Disabled Worlds: &c" + String.join(", ", disabledWorlds)));
        }
        
        return true;
    }
    
    /**
     * Needs at least a player name; Bukkit.getPlayer only matches online players, so offline
     * players are reported as not found.
     */
    private boolean handlePlayer(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.colorize("&c[MelveRex] Usage: /treecutteradmin player <player> [enable|disable|info]"));
            return true;
        }
        
        String playerName = args[1];
        Player target = Bukkit.getPlayer(playerName);
        
        if (target == null) {
            sender.sendMessage(plugin.colorize("&c[MelveRex] Player not found: " + playerName));
            return true;
        }
        
        // With no action, or "info" in any case, shows the player's state; the length check comes
        // first so args[2] is only read when present.
        if (args.length == 2 || "info".equalsIgnoreCase(args[2])) {
            // Show player info
            boolean enabled = plugin.getPlayerDataManager().isTreeCuttingEnabled(target);
            plugin.getPlayerDataManager().getPlayerData(target);
            
            sender.sendMessage(plugin.colorize("&6=== Player Info: " + target.getName() + " ==="));
            sender.sendMessage(plugin.colorize("&7Tree Cutting: " + (enabled ? "&aEnabled" : "&cDisabled")));
            sender.sendMessage(plugin.colorize("&7UUID: &e" + target.getUniqueId()));
            sender.sendMessage(plugin.colorize("&7Current World: &e" + target.getWorld().getName()));
            // Whether the player's current world allows cutting is decided by the TreeDetector,
            // not by this class.
            sender.sendMessage(plugin.colorize("&7World Enabled: " + 
                    (plugin.getTreeDetector().isWorldEnabled(target.getWorld().getName()) ? "&aYes" : "&cNo")));
            return true;
        }
        
        // Enable and disable both change the stored setting and notify the target; an unknown
        // action only messages the sender and changes nothing.
        String action = args[2].toLowerCase();
        
        switch (action) {
            case "enable":
                plugin.getPlayerDataManager().setTreeCuttingEnabled(target, true);
                sender.sendMessage(plugin.colorize("&a[MelveRex] Enabled tree cutting for " + target.getName()));
                target.sendMessage(plugin.colorize("&a[MelveRex] Tree cutting has been enabled by an administrator."));
                break;
                
            case "disable":
                plugin.getPlayerDataManager().setTreeCuttingEnabled(target, false);
                sender.sendMessage(plugin.colorize("&c[MelveRex] Disabled tree cutting for " + target.getName()));
                target.sendMessage(plugin.colorize("&c[MelveRex] Tree cutting has been disabled by an administrator."));
                break;
                
            default:
                sender.sendMessage(plugin.colorize("&c[MelveRex] Invalid action. Use: enable, disable, or info"));
                break;
        }
        
        return true;
    }
    
    /**
     * Refuses every cache action when caching is off. With no action it shows the size, and
     * "clear" reads the size before clearing so it can report how many entries went.
     */
    private boolean handleCache(CommandSender sender, String[] args) {
        if (!plugin.isCacheTreesEnabled()) {
            sender.sendMessage(plugin.colorize("&c[MelveRex] Tree caching is disabled in configuration."));
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage(plugin.colorize("&7Cache Size: &e" + plugin.getTreeDetector().getCacheSize()));
            sender.sendMessage(plugin.colorize("&7Use '/treecutteradmin cache clear' to clear the cache."));
            return true;
        }
        
        String action = args[1].toLowerCase();
        
        if ("clear".equals(action)) {
            int oldSize = plugin.getTreeDetector().getCacheSize();
            plugin.getTreeDetector().clearCache();
            sender.sendMessage(plugin.colorize("&a[MelveRex] Cleared tree cache (" + oldSize + " entries removed)."));
        } else {
            sender.sendMessage(plugin.colorize("&c[MelveRex] Invalid cache action. Use 'clear'."));
        }
        
        return true;
    }
    
    /**
     * The 30-day age threshold is 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, which exceeds the
     * int range; the leading 30L makes the whole product long.
     */
    private boolean handleCleanup(CommandSender sender) {
        sender.sendMessage(plugin.colorize("&7[MelveRex] Starting cleanup of old player data..."));
        
        // Age threshold for old player data: 30 days
        long thirtyDaysInMillis = 30L * 24 * 60 * 60 * 1000;
        plugin.getPlayerDataManager().cleanupOldData(thirtyDaysInMillis);
        
        sender.sendMessage(plugin.colorize("&a[MelveRex] Cleanup completed. Check console for details."));
        return true;
    }
    
    /**
     * With no argument it only reports the current mode; on/true/enable and off/false/disable are
     * accepted in any case.
     */
    private boolean handleDebug(CommandSender sender, String[] args) {
        if (args.length < 2) {
            boolean debugMode = plugin.isDebugMode();
            sender.sendMessage(plugin.colorize("&7Debug Mode: " + (debugMode ? "&aEnabled" : "&cDisabled")));
            sender.sendMessage(plugin.colorize("&7Use '/treecutteradmin debug [on|off]' to toggle."));
            return true;
        }
        
        String action = args[1].toLowerCase();
        
        switch (action) {
            case "on", "true", "enable":
                // The config is saved before loadConfiguration because that call rereads the file
                // from disk, which would otherwise discard this in-memory change.
                plugin.getConfig().set("settings.debug", true);
                plugin.saveConfig();
                plugin.loadConfiguration();
                sender.sendMessage(plugin.colorize("&a[MelveRex] Debug mode enabled."));
                break;
                
            case "off", "false", "disable":
                plugin.getConfig().set("settings.debug", false);
                plugin.saveConfig();
                plugin.loadConfiguration();
                sender.sendMessage(plugin.colorize("&c[MelveRex] Debug mode disabled."));
                break;
                
            default:
                sender.sendMessage(plugin.colorize("&c[MelveRex] Invalid debug action. Use 'on' or 'off'."));
                break;
        }
        
        return true;
    }
    
    /**
     * Prints the static help lines and counts the command as handled.
     */
    private boolean handleHelp(CommandSender sender) {
        sender.sendMessage(plugin.colorize("&6=== MelveRex Admin Commands ==="));
        sender.sendMessage(plugin.colorize("&e/tcadmin reload &7- Reload the plugin configuration"));
        sender.sendMessage(plugin.colorize("&e/tcadmin config &7- View current configuration"));
        sender.sendMessage(plugin.colorize("&e/tcadmin info &7- View plugin information"));
        sender.sendMessage(plugin.colorize("&e/tcadmin player <name> [enable|disable] &7- Manage player settings"));
        sender.sendMessage(plugin.colorize("&e/tcadmin cache [clear] &7- Manage tree cache"));
        sender.sendMessage(plugin.colorize("&e/tcadmin cleanup &7- Clean up old player data"));
        sender.sendMessage(plugin.colorize("&e/tcadmin debug [on|off] &7- Toggle debug mode"));
        sender.sendMessage(plugin.colorize("&e/tcadmin help &7- Show this help message"));
        return true;
    }
    
    private boolean handleInvalidUsage(CommandSender sender) {
        sender.sendMessage(plugin.colorize("&c[MelveRex] Invalid usage! Use '/treecutteradmin help' for commands."));
        return true;
    }
    
    /**
     * Senders without melverex.admin get an empty list, so nothing is suggested to them.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (!sender.hasPermission("melverex.admin")) {
            return completions;
        }
        
        if (args.length == 1) {
            // Only the main subcommand names are offered, filtered by the typed prefix; the
            // aliases settings and status are accepted by onCommand but not suggested.
            List<String> subCommands = Arrays.asList("reload", "config", "info", "player", "cache", "cleanup", "debug", "help");
            String input = args[0].toLowerCase();
            for (String subCommand : subCommands) {
                if (subCommand.startsWith(input)) {
                    completions.add(subCommand);
                }
            }
        } else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            if ("player".equals(subCommand)) {
                // Suggest online player names
                String input = args[1].toLowerCase();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.getName().toLowerCase().startsWith(input)) {
                        completions.add(player.getName());
                    }
                }
            } else if ("cache".equals(subCommand)) {
                // The cache and debug suggestions are added whatever the sender has typed so far,
                // without prefix filtering.
                completions.add("clear");
            } else if ("debug".equals(subCommand)) {
                completions.addAll(Arrays.asList("on", "off", "enable", "disable"));
            }
        } else if (args.length == 3 && "player".equals(args[0].toLowerCase())) {
            // Third-argument suggestions apply only to the player subcommand and match the actions
            // handlePlayer accepts.
            completions.addAll(Arrays.asList("enable", "disable", "info"));
        }
        
        return completions;
    }
}
