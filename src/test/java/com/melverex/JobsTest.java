/*
 * Runs each plugin feature end to end through console lines. Each test writes config.yml and
 * starts a server through the base class. It then runs commands such as join, fill, break and
 * tcadmin, and checks the printed lines, block types or plugin state. run clears the shared output
 * list before each batch, so a check sees only that batch's lines. Checks that read output
 * directly see everything printed since the last start or explicit clear.
 */
package com.melverex;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One short test for each job in JOBS.md, in its order. */
class JobsTest extends ServerTestBase {

    /**
     * Boots on an empty folder, so the plugin must write its own config.yml. The tc toggle before
     * stopping gives the disable step player data to save, and the file check then finds it by
     * last-known name.
     */
    @Test
    void enableAndDisable() throws Exception {
        boot();
        has(output, "INFO [MelveRex] MelveRex plugin has been enabled!");
        assertTrue(dataFile("config.yml").exists());
        assertNotNull(MelveRexPlugin.getInstance());
        assertFalse(run("tc").get(0).startsWith("Unknown"));
        assertFalse(run("melverex").get(0).startsWith("Unknown"));
        has(run("tcadmin help"), "=== MelveRex Admin Commands ===");
        run("join Steve world", "as Steve tc off");
        server.stop();
        has(output, "INFO [MelveRex] MelveRex plugin has been disabled!");
        assertTrue(Files.readString(dataFile("playerdata.yml").toPath()).contains("last-known-name: Steve"));
        // getInstance is cleared on disable, which is why the AfterEach hook skips a second stop
        // for this test.
        assertNull(MelveRexPlugin.getInstance());
    }

    /**
     * With no argument the command flips the current state. The default is enabled, so the first
     * call disables and the second call, through the other alias, enables again.
     */
    @Test
    void toggle() throws Exception {
        start();
        run("join Steve world");
        has(run("as Steve tc"), "[Steve] [MelveRex] Tree cutting disabled.");
        has(run("as Steve melverex"), "[Steve] [MelveRex] Tree cutting enabled.");
    }

    /**
     * Arguments are read without regard to case, and false and true act as off and on. Asking for
     * the state already held gives the already message instead of a change.
     */
    @Test
    void onAndOff() throws Exception {
        start();
        run("join Steve world");
        has(run("as Steve melverex off"), "[Steve] [MelveRex] Tree cutting disabled.");
        has(run("as Steve melverex false"), "[Steve] [MelveRex] Tree cutting already disabled.");
        has(run("as Steve melverex ENABLE"), "[Steve] [MelveRex] Tree cutting enabled.");
        has(run("as Steve melverex true"), "[Steve] [MelveRex] Tree cutting already enabled.");
    }

    @Test
    void status() throws Exception {
        start();
        run("join Steve world");
        // Five lines in this exact order; as the disabled case below shows, the last line depends
        // on the player's state.
        assertEquals(List.of("[Steve] === MelveRex Status ===", "[Steve] Your tree cutting: Enabled",
                "[Steve] This world: Enabled", "[Steve] Plugin: Enabled",
                "[Steve] Tree cutting is active: sneak and break a log to fell the tree."), run("as Steve melverex status"));
        run("as Steve tc off");
        has(run("as Steve tc info"), "[Steve] Your tree cutting: Disabled", "[Steve] Tree cutting is not active for you.");
    }

    @Test
    void help() throws Exception {
        start();
        run("join Steve world");
        List<String> lines = run("as Steve melverex help");
        // The help text is 13 lines, and none of its keys may be missing, since a missing key
        // prints a Message not found line.
        assertEquals(13, lines.size());
        has(lines, "[Steve] === MelveRex Help ===", "[Steve] 3. Break a log of the tree", "[Steve] /tc works the same as /melverex.");
        assertFalse(lines.toString().contains("Message not found"));
    }

