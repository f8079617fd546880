/*
 * Handles the /melverex command for players. It turns away non-player senders, then checks the use
 * permission, the plugin-wide switch and whether the sender's world allows tree cutting, in that
 * order, before any argument is read. With no argument it flips the player's own setting. With one
 * argument it maps aliases to enable, disable, status or help, and anything else prints usage.
 * Per-player state lives in the player data manager, and every line of text goes through the
 * plugin's getMessage or colorize helpers. Tab completion offers prefix matches for the first
 * argument only.
 */
package com.melverex.commands;

import com.melverex.MelveRexPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /melverex for players and suggests values for its single argument.
 */
public class MelveRexCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Shared plugin instance that supplies messages, the global switch, the tree detector and
     * per-player data.
     */
    private final MelveRexPlugin plugin;
    
    public MelveRexCommand(MelveRexPlugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check if sender is a player
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.colorize("&c[MelveRex] This command can only be used by players!"));
            // Every path in onCommand returns true, so Bukkit never prints the command's own usage
            // string; handleInvalidUsage does that job instead.
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check permission
        if (!player.hasPermission("melverex.use")) {
            player.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }
        
        // Check if plugin is enabled
        if (!plugin.isPluginEnabled()) {
            player.sendMessage(plugin.getMessage("plugin-disabled"));
            return true;
        }
        
        // Check if tree cutting is enabled in this world
        if (!plugin.getTreeDetector().isWorldEnabled(player.getWorld().getName())) {
            player.sendMessage(plugin.getMessage("world-disabled"));
            return true;
        }
        
        // Handle different subcommands
        if (args.length == 0) {
            // Toggle tree cutting
            return handleToggle(player);
        } else if (args.length == 1) {
            // Lower-casing makes the aliases case-insensitive, so "ON" and "Enable" match like
            // "on" and "enable".
            String action = args[0].toLowerCase();
            
            switch (action) {
                case "on":
                case "enable":
                case "true":
                    return handleEnable(player);
                case "off":
                case "disable":
                case "false":
                    return handleDisable(player);
                case "status":
                case "info":
                    return handleStatus(player);
                case "help":
                    return handleHelp(player);
                default:
                    return handleInvalidUsage(player);
            }
        } else {
            return handleInvalidUsage(player);
        }
    }
    
    /**
     * The method flips the stored flag and then reads it back, so the message shows the state the
     * manager actually holds.
     */
    private boolean handleToggle(Player player) {
        plugin.getPlayerDataManager().toggleTreeCutting(player);
        boolean enabled = plugin.getPlayerDataManager().isTreeCuttingEnabled(player);
        
        String messageKey = enabled ? "enabled" : "disabled";
        player.sendMessage(plugin.getMessage(messageKey));
        
        plugin.debugLog(player.getName() + " toggled tree cutting to: " + enabled);
        return true;
    }
    
    private boolean handleEnable(Player player) {
        if (plugin.getPlayerDataManager().isTreeCuttingEnabled(player)) {
            // The "already" text is built by replacing every occurrence of the word "enabled" in
            // the configured message; if that message lacks the word, it is sent unchanged.
            player.sendMessage(plugin.getMessage("enabled").replace("enabled", "already enabled"));
        } else {
            plugin.getPlayerDataManager().setTreeCuttingEnabled(player, true);
            player.sendMessage(plugin.getMessage("enabled"));
        }
        return true;
    }
    
    private boolean handleDisable(Player player) {
        if (!plugin.getPlayerDataManager().isTreeCuttingEnabled(player)) {
            // Same approach as handleEnable, keyed on the word "disabled" in the configured text.
            player.sendMessage(plugin.getMessage("disabled").replace("disabled", "already disabled"));
        } else {
            plugin.getPlayerDataManager().setTreeCuttingEnabled(player, false);
            player.sendMessage(plugin.getMessage("disabled"));
        }
        return true;
    }
    
    /**
     * onCommand reaches this only after confirming the plugin and the player's world are enabled,
     * so the world and plugin lines show enabled here, and "active" depends on the personal flag
     * alone.
     */
    private boolean handleStatus(Player player) {
        boolean enabled = plugin.getPlayerDataManager().isTreeCuttingEnabled(player);
        boolean worldEnabled = plugin.getTreeDetector().isWorldEnabled(player.getWorld().getName());
        boolean pluginEnabled = plugin.isPluginEnabled();
        
        player.sendMessage(plugin.getMessage("status-header"));
        player.sendMessage(plugin.getMessage("status-personal", "%state%", enabled ? plugin.getMessage("state-enabled") : plugin.getMessage("state-disabled")));
        player.sendMessage(plugin.getMessage("status-world", "%world_state%", worldEnabled ? plugin.getMessage("state-enabled") : plugin.getMessage("state-disabled")));
        player.sendMessage(plugin.getMessage("status-plugin", "%plugin_state%", pluginEnabled ? plugin.getMessage("state-enabled") : plugin.getMessage("state-disabled")));
        
        if (enabled && worldEnabled && pluginEnabled) {
            player.sendMessage(plugin.getMessage("status-active"));
        } else {
            player.sendMessage(plugin.getMessage("status-inactive"));
        }
        
        return true;
    }
    
    private boolean handleHelp(Player player) {
        player.sendMessage(plugin.getMessage("help-header"));
        player.sendMessage(plugin.getMessage("help-toggle"));
        player.sendMessage(plugin.getMessage("help-on"));
        player.sendMessage(plugin.getMessage("help-off"));
        player.sendMessage(plugin.getMessage("help-status"));
        player.sendMessage(plugin.getMessage("help-help"));
        // Sends an empty line as a spacer between the command list and the usage steps.
        player.sendMessage(plugin.colorize(""));
        player.sendMessage(plugin.getMessage("help-usage-header"));
        player.sendMessage(plugin.getMessage("help-step1"));
        player.sendMessage(plugin.getMessage("help-step2"));
        player.sendMessage(plugin.getMessage("help-step3"));
        player.sendMessage(plugin.colorize(""));
        player.sendMessage(plugin.getMessage("help-note"));
        return true;
    }
    
    private boolean handleInvalidUsage(Player player) {
        player.sendMessage(plugin.colorize("&c[MelveRex] Invalid usage!"));
        // Lists the main arguments only; the aliases enable, disable, true, false and info are
        // accepted but not shown.
        player.sendMessage(plugin.colorize("&e/melverex [on|off|status|help]"));
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // An empty list is returned for any other argument count, which gives no suggestions (not
        // Bukkit's default player names), in line with onCommand rejecting more than one argument.
        if (args.length == 1) {
            // "true" and "false" are accepted by onCommand but never suggested. For example, input
            // "o" yields "on" and "off", and empty input yields all seven options.
            List<String> options = Arrays.asList("on", "off", "enable", "disable", "status", "info", "help");
            String input = args[0].toLowerCase();
            
            for (String option : options) {
                if (option.startsWith(input)) {
                    completions.add(option);
                }
            }
        }
        
        return completions;
    }
}
