/*
 * Finds the connected group of configured log blocks around a starting block with a breadth-first
 * search over ten neighbour directions. The search is bounded by a maximum log count and a
 * straight-line distance from the start, and groups below a minimum size are rejected. When tree
 * caching is enabled, each detected TreeStructure is stored under every one of its log locations
 * and expires by time. Expired entries are dropped on lookup of the start block or by a periodic
 * asynchronous sweep. Separately, worlds are judged enabled or disabled from two config lists.
 */
package com.melverex.utils;

import com.melverex.MelveRexPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class TreeDetector {
    private final MelveRexPlugin plugin;
    /**
     * Many keys point at one TreeStructure instance, so a lookup from any log of a cached tree
     * finds it.
     */
    private final Map<Location, TreeStructure> treeCache;
    /**
     * Read once in the constructor; later config changes are not picked up by this instance.
     */
    private final Set<Material> allowedLogs;
    
    // Directions for tree detection (including diagonals)
    private static final BlockFace[] DIRECTIONS = {
        BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST,
        BlockFace.UP, BlockFace.DOWN,
        BlockFace.NORTH_EAST, BlockFace.NORTH_WEST, 
        BlockFace.SOUTH_EAST, BlockFace.SOUTH_WEST
    };
    
    public TreeDetector(MelveRexPlugin plugin) {
        this.plugin = plugin;
        this.treeCache = new ConcurrentHashMap<>();
        this.allowedLogs = loadAllowedLogs();
        
        // Start cache cleanup task
        if (plugin.isCacheTreesEnabled()) {
            // The sweep is scheduled only if caching is on at construction.
            startCacheCleanupTask();
        }
    }
    
    private Set<Material> loadAllowedLogs() {
        Set<Material> logs = new HashSet<>();
        List<String> configLogs = plugin.getConfig().getStringList("blocks.allowed-logs");
        
        for (String logName : configLogs) {
            try {
                // Upper-casing lets the config use lower-case names such as "oak_log".
                Material material = Material.valueOf(logName.toUpperCase());
                logs.add(material);
                plugin.debugLog("Added allowed log type: " + material.name());
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid log material in config: " + logName);
            }
        }
        
        // Default logs if none are specified
        if (logs.isEmpty()) {
            // Also used when every configured name was invalid.
            logs.addAll(Arrays.asList(
                Material.OAK_LOG, Material.SPRUCE_LOG, Material.BIRCH_LOG,
                Material.JUNGLE_LOG, Material.ACACIA_LOG, Material.DARK_OAK_LOG,
                Material.MANGROVE_LOG, Material.CHERRY_LOG
            ));
            plugin.debugLog("Using default log types as fallback");
        }
        
        return logs;
    }
    
    public boolean isAllowedLog(Material material) {
        return allowedLogs.contains(material);
    }
    
    public TreeStructure detectTree(Block startBlock) {
        if (!isAllowedLog(startBlock.getType())) {
            // Callers get null for any block that is not an allowed log.
            return null;
        }
        
        Location startLoc = startBlock.getLocation();
        
        // Check cache first
        if (plugin.isCacheTreesEnabled() && treeCache.containsKey(startLoc)) {
            TreeStructure cached = treeCache.get(startLoc);
            // null when the async cleanup removed the entry after the check above
            if (cached != null && !cached.isExpired()) {
                plugin.debugLog("Using cached tree structure for " + locationToString(startLoc));
                return cached;
            } else {
                // Only the start location's key is removed; other locations of the same expired
                // tree stay until the sweep or their own lookup.
                treeCache.remove(startLoc);
            }
        }
        
        // Detect tree structure
        TreeStructure tree = performTreeDetection(startBlock);
        
        // Cache the result
        if (plugin.isCacheTreesEnabled() && tree != null) {
            for (Location logLoc : tree.getLogLocations()) {
                // Caching under each log lets a later start from another log of the same tree
                // reuse this result.
                treeCache.put(logLoc, tree);
            }
            plugin.debugLog("Cached tree structure with " + tree.getLogCount() + " logs");
        }
        
        return tree;
    }
    
    private TreeStructure performTreeDetection(Block startBlock) {
        // Blocks are marked visited when queued, so each block enters the queue at most once.
        Set<Location> visited = new HashSet<>();
        Set<Location> logLocations = new HashSet<>();
        Queue<Block> toCheck = new LinkedList<>();
        
        toCheck.add(startBlock);
        visited.add(startBlock.getLocation());
        
        int maxLogs = plugin.getMaxLogsPerTree();
        int maxDistance = plugin.getMaxSearchDistance();
        Location origin = startBlock.getLocation();
        
        // Stops once maxLogs locations are collected; with a limit of 64 the result never exceeds
        // 64 even if more logs are queued.
        while (!toCheck.isEmpty() && logLocations.size() < maxLogs) {
            Block current = toCheck.poll();
            Location currentLoc = current.getLocation();
            
            // Check distance from origin
            if (origin.distance(currentLoc) > maxDistance) {
                // Blocks beyond maxDistance are neither recorded nor expanded, so the search
                // cannot continue through them.
                continue;
            }
            
            if (isAllowedLog(current.getType())) {
                logLocations.add(currentLoc);
                
                // Check all neighboring blocks
                for (BlockFace face : DIRECTIONS) {
                    Block adjacent = current.getRelative(face);
                    Location adjLoc = adjacent.getLocation();
                    
                    // Only log blocks are queued, so air and leaves never extend the search.
                    if (!visited.contains(adjLoc) && isAllowedLog(adjacent.getType())) {
                        visited.add(adjLoc);
                        toCheck.add(adjacent);
                    }
                }
            }
        }
        
        // Check if detected structure is large enough to be a tree
        if (logLocations.size() < plugin.getMinLogsForTree()) {
            plugin.debugLog("Detected structure too small to be a tree: " + logLocations.size() + " logs");
            return null;
        }
        
        plugin.debugLog("Detected tree with " + logLocations.size() + " logs");
        return new TreeStructure(logLocations, plugin.getCacheDuration());
    }
    
    /**
     * Both lists are reread from config on each call. The disabled list wins: a world in both
     * lists is disabled, and when the enabled list is empty every world not disabled is allowed.
     */
    public boolean isWorldEnabled(String worldName) {
        List<String> enabledWorlds = plugin.getConfig().getStringList("worlds.enabled-worlds");
        List<String> disabledWorlds = plugin.getConfig().getStringList("worlds.disabled-worlds");
        
        // Check disabled worlds first
        if (disabledWorlds.contains(worldName)) {
            return false;
        }
        
        // If enabled worlds list is empty, all worlds are enabled (except disabled ones)
        if (enabledWorlds.isEmpty()) {
            return true;
        }
        
        // Otherwise, only enabled worlds are allowed
        return enabledWorlds.contains(worldName);
    }
    
    private void startCacheCleanupTask() {
        // Clean cache every 5 minutes (6000 ticks)
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            int removed = 0;
            // ConcurrentHashMap iterators allow removal while other threads use the map.
            Iterator<Map.Entry<Location, TreeStructure>> iterator = treeCache.entrySet().iterator();
            
            while (iterator.hasNext()) {
                Map.Entry<Location, TreeStructure> entry = iterator.next();
                if (entry.getValue().isExpired()) {
                    iterator.remove();
                    removed++;
                }
            }
            
            if (removed > 0) {
                plugin.debugLog("Cleaned up " + removed + " expired tree cache entries");
            }
        }, 6000L, 6000L);
    }
    
    private String locationToString(Location loc) {
        // Produces text such as "world:(10,64,-3)" from block coordinates.
        return String.format("%s:(%d,%d,%d)", 
            loc.getWorld().getName(), 
            loc.getBlockX(), 
            loc.getBlockY(), 
            loc.getBlockZ());
    }
    
    public void clearCache() {
        treeCache.clear();
        plugin.debugLog("Tree cache cleared");
    }
    
    public int getCacheSize() {
        return treeCache.size();
    }
    
    public static class TreeStructure {
        private final Set<Location> logLocations;
        private final long createdAt;
        private final long expiryTime;
        
        /**
         * Copies the given set; expiry is creation time plus seconds times 1000, so 300 seconds
         * expires 300000 ms later, and the long literal keeps that multiplication in long
         * arithmetic.
         */
        public TreeStructure(Set<Location> logLocations, int cacheDurationSeconds) {
            this.logLocations = new HashSet<>(logLocations);
            this.createdAt = System.currentTimeMillis();
            this.expiryTime = createdAt + (cacheDurationSeconds * 1000L);
        }
        
        public Set<Location> getLogLocations() {
            // Returns a copy, so callers cannot change the stored locations.
            return new HashSet<>(logLocations);
        }
        
        public int getLogCount() {
            return logLocations.size();
        }
        
        public boolean isExpired() {
            // Expired only once the current time is strictly past expiryTime.
            return System.currentTimeMillis() > expiryTime;
        }
        
        public boolean containsLocation(Location location) {
            return logLocations.contains(location);
        }
    }
}
