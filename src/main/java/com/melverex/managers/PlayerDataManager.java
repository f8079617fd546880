/*
 * Keeps each player's tree-cutting toggle, last known name and last-seen time in an in-memory map
 * keyed by UUID, backed by playerdata.yml in the plugin data folder. The constructor fills the map
 * from the file and then schedules a repeating asynchronous save. Each save rewrites the whole
 * "players" section from the map. Lookups create a default entry (enabled, "Unknown") on first
 * use, so queries and toggles always have an entry to work on. The Player overloads also record
 * the player's current name, and cleanupOldData drops entries by last-seen age, saving only when
 * something was removed.
 */
package com.melverex.managers;

import com.melverex.MelveRexPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlayerDataManager {
    private final MelveRexPlugin plugin;
    /**
     * The map is what callers read and change; the file only catches up when savePlayerData runs.
     */
    private final Map<UUID, PlayerData> playerDataCache;
    private final File dataFile;
    /**
     * Not final because loadPlayerData assigns it; it stays unset if the data file cannot be
     * created.
     */
    private FileConfiguration dataConfig;
    
    public PlayerDataManager(MelveRexPlugin plugin) {
        this.plugin = plugin;
        this.playerDataCache = new ConcurrentHashMap<>();
        
        // Create data directory if it doesn't exist
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        
        this.dataFile = new File(plugin.getDataFolder(), "playerdata.yml");
        loadPlayerData();
        
        // Start auto-save task
        startAutoSaveTask();
    }
    
    /**
     * Missing fields fall back to enabled, "Unknown" and the current time, so a partly written
     * entry still loads.
     */
    private void loadPlayerData() {
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create player data file: " + e.getMessage());
                // Leaves the cache empty and skips loading entirely.
                return;
            }
        }
        
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        
        // Load existing player data
        if (dataConfig.contains("players")) {
            // getKeys(false) returns only the direct children of "players", one key per player
            // UUID string.
            for (String uuidString : dataConfig.getConfigurationSection("players").getKeys(false)) {
                try {
                    UUID playerId = UUID.fromString(uuidString);
                    boolean enabled = dataConfig.getBoolean("players." + uuidString + ".tree-cutting-enabled", true);
                    String lastKnownName = dataConfig.getString("players." + uuidString + ".last-known-name", "Unknown");
                    long lastSeen = dataConfig.getLong("players." + uuidString + ".last-seen", System.currentTimeMillis());
                    
                    PlayerData data = new PlayerData(playerId, enabled, lastKnownName, lastSeen);
                    playerDataCache.put(playerId, data);
                    
                    plugin.debugLog("Loaded player data for " + lastKnownName + " (" + playerId + ") - Enabled: " + enabled);
                } catch (IllegalArgumentException e) {
                    // A malformed key is logged and skipped; the remaining entries keep loading.
                    plugin.getLogger().warning("Invalid UUID in player data: " + uuidString);
                }
            }
        }
        
        plugin.getLogger().info("Loaded " + playerDataCache.size() + " player data entries");
    }
    
    /**
     * Clearing the section first means a UUID no longer in the cache, such as one removed by
     * cleanupOldData, also disappears from the file. An IOException is logged and not rethrown, so
     * callers cannot tell that a save failed.
     */
    public void savePlayerData() {
        try {
            // Clear existing data
            dataConfig.set("players", null);
            
            // Save all player data
            for (Map.Entry<UUID, PlayerData> entry : playerDataCache.entrySet()) {
                UUID playerId = entry.getKey();
                PlayerData data = entry.getValue();
                // For example, "players.<uuid>.last-seen" holds the timestamp in epoch
                // milliseconds.
                String path = "players." + playerId.toString();
                
                dataConfig.set(path + ".tree-cutting-enabled", data.isTreeCuttingEnabled());
                dataConfig.set(path + ".last-known-name", data.getLastKnownName());
                dataConfig.set(path + ".last-seen", data.getLastSeen());
            }
            
            dataConfig.save(dataFile);
            plugin.debugLog("Saved " + playerDataCache.size() + " player data entries");
            
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player data: " + e.getMessage());
        }
    }

    public void saveAllPlayerData() {
        savePlayerData();
    }
    
    private void startAutoSaveTask() {
        // Save player data every 5 minutes (6000 ticks)
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, 
            this::savePlayerData, 6000L, 6000L);
    }
    
    public PlayerData getPlayerData(UUID playerId) {
        // computeIfAbsent inserts the default at most once per UUID, so concurrent first lookups
        // share one PlayerData.
        return playerDataCache.computeIfAbsent(playerId, id -> {
            PlayerData data = new PlayerData(id, true, "Unknown", System.currentTimeMillis());
            plugin.debugLog("Created new player data for " + id);
            return data;
        });
    }
    
    public PlayerData getPlayerData(Player player) {
        PlayerData data = getPlayerData(player.getUniqueId());
        
        // Update last known name and last seen time
        if (!data.getLastKnownName().equals(player.getName())) {
            data.setLastKnownName(player.getName());
            data.setLastSeen(System.currentTimeMillis());
            plugin.debugLog("Updated player info for " + player.getName());
        }
        
        return data;
    }
    
    public boolean isTreeCuttingEnabled(UUID playerId) {
        return getPlayerData(playerId).isTreeCuttingEnabled();
    }
    
    /**
     * Going through the Player overload also records the player's current name.
     */
    public boolean isTreeCuttingEnabled(Player player) {
        return getPlayerData(player).isTreeCuttingEnabled();
    }
    
    public void setTreeCuttingEnabled(UUID playerId, boolean enabled) {
        PlayerData data = getPlayerData(playerId);
        data.setTreeCuttingEnabled(enabled);
        // A change of setting counts as activity, which keeps the entry from aging out in
        // cleanupOldData.
        data.setLastSeen(System.currentTimeMillis());
        
        plugin.debugLog("Set tree cutting for " + playerId + " to " + enabled);
        
        // Send debug message if debug mode is enabled
        if (plugin.isDebugMode()) {
            // The name may still be "Unknown" when the entry was only ever reached by UUID.
            String debugMsg = plugin.getConfig().getString("messages.debug-player-toggle", 
                "&7[MelveRex Debug] Player %player% toggled tree cutting: %state%")
                .replace("%player%", data.getLastKnownName())
                .replace("%state%", enabled ? "ON" : "OFF");
            
            // Send to all admins
            plugin.getServer().getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("melverex.admin"))
                .forEach(admin -> admin.sendMessage(plugin.colorize(debugMsg)));
        }
    }
    
    public void setTreeCuttingEnabled(Player player, boolean enabled) {
        setTreeCuttingEnabled(player.getUniqueId(), enabled);
        // The name is written after the delegate returns, so on a first toggle the debug message
        // shows the previous name or "Unknown".
        getPlayerData(player.getUniqueId()).setLastKnownName(player.getName());
    }
    
    public void toggleTreeCutting(UUID playerId) {
        PlayerData data = getPlayerData(playerId);
        // Inverts the stored value; a UUID never seen before defaults to enabled, so its first
        // toggle turns cutting off.
        setTreeCuttingEnabled(playerId, !data.isTreeCuttingEnabled());
    }
    
    public void toggleTreeCutting(Player player) {
        // Uses the UUID path, so unlike setTreeCuttingEnabled(Player) this does not update the
        // stored name.
        toggleTreeCutting(player.getUniqueId());
    }
    
    public Map<UUID, PlayerData> getAllPlayerData() {
        // Copies the map but not the PlayerData objects, so changing a returned value changes the
        // cached one.
        return new ConcurrentHashMap<>(playerDataCache);
    }
    
    public void cleanupOldData(long maxAgeMillis) {
        long currentTime = System.currentTimeMillis();
        int sizeBefore = playerDataCache.size();
        
        playerDataCache.entrySet().removeIf(entry -> {
            PlayerData data = entry.getValue();
            // Age must strictly exceed maxAgeMillis; with a 30-day limit, an entry last seen 31
            // days ago is removed and one seen exactly 30 days ago stays.
            boolean isOld = (currentTime - data.getLastSeen()) > maxAgeMillis;
            if (isOld) {
                plugin.debugLog("Removed old player data for " + data.getLastKnownName());
            }
            return isOld;
        });
        
        int removed = sizeBefore - playerDataCache.size();
        if (removed > 0) {
            plugin.getLogger().info("Cleaned up " + removed + " old player data entries");
            // Saving rewrites the file without the removed UUIDs.
            savePlayerData();
        }
    }
    
    /**
     * Plain mutable holder whose fields are shared by the cache, the save task and callers.
     */
    public static class PlayerData {
        private final UUID playerId;
        private boolean treeCuttingEnabled;
        private String lastKnownName;
        private long lastSeen;
        
        public PlayerData(UUID playerId, boolean treeCuttingEnabled, String lastKnownName, long lastSeen) {
            this.playerId = playerId;
            this.treeCuttingEnabled = treeCuttingEnabled;
            this.lastKnownName = lastKnownName;
            this.lastSeen = lastSeen;
        }
        
        public UUID getPlayerId() {
            return playerId;
        }
        
        public boolean isTreeCuttingEnabled() {
            return treeCuttingEnabled;
        }
        
        public void setTreeCuttingEnabled(boolean enabled) {
            this.treeCuttingEnabled = enabled;
        }
        
        public String getLastKnownName() {
            return lastKnownName;
        }
        
        public void setLastKnownName(String name) {
            this.lastKnownName = name;
        }
        
        public long getLastSeen() {
            return lastSeen;
        }
        
        public void setLastSeen(long timestamp) {
            this.lastSeen = timestamp;
        }
    }
}
