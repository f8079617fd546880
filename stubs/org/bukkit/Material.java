// Stand-in for the Bukkit API, written for this project: only the members MelveRex calls.
package org.bukkit;

public enum Material {
    AIR, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG,
    OAK_LEAVES, DIRT, STICK,
    WOODEN_AXE(59), STONE_AXE(131), IRON_AXE(250), GOLDEN_AXE(32), DIAMOND_AXE(1561), NETHERITE_AXE(2031);

    private final short maxDurability;

    Material() {
        this(0);
    }

    Material(int maxDurability) {
        this.maxDurability = (short) maxDurability;
    }

    public int getMaxStackSize() {
        return maxDurability > 0 ? 1 : 64;
    }

    public short getMaxDurability() {
        return maxDurability;
    }
}
