/*
 * Tests the rules that the job tests depend on: world list precedence, allowed-log parsing, drop
 * stacking, tool damage and message placeholders. It also covers error handling for player data
 * and reload. Each test uses the same console-driven server as the job tests.
 */
package com.melverex;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.melverex.utils.TreeDetector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules and error paths that the jobs rest on. */
class RulesTest extends ServerTestBase {

    /**
     * A world on both lists is off, and one missing from a non-empty enabled list is off. Names
     * match with case counted.
     */
    @Test
    void worldListsDisabledFirstThenEnabledOnly() throws Exception {
        start("worlds.enabled-worlds", List.of("world", "nether"), "worlds.disabled-worlds", List.of("nether"));
        TreeDetector detector = MelveRexPlugin.getInstance().getTreeDetector();
        assertTrue(detector.isWorldEnabled("world"));
        assertFalse(detector.isWorldEnabled("nether"));
        assertFalse(detector.isWorldEnabled("end"));
        assertFalse(detector.isWorldEnabled("World"));
    }

    /**
     * An unknown material is warned about and skipped, so only oak counts and the birch column
     * breaks alone. When no name in the list is valid, the defaults apply and birch fells again.
     */
    @Test
    void allowedLogsSkipBadNamesAndFallBackToDefaults() throws Exception {
        start("blocks.allowed-logs", List.of("oak_log", "PLASTIC_LOG"), "performance.cut-delay", 0);
        has(output, "WARNING [MelveRex] Invalid log material in config: PLASTIC_LOG");
        lumberjack("Steve");
        run("fill world 0 64 0 0 66 0 birch_log", "fill world 5 64 5 5 66 5 oak_log");
        assertEquals(List.of("drop 1 BIRCH_LOG at world 0 64 0"), run("break Steve 0 64 0"));
        has(run("break Steve 5 64 5"), "[Steve] [MelveRex] You cut down a tree of 3 logs!");
        configure("blocks.allowed-logs", List.of("PLASTIC_LOG"));
        restart();
        lumberjack("Steve");
        run("fill world 0 64 0 0 66 0 birch_log");
        has(run("break Steve 0 64 0"), "[Steve] [MelveRex] You cut down a tree of 3 logs!");
    }

    /**
     * The 150 spruce logs drop at 0 100 0 rather than at the broken block, in stacks of at most
     * 64: 64, 64 and 22.
     */
    @Test
    void dropsStackAtThePlayer() throws Exception {
        start("settings.drop-at-player", true, "settings.max-logs-per-tree", 200);
        lumberjack("Steve");
        run("fill world 0 64 0 4 69 4 spruce_log");
        List<String> lines = run("break Steve 2 64 2");
        assertEquals(List.of("drop 64 SPRUCE_LOG at world 0 100 0", "drop 64 SPRUCE_LOG at world 0 100 0",
                "drop 22 SPRUCE_LOG at world 0 100 0"), lines.subList(0, 3));
    }

    /**
     * An axe at 249 of 250 breaks and leaves the hand empty, and a stick fells the tree without
     * taking damage. An unbreaking level this high leaves the diamond axe at 0.
     */
    @Test
    void toolDamageBreakingAndUnbreaking() throws Exception {
        start("performance.cut-delay", 0);
        lumberjack("Steve");
        run("fill world 0 64 0 0 66 0 oak_log", "fill world 3 64 0 3 66 0 oak_log", "fill world 6 64 0 6 66 0 oak_log");
        server.getPlayer("Steve").getInventory().getItemInMainHand().setDurability((short) 249);
        has(run("break Steve 0 64 0"), "[Steve] Your tool broke while tree cutting!");
        has(run("hand Steve"), "Steve holds AIR, damage 0 of 0");
        run("hold Steve stick", "break Steve 3 64 0");
        has(run("hand Steve"), "Steve holds STICK, damage 0 of 0");
        assertEquals("AIR", block(3, 66, 0));
        run("hold Steve diamond_axe unbreaking 1000000", "break Steve 6 64 0");
        has(run("hand Steve"), "Steve holds DIAMOND_AXE, damage 0 of 1561");
        assertEquals("AIR", block(6, 66, 0));
    }

    /**
     * Each occurrence of a placeholder is replaced, and a trailing key without a value is ignored.
     * & codes become section-sign codes, and the prefix comes from the default messages.
     */
    @Test
    void messagesReplacePlaceholdersAndNameMissingKeys() throws Exception {
        start("messages.tree-cut-success", "%prefix% &a%logs% logs, %logs% again");
        MelveRexPlugin plugin = MelveRexPlugin.getInstance();
        assertEquals("\u00a7f[\u00a76MelveRex\u00a7f] \u00a7a9 logs, 9 again", plugin.getMessage("tree-cut-success", "%logs%", "9", "%x%"));
        assertEquals("\u00a7cMessage not found: no-such-key", plugin.getMessage("no-such-key"));
    }

    /**
     * The second key must match the UUID the server gives Steve, since the disabled state shown
     * after join comes from it.
     */
    @Test
    void playerDataSkipsKeysThatAreNotUuids() throws Exception {
        dataFile("x").getParentFile().mkdirs();
        Files.writeString(dataFile("playerdata.yml").toPath(), "players:\n"
                + "  not-a-uuid: {tree-cutting-enabled: false}\n"
                + "  5627dd98-e6be-3c21-b8a8-e92344183641: {tree-cutting-enabled: false, last-known-name: Steve}\n");
        start();
        has(output, "WARNING [MelveRex] Invalid UUID in player data: not-a-uuid", "INFO [MelveRex] Loaded 1 player data entries");
        run("join Steve world");
        has(run("as Steve tc status"), "[Steve] Your tree cutting: Disabled");
    }

    /**
     * An unclosed YAML list makes reload report the parser's error rather than throw.
     */
    @Test
    void reloadOfABrokenFileIsReported() throws Exception {
        start();
        Files.writeString(dataFile("config.yml").toPath(), "settings: [unclosed\n");
        assertTrue(run("tcadmin reload").get(0).startsWith("[MelveRex] Error reloading configuration: "));
    }
}
