// Stand-in for a Minecraft server's console, written for this project: starts the server with
// the plug-in and runs each line of standard input on the main thread.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

public class Console {
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(new File("."), System.out::println);
        server.start();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            console.execute(line);
        }
        server.stop();
    }

    /** Runs one line on the main thread, then lets the tasks it started finish. */
    public void execute(String line) {
        if (line.isBlank()) {
            return;
        }
        server.getScheduler().callSync(() -> {
            try {
                run(line.strip(), line.stripLeading().split(" +", 3));
            } catch (RuntimeException e) {
                server.print("Cannot run '" + line + "': " + e);
            }
            server.getScheduler().settle();
        });
    }

    private void run(String line, String[] head) {
        String[] words = line.split(" +");
        switch (words[0]) {
            case "join" -> server.join(words[1], words[2], words.length > 3 && words[3].equals("op"));
            case "sneak" -> player(words[1]).setSneaking(words[2].equals("on"));
            case "gamemode" -> player(words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase()));
            case "deny" -> player(words[1]).denyPermission(words[2]);
            case "hold" -> {
                ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase()));
                for (int i = 3; i + 1 < words.length; i += 2) {
                    item.addUnsafeEnchantment(Enchantment.valueOf(words[i].toUpperCase()), Integer.parseInt(words[i + 1]));
                }
                player(words[1]).getInventory().setItemInMainHand(item);
            }
            case "fill" -> {
                World world = server.getWorld(words[1]);
                int[] at = numbers(words, 2, 6);
                for (int x = Math.min(at[0], at[3]); x <= Math.max(at[0], at[3]); x++) {
                    for (int y = Math.min(at[1], at[4]); y <= Math.max(at[1], at[4]); y++) {
                        for (int z = Math.min(at[2], at[5]); z <= Math.max(at[2], at[5]); z++) {
                            world.setType(x, y, z, Material.valueOf(words[8].toUpperCase()));
                        }
                    }
                }
            }
            case "block" -> {
                int[] at = numbers(words, 2, 3);
                Block block = server.getWorld(words[1]).getBlockAt(at[0], at[1], at[2]);
                server.print(block.getLocation() + ": " + block.getType());
            }
            case "hand" -> {
                ItemStack item = player(words[1]).getInventory().getItemInMainHand();
                server.print(words[1] + " holds " + item.getType() + ", damage " + item.getDurability()
                        + " of " + item.getType().getMaxDurability());
            }
            case "break" -> breakBlock(player(words[1]), numbers(words, 2, 3));
            case "as" -> server.dispatch(player(words[1]), head[2]);
            case "tab" -> {
                CommandSender sender = words[1].equals("console") ? server.getConsoleSender() : player(words[1]);
                server.print("tab: " + server.tabComplete(sender, head[2]));
            }
            case "ticks" -> server.getScheduler().advance(Long.parseLong(words[1]));
            default -> server.dispatch(server.getConsoleSender(), line);
        }
    }

    /** As a server does: the listeners see the break first, then, unless cancelled, the block drops. */
    private void breakBlock(Player player, int[] at) {
        Block block = player.getWorld().getBlockAt(at[0], at[1], at[2]);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        // Unlike a server, game mode is not checked, so creative players get drops too, and the
        // held tool takes no damage.
        if (!event.isCancelled() && block.getType() != Material.AIR) {
            Collection<ItemStack> drops = block.getDrops(player.getInventory().getItemInMainHand());
            block.setType(Material.AIR);
            drops.forEach(drop -> block.getWorld().dropItemNaturally(block.getLocation(), drop));
        }
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name);
        }
        return player;
    }

    private static int[] numbers(String[] words, int from, int count) {
        int[] numbers = new int[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = Integer.parseInt(words[from + i]);
        }
        return numbers;
    }
}
