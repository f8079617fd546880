/*
 * Bukkit plugin entry point that holds the settings, managers and player cooldowns the other
 * classes share. onEnable loads config values into fields, builds the player data manager and tree
 * detector, registers the listener, and wires the player command to two command names and the
 * admin command to a third. It then starts a repeating cooldown cleanup. Other classes reach
 * settings through the getters or the static instance, and record cuts with setPlayerCooldown and
 * test them with isPlayerOnCooldown. onDisable saves player data, clears the cooldowns and drops
 * the instance.
 */
package com.melverex;

import com.melverex.commands.MelveRexAdminCommand;
import com.melverex.commands.MelveRexCommand;
import com.melverex.listeners.MelveRexListener;
import com.melverex.managers.PlayerDataManager;
import com.melverex.utils.TreeDetector;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class MelveRexPlugin extends JavaPlugin {
    
    /**
     * Set in onEnable and set to null in onDisable, so getInstance returns null outside that
     * window.
     */
    private static MelveRexPlugin instance;
    private PlayerDataManager playerDataManager;
    private TreeDetector treeDetector;
    /**
     * Maps player UUID to the time of the last cut in milliseconds; a ConcurrentHashMap because
     * the cleanup task removes entries off the main thread while other code reads and writes it.
     */
    private Map<UUID, Long> playerCooldowns;
    
    // Configuration values
    private boolean pluginEnabled;
    private int maxLogsPerTree;
    private int minLogsForTree;
    private int maxSearchDistance;
    private boolean dropAtPlayer;
    private boolean debugMode;
    /**
     * Held in ticks; both the cooldown check and the cleanup multiply it by 50 to get
     * milliseconds, e.g. 5 ticks gives 250 ms.
     */
    private int cutDelay;
    private boolean asyncProcessing;
    private boolean cacheTrees;
    private int cacheDuration;
    
    @Override
    public void onEnable() {
        instance = this;
        playerCooldowns = new ConcurrentHashMap<>();
        
        // Save default config and load settings
        saveDefaultConfig();
        // Runs before the managers, listener and commands are created, so every field already
        // holds a config value when they receive this plugin.
        loadConfiguration();
        
        // Initialize managers
        playerDataManager = new PlayerDataManager(this);
        treeDetector = new TreeDetector(this);
        
        // Register listeners
        getServer().getPluginManager().registerEvents(new MelveRexListener(this), this);
        
        // Register commands
        MelveRexCommand playerCommand = new MelveRexCommand(this);
        // Each name must be declared in the plugin's command descriptor, since getCommand returns
        // null for an undeclared name.
        getCommand("melverex").setExecutor(playerCommand);
        getCommand("melverex").setTabCompleter(playerCommand);
        getCommand("tc").setExecutor(playerCommand);
        getCommand("tc").setTabCompleter(playerCommand);
        
        MelveRexAdminCommand adminCommand = new MelveRexAdminCommand(this);
        getCommand("treecutteradmin").setExecutor(adminCommand);
        getCommand("treecutteradmin").setTabCompleter(adminCommand);
        
        // Start cleanup task for cooldowns
        startCleanupTask();
        
        getLogger().info("MelveRex plugin has been enabled!");
        if (debugMode) {
            getLogger().info("Debug mode is enabled - additional logging will be shown");
        }
    }
    
    @Override
    public void onDisable() {
        // Save all player data
        if (playerDataManager != null) {
            playerDataManager.saveAllPlayerData();
        }
        
        // Clear cooldowns map
        if (playerCooldowns != null) {
            playerCooldowns.clear();
        }
        
        getLogger().info("MelveRex plugin has been disabled!");
        instance = null;
    }
    
    public void loadConfiguration() {
        // Rereads the file from disk first, so the admin reload picks up edits; each getter below
        // falls back to its default when the key is missing.
        reloadConfig();
        
        pluginEnabled = getConfig().getBoolean("settings.enabled", true);
        maxLogsPerTree = getConfig().getInt("settings.max-logs-per-tree", 128);
        minLogsForTree = getConfig().getInt("settings.min-logs-for-tree", 3);
        maxSearchDistance = getConfig().getInt("settings.max-search-distance", 32);
        dropAtPlayer = getConfig().getBoolean("settings.drop-at-player", false);
        debugMode = getConfig().getBoolean("settings.debug", false);
        
        cutDelay = getConfig().getInt("performance.cut-delay", 5);
        asyncProcessing = getConfig().getBoolean("performance.async-processing", false);
        cacheTrees = getConfig().getBoolean("performance.cache-trees", true);
        cacheDuration = getConfig().getInt("performance.cache-duration", 30);
        
        if (debugMode) {
            getLogger().info("Configuration loaded - Plugin enabled: " + pluginEnabled);
        }
    }
    
    /**
     * Repeats every 1200 ticks (one minute at 20 ticks per second) off the main thread, first run
     * after one minute. It drops entries older than the cooldown, e.g. with cutDelay 5 any entry
     * older than 250 ms, so the map only keeps recent cutters.
     */
    private void startCleanupTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                playerCooldowns.entrySet().removeIf(entry -> 
                    currentTime - entry.getValue() > cutDelay * 50L // Convert ticks to milliseconds
                );
            }
        }.runTaskTimerAsynchronously(this, 1200L, 1200L); // Run every minute
    }
    
    /**
     * Returns true only when the last cut was less than cutDelay * 50 ms ago: with cutDelay 5 and
     * a cut 100 ms ago, 100 < 250 gives true; a player with no entry is never on cooldown.
     */
    public boolean isPlayerOnCooldown(UUID playerId) {
        if (!playerCooldowns.containsKey(playerId)) {
            return false;
        }
        
        // The async cleanup may remove the entry after the check above; no entry means no cooldown.
        long lastCut = playerCooldowns.getOrDefault(playerId, 0L);
        long currentTime = System.currentTimeMillis();
        long cooldownTime = cutDelay * 50L; // Convert ticks to milliseconds
        
        return (currentTime - lastCut) < cooldownTime;
    }
    
    public void setPlayerCooldown(UUID playerId) {
        playerCooldowns.put(playerId, System.currentTimeMillis());
    }
    
    public String colorize(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }
    
    /**
     * Falls back to a text naming the missing key, and substitutes %prefix% before colorizing so
     * color codes inside the prefix are translated too.
     */
    public String getMessage(String key) {
        String message = getConfig().getString("messages." + key, "&cMessage not found: " + key);
        String prefix = getConfig().getString("messages.prefix", "&f[&6TreeCutter&f]");
        message = message.replace("%prefix%", prefix);
        return colorize(message);
    }
    
    /**
     * Treats replacements as placeholder/value pairs, e.g. ("%player%", "Steve"); a trailing
     * unpaired element is skipped. Values go in after colorizing, so & codes inside them stay
     * untranslated.
     */
    public String getMessage(String key, String... replacements) {
        String message = getMessage(key);
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace(replacements[i], replacements[i + 1]);
            }
        }
        return message;
    }
    
    public void debugLog(String message) {
        if (debugMode) {
            getLogger().log(Level.INFO, "[DEBUG] " + message);
        }
    }
    
    // Getter methods
    public static MelveRexPlugin getInstance() {
        return instance;
    }
    
    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }
    
    public TreeDetector getTreeDetector() {
        return treeDetector;
    }
    
    public boolean isPluginEnabled() {
        return pluginEnabled;
    }
    
    public int getMaxLogsPerTree() {
        return maxLogsPerTree;
    }
    
    public int getMinLogsForTree() {
        return minLogsForTree;
    }
    
    public int getMaxSearchDistance() {
        return maxSearchDistance;
    }
    
    public boolean shouldDropAtPlayer() {
        return dropAtPlayer;
    }
    
    public boolean isDebugMode() {
        return debugMode;
    }
    
    public int getCutDelay() {
        return cutDelay;
    }
    
    public boolean isAsyncProcessingEnabled() {
        return asyncProcessing;
    }
    
    public boolean isCacheTreesEnabled() {
        return cacheTrees;
    }
    
    public int getCacheDuration() {
        return cacheDuration;
    }
}
