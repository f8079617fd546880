// Stand-in for the Bukkit API and a Minecraft server's world, written for this project.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final String name;
    // Read by the plug-in's async tasks too.
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) {
            blocks.remove(x + "," + y + "," + z);
        } else {
            blocks.put(x + "," + y + "," + z, type);
        }
    }

    /**
     * Only prints a line; Bukkit spawns a dropped item entity in the world.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("drop " + item.getAmount() + " " + item.getType() + " at " + location);
    }
}
