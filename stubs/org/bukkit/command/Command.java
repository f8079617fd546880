// Stand-in for the Bukkit API, written for this project: only the members MelveRex calls.
package org.bukkit.command;

public class Command {
}
