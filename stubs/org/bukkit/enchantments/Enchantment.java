// Stand-in for the Bukkit API, written for this project: only the members MelveRex calls.
package org.bukkit.enchantments;

public enum Enchantment {
    FORTUNE, SILK_TOUCH, UNBREAKING
}
