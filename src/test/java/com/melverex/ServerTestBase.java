package com.melverex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-in server in a temporary folder with MelveRex loaded from its plugin.yml, and
 * drives it with console lines, as the README's server does.
 */
abstract class ServerTestBase {
    @TempDir
    Path folder;
    final List<String> output = Collections.synchronizedList(new ArrayList<>());
    Server server;
    Console console;

    File dataFile(String name) {
        return folder.resolve("plugins/MelveRex/" + name).toFile();
    }

    /** Sets path/value pairs in config.yml on disk, starting from the jar's default. */
    void configure(Object... settings) throws IOException {
        File config = dataFile("config.yml");
        if (!config.exists()) {
            config.getParentFile().mkdirs();
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                Files.copy(in, config.toPath());
            }
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        for (int i = 0; i < settings.length; i += 2) {
            yaml.set((String) settings[i], settings[i + 1]);
        }
        yaml.save(config);
    }

    /** Starts a server on the folder as it stands, as the README's command does. */
    void boot() {
        server = new Server(folder.toFile(), output::add);
        server.start();
        console = new Console(server);
    }

    void start(Object... settings) throws IOException {
        configure(settings);
        output.clear();
        boot();
    }

    void restart() {
        server.stop();
        boot();
    }

    /** Runs the lines and returns what the server printed meanwhile. */
    List<String> run(String... lines) {
        output.clear();
        for (String line : lines) {
            console.execute(line);
        }
        return new ArrayList<>(output);
    }

    /** A sneaking player with an iron axe, ready to fell trees. */
    void lumberjack(String name) {
        run("join " + name + " world", "hold " + name + " iron_axe", "sneak " + name + " on");
    }

    String block(int x, int y, int z) {
        return run("block world " + x + " " + y + " " + z).get(0).replaceAll(".*: ", "");
    }

    static void has(List<String> lines, String... expected) {
        for (String line : expected) {
            assertTrue(lines.contains(line), () -> "no line \"" + line + "\" in " + lines);
        }
    }

    @AfterEach
    void stopServer() {
        if (server != null && MelveRexPlugin.getInstance() != null) {
            server.stop();
        }
    }
}
