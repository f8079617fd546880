// Stand-in for the Bukkit API, written for this project: only the members MelveRex calls.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
