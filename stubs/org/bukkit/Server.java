// Stand-in for the Bukkit API and a Minecraft server, written for this project: it loads the
// plug-in from its plugin.yml, enables it, and keeps the worlds, players and commands.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final Consumer<String> out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private JavaPlugin plugin;

    /** The server runs in the given folder and prints its console lines to out. */
    public Server(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
    }

    /** Loads the plug-in that plugin.yml on the class path names, on the main thread, and enables it. */
    public void start() {
        Bukkit.setServer(this);
        scheduler.callSync(() -> {
            try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
                PluginDescriptionFile description = new PluginDescriptionFile(in);
                plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
                plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
                description.getCommands().forEach((name, values) -> {
                    PluginCommand command = new PluginCommand((String) values.get("usage"));
                    commands.put(name, command);
                    for (Object alias : (List<?>) values.getOrDefault("aliases", List.of())) {
                        commands.put(String.valueOf(alias), command);
                    }
                });
                description.getPermissions().forEach((name, values) -> {
                    // Only a default of true grants the permission here, while Bukkit also reads
                    // op and not op and grants by operator status.
                    if (Boolean.TRUE.equals(values.get("default"))) {
                        defaultPermissions.add(name);
                    }
                });
            } catch (Exception e) {
                throw new IllegalStateException("Could not load plugin.yml's plug-in", e);
            }
            plugin.onEnable();
        });
    }

    /** Disables the plug-in and stops the scheduler. */
    public void stop() {
        scheduler.callSync(plugin::onDisable);
        scheduler.shutdown();
    }

    public synchronized void print(String line) {
        out.accept(line.replaceAll("\u00a7[0-9a-fk-or]", ""));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayer(String name) {
        // Needs the exact name regardless of case, while Bukkit's getPlayer also accepts a unique
        // starting part of an online name.
        return players.get(name.toLowerCase());
    }

    public World getWorld(String name) {
        // Creates any world it is asked for, unlike Bukkit, which returns null for a world that
        // isn't loaded.
        return worlds.computeIfAbsent(name, worldName -> new World(this, worldName));
    }

    public Player join(String name, String world, boolean op) {
        Player player = new Player(this, name, getWorld(world), op);
        players.put(name.toLowerCase(), player);
        print(name + " joined " + world + (op ? " as an op" : ""));
        return player;
    }

    public boolean isDefaultPermission(String permission) {
        return defaultPermissions.contains(permission);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
