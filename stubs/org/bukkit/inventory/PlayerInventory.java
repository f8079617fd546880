// Stand-in for the Bukkit API, written for this project: only the members MelveRex calls.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
    private ItemStack itemInMainHand = new ItemStack(Material.AIR);

    /** The held stack itself, so changes to it show in the hand; a stack emptied to 0 leaves the hand empty. */
    public ItemStack getItemInMainHand() {
        return itemInMainHand.getAmount() > 0 ? itemInMainHand : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        itemInMainHand = item;
    }
}
