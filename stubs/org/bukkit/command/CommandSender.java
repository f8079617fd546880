// Stand-in for the Bukkit API, written for this project: only the members MelveRex calls.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