    /**
     * The plugin is off, nether is on the disabled list and Bob is denied melverex.use. The
     * console is refused first, and Bob's permission refusal appears even while the plugin is off.
     * Only players with permission get the server-wide refusal.
     */
    @Test
    void refusalsOfMelverex() throws Exception {
        start("settings.enabled", false, "worlds.disabled-worlds", List.of("nether"));
        run("join Steve world", "join Nora nether", "join Bob world", "deny Bob melverex.use");
        has(run("melverex on"), "[MelveRex] This command can only be used by players!");
        has(run("as Bob melverex"), "[Bob] [MelveRex] You don't have permission to use this command!");
        has(run("as Steve melverex off"), "[Steve] [MelveRex] Tree cutting is disabled on this server.");
        configure("settings.enabled", true);
        run("tcadmin reload");
        has(run("as Nora tc status"), "[Nora] [MelveRex] Tree cutting is disabled in this world.");
        // A word that is not an action, or any extra word after one, prints the usage lines.
        has(run("as Steve melverex sideways"), "[Steve] [MelveRex] Invalid usage!", "[Steve] /melverex [on|off|status|help]");
        has(run("as Steve melverex off now"), "[Steve] [MelveRex] Invalid usage!");
        // The refused off earlier left the player's state untouched.
        has(run("as Steve melverex status"), "[Steve] Your tree cutting: Enabled");
    }

    /**
     * Completion filters by prefix without regard to case, lists all seven actions for an empty
     * word and offers nothing for a second argument.
     */
    @Test
    void melverexTabCompletion() throws Exception {
        start();
        run("join Steve world");
        has(run("tab Steve melverex O"), "tab: [on, off]");
        has(run("tab Steve tc "), "tab: [on, off, enable, disable, status, info, help]");
        has(run("tab Steve melverex on "), "tab: []");
    }

    /**
     * The column 0,64..68 holds 5 logs and 1,68,1 touches it only diagonally, so 6 logs means
     * diagonal neighbours count. The leaves above are left standing, and all logs drop as one
     * stack at the broken block.
     */
    @Test
    void fellATree() throws Exception {
        start();
        lumberjack("Steve");
        run("fill world 0 64 0 0 68 0 oak_log", "fill world 1 68 1 1 68 1 oak_log", "fill world 0 69 0 0 69 0 oak_leaves");
        assertEquals(List.of("drop 6 OAK_LOG at world 0 66 0", "[Steve] [MelveRex] You cut down a tree of 6 logs!",
                "[Steve ACTION_BAR] Tree felled: 6 logs"), run("break Steve 0 66 0"));
        assertEquals("AIR", block(1, 68, 1));
        assertEquals("AIR", block(0, 64, 0));
        assertEquals("OAK_LEAVES", block(0, 69, 0));
        // The whole tree costs the axe one point of damage, not one point per log.
        has(run("hand Steve"), "Steve holds IRON_AXE, damage 1 of 250");
        assertTrue(MelveRexPlugin.getInstance().isPlayerOnCooldown(server.getPlayer("Steve").getUniqueId()));
    }

    /**
     * Each gate falls back to a plain one-log break. Nether is disabled, and the 2-log tree at
     * 5,64,5 is under min-logs 3. Not sneaking, spectator mode and tc off each take one log from
     * the 10-log column at x=0, leaving 0,67..73.
     */
    @Test
    void fellingGates() throws Exception {
        start("settings.min-logs-for-tree", 3, "performance.cut-delay", 20, "worlds.disabled-worlds", List.of("nether"));
        lumberjack("Steve");
        run("join Nora nether", "hold Nora iron_axe", "sneak Nora on", "fill nether 0 64 0 0 67 0 oak_log");
        run("fill world 0 64 0 0 73 0 oak_log", "fill world 5 64 5 5 65 5 oak_log", "fill world 9 64 9 9 67 9 oak_log");
        assertEquals(List.of("drop 1 OAK_LOG at nether 0 64 0"), run("break Nora 0 64 0"));
        assertEquals(List.of("drop 1 OAK_LOG at world 5 64 5"), run("break Steve 5 64 5"));
        run("sneak Steve off", "break Steve 0 64 0", "sneak Steve on");
        run("gamemode Steve spectator", "break Steve 0 65 0", "gamemode Steve survival");
        run("as Steve tc off", "break Steve 0 66 0", "as Steve tc on");
        assertEquals("OAK_LOG", block(5, 65, 5));
        assertEquals("OAK_LOG", block(0, 67, 0));
        // The 4-log tree at 9,64,9 is felled and starts the cooldown, so the next break drops only
        // one log.
        has(run("break Steve 9 64 9"), "[Steve] [MelveRex] You cut down a tree of 4 logs!");
        assertEquals(List.of("drop 1 OAK_LOG at world 0 67 0"), run("break Steve 0 67 0"), "on cooldown");
        // A cut-delay of 20 ticks is one second, so 1.1 s lets the cooldown lapse and the column's
        // remaining 68..73 falls as 6 logs.
        Thread.sleep(1100);
        has(run("break Steve 0 68 0"), "[Steve] [MelveRex] You cut down a tree of 6 logs!");
    }

