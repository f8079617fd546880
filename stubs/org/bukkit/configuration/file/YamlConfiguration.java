// Stand-in for the Bukkit API, written for this project: YAML files read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(Map<String, Object> values) {
        super(values);
    }

    /**
     * Read errors and bad YAML throw; Bukkit logs them and returns an empty configuration.
     */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        Object loaded = null;
        if (file.exists()) {
            try {
                loaded = new Yaml().load(Files.readString(file.toPath()));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return new YamlConfiguration(loaded instanceof Map ? (Map<String, Object>) loaded : new LinkedHashMap<>());
    }
}
