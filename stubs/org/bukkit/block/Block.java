// Stand-in for the Bukkit API, written for this project: only the members MelveRex calls.
package org.bukkit.block;

import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /**
     * Ignores the tool and gives one item of the block's own type, or none for air; Bukkit applies
     * loot rules.
     */
    public Collection<ItemStack> getDrops(ItemStack tool) {
        return getType() == Material.AIR ? List.of() : List.of(new ItemStack(getType()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block other && world == other.world && x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return getLocation().hashCode();
    }
}
