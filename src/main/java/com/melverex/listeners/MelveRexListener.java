package com.melverex.listeners;

import com.melverex.MelveRexPlugin;
import com.melverex.utils.TreeDetector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Breaks a whole tree when a sneaking player with the feature on breaks an allowed log.
 */
public class MelveRexListener implements Listener {
    
    private final MelveRexPlugin plugin;
    /**
     * Holds the UUIDs of players whose cut is in progress. An entry is added just before
     * processing starts and removed in a finally block or the async error handler.
     */
    private final Set<UUID> processingPlayers;
    
    public MelveRexListener(MelveRexPlugin plugin) {
        this.plugin = plugin;
        this.processingPlayers = ConcurrentHashMap.newKeySet();
    }
    
    /**
     * HIGH runs after LOW and NORMAL listeners, so a cancellation made by one of them is seen by
     * the isCancelled check below.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        // Skip if event is already cancelled
        if (event.isCancelled()) {
            return;
        }
        
        Player player = event.getPlayer();
        Block block = event.getBlock();
        
        // Quick checks before expensive operations
        if (!shouldProcessTreeCutting(player, block)) {
            return;
        }
        
        // Prevent recursive processing
        if (processingPlayers.contains(player.getUniqueId())) {
            return;
        }
        
        plugin.debugLog("Processing tree cutting for " + player.getName() + " at " + locationToString(block.getLocation()));
        
        // Detect tree structure
        TreeDetector.TreeStructure tree = plugin.getTreeDetector().detectTree(block);
        
        if (tree == null) {
            plugin.debugLog("No tree detected for " + player.getName());
            return;
        }
        
        // Check minimum tree size
        if (tree.getLogCount() < plugin.getMinLogsForTree()) {
            plugin.debugLog("Tree too small for cutting: " + tree.getLogCount() + " logs");
            return;
        }
        
        plugin.debugLog("Detected tree with " + tree.getLogCount() + " logs for " + player.getName());
        
        if (plugin.isDebugMode()) {
            String debugMsg = plugin.getConfig().getString("messages.debug-tree-detected", "&7[MelveRex Debug] Tree detected with %logs% logs")
                .replace("%logs%", String.valueOf(tree.getLogCount()));
            plugin.getServer().getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("melverex.admin"))
                .forEach(admin -> admin.sendMessage(plugin.colorize(debugMsg)));
        }
        
        // Process tree cutting
        if (plugin.isAsyncProcessingEnabled() && tree.getLogCount() > 32) {
            // Process large trees asynchronously
            processingPlayers.add(player.getUniqueId());
            processTreeAsync(player, tree, block);
        } else {
            // Process small trees synchronously
            processingPlayers.add(player.getUniqueId());
            processTreeSync(player, tree, block);
        }
    }
    
    /**
     * Check if tree cutting should be processed
     */
    private boolean shouldProcessTreeCutting(Player player, Block block) {
        // Check if plugin is enabled
        if (!plugin.isPluginEnabled()) {
            return false;
        }
        
        // Check permission
        if (!player.hasPermission("melverex.use")) {
            return false;
        }
        
        // Check if sneaking (shift/crouch)
        if (!player.isSneaking()) {
            plugin.debugLog(player.getName() + " is not crouching, skipping tree cutting");
            return false;
        }
        
        // Check if block is a log (initial check before expensive tree detection)
        if (!plugin.getTreeDetector().isAllowedLog(block.getType())) {
            return false;
        }
        
        // Check if world is enabled
        if (!plugin.getTreeDetector().isWorldEnabled(block.getWorld().getName())) {
            plugin.debugLog("Tree cutting disabled in world: " + block.getWorld().getName());
            return false;
        }
        
        // Check if player has tree cutting enabled
        if (!plugin.getPlayerDataManager().isTreeCuttingEnabled(player)) {
            plugin.debugLog(player.getName() + " has tree cutting disabled");
            return false;
        }
        
        // Check cooldown
        if (plugin.isPlayerOnCooldown(player.getUniqueId())) {
            plugin.debugLog(player.getName() + " is on cooldown");
            return false;
        }
        
        // Check if player is in spectator mode
        if (player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Process tree cutting synchronously (for smaller trees)
     */
    private void processTreeSync(Player player, TreeDetector.TreeStructure tree, Block originalBlock) {
        try {
            Set<Location> logLocations = tree.getLogLocations();
            ItemStack tool = player.getInventory().getItemInMainHand();
            Map<Material, Integer> totalDrops = new HashMap<>();
            
            // Check for fortune or silk touch enchantments
            boolean hasFortuneOrSilkTouch = hasFortune(tool) || hasSilkTouch(tool);
            
            // Process all log blocks
            for (Location logLoc : logLocations) {
                Block logBlock = logLoc.getBlock();
                
                // Rechecked because a detected location may no longer hold an allowed log.
                if (!plugin.getTreeDetector().isAllowedLog(logBlock.getType())) {
                    continue;
                }
                
                // Calculate drops
                Collection<ItemStack> drops = logBlock.getDrops(tool);
                for (ItemStack drop : drops) {
                    totalDrops.merge(drop.getType(), drop.getAmount(), Integer::sum);
                }
                
                // Damage tool for the original block only
                if (logBlock.equals(originalBlock) && isToolDamageable(tool)) {
                    damageTool(player, tool, 1);
                }
                
                // Remove the block
                logBlock.setType(Material.AIR);
            }
            
            // Drop items at player location or original block
            Location dropLocation = plugin.shouldDropAtPlayer() ? 
                player.getLocation() : originalBlock.getLocation();
            
            dropItems(dropLocation, totalDrops);
            
            // Set cooldown
            plugin.setPlayerCooldown(player.getUniqueId());
            
            // Send success message
            String chatMessage = plugin.getMessage("tree-cut-success", "%logs%", String.valueOf(logLocations.size()));
            player.sendMessage(chatMessage);
            
            // Send action bar message
            String actionBarMessage = plugin.getMessage("tree-cut-actionbar", "%logs%", String.valueOf(logLocations.size()));
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(actionBarMessage));
            
            plugin.debugLog("Successfully cut tree for " + player.getName() + " - " + logLocations.size() + " logs");
            
        } finally {
            processingPlayers.remove(player.getUniqueId());
        }
    }
    
    /**
     * Process tree cutting asynchronously (for larger trees)
     */
    private void processTreeAsync(Player player, TreeDetector.TreeStructure tree, Block originalBlock) {
        // Hand the cut on from an async thread; world blocks are read and changed on the main thread only
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Set<Location> logLocations = tree.getLogLocations();
                    ItemStack tool = player.getInventory().getItemInMainHand();
                    Map<Material, Integer> totalDrops = new HashMap<>();
                    
                    // Schedule drop calculation and block removal on main thread
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            try {
                                // Calculate drops and remove blocks on main thread
                                for (Location logLoc : logLocations) {
                                    Block logBlock = logLoc.getBlock();
                                    if (plugin.getTreeDetector().isAllowedLog(logBlock.getType())) {
                                        Collection<ItemStack> drops = logBlock.getDrops(tool);
                                        for (ItemStack drop : drops) {
                                            totalDrops.merge(drop.getType(), drop.getAmount(), Integer::sum);
                                        }
                                        logBlock.setType(Material.AIR);
                                    }
                                }
                                
                                // Damage tool
                                if (isToolDamageable(tool)) {
                                    damageTool(player, tool, 1);
                                }
                                
                                // Drop items
                                Location dropLocation = plugin.shouldDropAtPlayer() ? 
                                    player.getLocation() : originalBlock.getLocation();
                                dropItems(dropLocation, totalDrops);
                                
                                // Set cooldown
                                plugin.setPlayerCooldown(player.getUniqueId());
                                
                                // Send messages
                                String chatMessage = plugin.getMessage("tree-cut-success", "%logs%", String.valueOf(logLocations.size()));
                                player.sendMessage(chatMessage);
                                
                                String actionBarMessage = plugin.getMessage("tree-cut-actionbar", "%logs%", String.valueOf(logLocations.size()));
                                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(actionBarMessage));
                                
                                plugin.debugLog("Successfully cut tree (async) for " + player.getName() + " - " + logLocations.size() + " logs");
                                
                            } finally {
                                processingPlayers.remove(player.getUniqueId());
                            }
                        }
                    }.runTask(plugin);
                    
                } catch (Exception e) {
                    plugin.getLogger().warning("Error in async tree processing: " + e.getMessage());
                    processingPlayers.remove(player.getUniqueId());
                }
            }
        }.runTaskAsynchronously(plugin);
    }
    
    /**
     * Drop items at the specified location
     */
    private void dropItems(Location location, Map<Material, Integer> items) {
        // Splits each total into stacks no larger than the material's limit. For example, 150 logs
        // with a limit of 64 drop as 64, 64 and 22. A total of 0 drops nothing.
        for (Map.Entry<Material, Integer> entry : items.entrySet()) {
            Material material = entry.getKey();
            int amount = entry.getValue();
            
            // Create stacks of max size
            while (amount > 0) {
                int stackSize = Math.min(amount, material.getMaxStackSize());
                ItemStack stack = new ItemStack(material, stackSize);
                
                // Drop the item
                location.getWorld().dropItemNaturally(location, stack);
                
                amount -= stackSize;
            }
        }
    }
    
    /**
     * Check if tool has fortune enchantment
     */
    private boolean hasFortune(ItemStack tool) {
        return tool != null && tool.containsEnchantment(Enchantment.FORTUNE);
    }
    
    /**
     * Check if tool has silk touch enchantment
     */
    private boolean hasSilkTouch(ItemStack tool) {
        return tool != null && tool.containsEnchantment(Enchantment.SILK_TOUCH);
    }
    
    /**
     * Check if tool can be damaged
     */
    private boolean isToolDamageable(ItemStack tool) {
        // An empty hand or an item with no durability (max 0, such as a block) is never damaged.
        if (tool == null || tool.getType() == Material.AIR) {
            return false;
        }
        
        // Items without durability can't be damaged
        if (tool.getType().getMaxDurability() <= 0) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Damage the tool and break it if necessary
     */
    private void damageTool(Player player, ItemStack tool, int damage) {
        if (!isToolDamageable(tool)) {
            return;
        }
        
        // Check for unbreaking enchantment
        int unbreakingLevel = tool.getEnchantmentLevel(Enchantment.UNBREAKING);
        if (unbreakingLevel > 0) {
            // Chance to not damage based on unbreaking level
            Random random = new Random();
            if (random.nextInt(unbreakingLevel + 1) > 0) {
                return; // Tool not damaged due to unbreaking
            }
        }
        
        // Apply damage
        if (tool.getDurability() + damage >= tool.getType().getMaxDurability()) {
            // Tool breaks: emptying its own stack removes it from whichever slot holds it now
            tool.setAmount(0);
            player.sendMessage(plugin.colorize("&6Your tool broke while tree cutting!"));
        } else {
            // Just damage it
            tool.setDurability((short) (tool.getDurability() + damage));
        }
    }
    
    /**
     * Convert location to string for debugging
     */
    private String locationToString(Location loc) {
        // Used only in debug output, for example "world:(10,64,-3)".
        return String.format("%s:(%d,%d,%d)", 
            loc.getWorld().getName(), 
            loc.getBlockX(), 
            loc.getBlockY(), 
            loc.getBlockZ());
    }
}