    /**
     * Distance and cap limit the tree separately. From 0,64 a distance of 2 reaches only 64..66,
     * which is 3 logs, under the cap of 4. With distance 32 the cap stops the cut at 67..70,
     * leaving 71.
     */
    @Test
    void fellingLimits() throws Exception {
        start("settings.max-logs-per-tree", 4, "settings.max-search-distance", 2, "performance.cut-delay", 0);
        lumberjack("Steve");
        run("fill world 0 64 0 0 73 0 oak_log");
        has(run("break Steve 0 64 0"), "[Steve] [MelveRex] You cut down a tree of 3 logs!");
        assertEquals("OAK_LOG", block(0, 67, 0));
        configure("settings.max-search-distance", 32);
        run("tcadmin reload");
        has(run("break Steve 0 67 0"), "[Steve] [MelveRex] You cut down a tree of 4 logs!");
        assertEquals("OAK_LOG", block(0, 71, 0));
    }

    /**
     * A 5x5x6 block is 150 logs, under the cap of 200. The drops come in stacks, one of them 64,
     * and dropped checks that they total 150. The debug log names the async path.
     */
    @Test
    void largeTreeOffTheMainThread() throws Exception {
        start("performance.async-processing", true, "settings.max-logs-per-tree", 200, "settings.debug", true,
                "performance.cut-delay", 0);
        lumberjack("Steve");
        run("fill world 0 64 0 4 69 4 oak_log");
        List<String> lines = run("break Steve 2 64 2");
        has(lines, "drop 64 OAK_LOG at world 2 64 2", "[Steve] [MelveRex] You cut down a tree of 150 logs!",
                "[Steve ACTION_BAR] Tree felled: 150 logs",
                "INFO [MelveRex] [DEBUG] Successfully cut tree (async) for Steve - 150 logs");
        assertEquals(150, dropped(lines));
        assertEquals("AIR", block(4, 69, 4));
        has(run("hand Steve"), "Steve holds IRON_AXE, damage 1 of 250");

        // Before the cut lands on the main thread, the top layer is gone and the player holds other items.
        run("fill world 0 64 0 4 69 4 oak_log");
        Player steve = server.getPlayer("Steve");
        // Leaves the axe one point from breaking.
        steve.getInventory().getItemInMainHand().setDurability((short) 249);
        output.clear();
        server.getScheduler().callSync(() -> {
            server.getPluginManager().callEvent(new BlockBreakEvent(steve.getWorld().getBlockAt(2, 64, 2), steve));
            new BukkitRunnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200); // the async part finishes meanwhile
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    // x/5 and x%5 walk the 25 columns of the 5x5 top layer; for example x=7 gives
                    // 1,69,2.
                    for (int x = 0; x < 25; x++) {
                        steve.getWorld().setType(x / 5, 69, x % 5, Material.AIR);
                    }
                    steve.getInventory().setItemInMainHand(new ItemStack(Material.STICK, 5));
                }
            }.runTask(MelveRexPlugin.getInstance());
        });
        // Advances one tick so the queued work runs. 150 minus the 25 removed top-layer logs gives
        // the 125 expected, and the swapped-in sticks stay undamaged.
        console.execute("ticks 1");
        has(output, "[Steve] Your tool broke while tree cutting!");
        assertEquals(125, dropped(output));
        has(run("hand Steve"), "Steve holds STICK, damage 0 of 0");
    }

    /**
     * Sums the count word of each drop line; for example drop 64 OAK_LOG at world 2 64 2 adds 64.
     */
    static int dropped(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("drop "))
                .mapToInt(line -> Integer.parseInt(line.split(" ")[1])).sum();
    }

    /**
     * The cache lasts 1 second. After the 3-log tree is felled its 3 positions stay cached, so the
     * refilled 4-log column is cut as the cached 3-log tree and 0,67 survives. Past expiry, 6000
     * ticks of upkeep empty the cache.
     */
    @Test
    void treeCache() throws Exception {
        start("performance.cache-duration", 1, "performance.cut-delay", 0, "settings.debug", true);
        lumberjack("Steve");
        run("fill world 0 64 0 0 66 0 oak_log", "break Steve 0 64 0", "fill world 0 64 0 0 67 0 oak_log");
        assertEquals(3, MelveRexPlugin.getInstance().getTreeDetector().getCacheSize());
        has(run("break Steve 0 66 0"), "[Steve] [MelveRex] You cut down a tree of 3 logs!");
        assertEquals("OAK_LOG", block(0, 67, 0));
        Thread.sleep(1100);
        run("ticks 6000");
        assertEquals(0, MelveRexPlugin.getInstance().getTreeDetector().getCacheSize());
    }

    /**
     * The 6000 ticks let the plugin save on its own, so playerdata.yml holds the disabled flag and
     * last-seen before any stop. The restart then loads that one entry.
     */
    @Test
    void playerDataKept() throws Exception {
        start();
        run("join Steve world", "as Steve tc off", "ticks 6000");
        String saved = Files.readString(dataFile("playerdata.yml").toPath());
        assertTrue(saved.contains("tree-cutting-enabled: false") && saved.contains("last-seen:"), saved);
        restart();
        has(output, "INFO [MelveRex] Loaded 1 player data entries");
        run("join Steve world");
        has(run("as Steve tc status"), "[Steve] Your tree cutting: Disabled");
    }

    /**
     * Reload rereads config.yml from disk, so a value written while the server runs takes effect.
     */
    @Test
    void adminReload() throws Exception {
        start();
        configure("settings.max-logs-per-tree", 7);
        has(run("tcadmin reload"), "[MelveRex] Configuration reloaded successfully!");
        assertEquals(7, MelveRexPlugin.getInstance().getMaxLogsPerTree());
    }

    /**
     * Turning caching off shortens the settings listing from 12 lines to 10.
     */
    @Test
    void adminConfig() throws Exception {
        start();
        List<String> lines = run("tcadmin settings");
        assertEquals(12, lines.size());
        has(lines, "Max Logs Per Tree: 128", "Cut Delay: 5 ticks", "Cache Duration: 30 seconds", "Current Cache Size: 0");
        configure("performance.cache-trees", false);
        run("tcadmin reload");
        assertEquals(10, run("tcadmin config").size());
    }

    /**
     * The player counts come from the two online players, one enabled and one disabled. The
     * enabled worlds appear in config order.
     */
    @Test
    void adminInfo() throws Exception {
        start("worlds.enabled-worlds", List.of("world", "end"));
        run("join Steve world", "join Alex world", "as Steve tc on", "as Alex tc off");
        has(run("tcadmin status"), "Plugin Version: 1.0.0", "Total Players: 2", "Players with Tree Cutting Enabled: 1",
                "Players with Tree Cutting Disabled: 1", "Tree Cache Size: 0", "Enabled Worlds: world, end");
    }

    /**
     * The lookup ignores case, so steve finds Steve, and the target is told of the admin's change.
     * With no action given, the command shows the info listing.
     */
    @Test
    void adminPlayer() throws Exception {
        start();
        run("join Steve world");
        has(run("tcadmin player"), "[MelveRex] Usage: /treecutteradmin player <player> [enable|disable|info]");
        has(run("tcadmin player Bob"), "[MelveRex] Player not found: Bob");
        has(run("tcadmin player steve disable"), "[MelveRex] Disabled tree cutting for Steve",
                "[Steve] [MelveRex] Tree cutting has been disabled by an administrator.");
        has(run("tcadmin player Steve"), "=== Player Info: Steve ===", "Tree Cutting: Disabled", "Current World: world");
        has(run("tcadmin player Steve enable"), "[Steve] [MelveRex] Tree cutting has been enabled by an administrator.");
        has(run("tcadmin player Steve ban"), "[MelveRex] Invalid action. Use: enable, disable, or info");
    }

    /**
     * Felling the 4-log tree caches 4 entries. clear reports and removes them, and with caching
     * off the clear is refused.
     */
    @Test
    void adminCache() throws Exception {
        start();
        lumberjack("Steve");
        run("fill world 0 64 0 0 67 0 oak_log", "break Steve 0 64 0");
        has(run("tcadmin cache"), "Cache Size: 4");
        has(run("tcadmin cache clear"), "[MelveRex] Cleared tree cache (4 entries removed).");
        has(run("tcadmin cache drop"), "[MelveRex] Invalid cache action. Use 'clear'.");
        configure("performance.cache-trees", false);
        run("tcadmin reload");
        has(run("tcadmin cache clear"), "[MelveRex] Tree caching is disabled in configuration.");
    }

    /**
     * The last-seen times are written 31 and 29 days back, at 86400000 ms a day. Cleanup's age
     * limit lies between them, so only the 31-day entry goes.
     */
    @Test
    void adminCleanup() throws Exception {
        dataFile("x").getParentFile().mkdirs();
        long now = System.currentTimeMillis();
        Files.writeString(dataFile("playerdata.yml").toPath(), "players:\n"
                + "  11111111-1111-1111-1111-111111111111: {last-known-name: Old, last-seen: " + (now - 31L * 86400000) + "}\n"
                + "  22222222-2222-2222-2222-222222222222: {last-known-name: New, last-seen: " + (now - 29L * 86400000) + "}\n");
        start();
        has(run("tcadmin cleanup"), "INFO [MelveRex] Cleaned up 1 old player data entries");
        String saved = Files.readString(dataFile("playerdata.yml").toPath());
        assertTrue(saved.contains("New") && !saved.contains("Old"), saved);
    }

    /**
     * Alex joins as an op to receive debug chat, and each debug switch is written to config.yml.
     * After debug is turned off, a toggle prints no debug line in chat or log.
     */
    @Test
    void adminDebug() throws Exception {
        start();
        run("join Alex world op");
        lumberjack("Steve");
        has(run("tcadmin debug"), "Debug Mode: Disabled");
        has(run("tcadmin debug on"), "[MelveRex] Debug mode enabled.");
        assertTrue(Files.readString(dataFile("config.yml").toPath()).contains("debug: true"));
        List<String> lines = run("as Steve tc off", "as Steve tc on", "fill world 0 64 0 0 66 0 oak_log", "break Steve 0 64 0");
        has(lines, "[Alex] [MelveRex Debug] Player Steve toggled tree cutting: OFF", "[Alex] [MelveRex Debug] Tree detected with 3 logs");
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("INFO [MelveRex] [DEBUG] ")));
        run("tcadmin debug off");
        assertTrue(Files.readString(dataFile("config.yml").toPath()).contains("debug: false"));
        assertTrue(run("as Steve tc off").stream().noneMatch(line -> line.contains("DEBUG") || line.contains("Debug")));
    }

    /**
     * tcadmin with no arguments prints the same 9 lines as help. A player without admin permission
     * gets only the permission refusal.
     */
    @Test
    void adminHelpAndRefusals() throws Exception {
        start();
        run("join Steve world");
        List<String> help = run("tcadmin");
        assertEquals(9, help.size());
        assertEquals(help, run("tcadmin help"));
        has(run("tcadmin nonsense"), "[MelveRex] Invalid usage! Use '/treecutteradmin help' for commands.");
        assertEquals(List.of("[Steve] [MelveRex] You don't have permission to use this command!"), run("as Steve tcadmin reload"));
    }

    /**
     * Subcommands complete by prefix in a fixed order, and player names come from those online. A
     * player without admin permission gets no suggestions, even under the full command name.
     */
    @Test
    void adminTabCompletion() throws Exception {
        start();
        run("join Steve world", "join Alex world op");
        has(run("tab console tcadmin c"), "tab: [config, cache, cleanup]");
        has(run("tab Alex tcadmin player st"), "tab: [Steve]");
        has(run("tab console tcadmin cache "), "tab: [clear]");
        has(run("tab console tcadmin debug "), "tab: [on, off, enable, disable]");
        has(run("tab console tcadmin player Steve "), "tab: [enable, disable, info]");
        has(run("tab Steve treecutteradmin "), "tab: []");
    }

    /**
     * Reads the private cooldown map by reflection. A cut-delay of 1 tick ends within the 100 ms
     * sleep, and the 1200 ticks then run the upkeep that removes the stale entry.
     */
    @Test
    void cooldownUpkeep() throws Exception {
        start("performance.cut-delay", 1);
        lumberjack("Steve");
        run("fill world 0 64 0 0 66 0 oak_log", "break Steve 0 64 0");
        Field field = MelveRexPlugin.class.getDeclaredField("playerCooldowns");
        field.setAccessible(true);
        Map<?, ?> cooldowns = (Map<?, ?>) field.get(MelveRexPlugin.getInstance());
        assertEquals(1, cooldowns.size());
        Thread.sleep(100);
        run("ticks 1200");
        assertEquals(0, cooldowns.size());
    }
}
