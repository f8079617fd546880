// Stand-in for the Bukkit API and a server's online player, written for this project.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final World world;
    private final boolean op;
    private final Set<String> deniedPermissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean sneaking;
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(Server server, String name, World world, boolean op) {
        this.server = server;
        this.name = name;
        this.world = world;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    /** As an offline-mode server does it, so the same name keeps its UUID across restarts. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    /**
     * An op holds every permission not denied here, even one declared default false, which Bukkit
     * withholds from ops.
     */
    @Override
    public boolean hasPermission(String permission) {
        return !deniedPermissions.contains(permission) && (op || server.isDefaultPermission(permission));
    }

    public void denyPermission(String permission) {
        deniedPermissions.add(permission);
    }

    public World getWorld() {
        return world;
    }

    /**
     * Fixed at 0, 100, 0; the player never moves in this stub.
     */
    public Location getLocation() {
        return new Location(world, 0, 100, 0);
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            server.print("[" + name + " " + position + "] " + BaseComponent.toPlainText(components));
        }
    }
}
