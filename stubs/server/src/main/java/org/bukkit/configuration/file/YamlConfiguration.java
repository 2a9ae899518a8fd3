/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** A file configuration in YAML (parsed and written by SnakeYAML). */
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> map = toMap();
        return map.isEmpty() ? "" : yaml().dump(map);
    }

    /** Replaces the contents; a document that is not a mapping is refused. */
    @Override
    public void loadFromString(String contents) {
        Object loaded = yaml().load(contents);
        if (loaded != null && !(loaded instanceof Map)) throw new IllegalArgumentException("the YAML document is not a mapping");
        clear();
        if (loaded != null) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet()) set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /** Like a server: a file that cannot be read gives an empty configuration and a logged error. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (java.nio.file.NoSuchFileException missing) {
            // A file that is not there yet reads as empty, without an error.
        } catch (Exception failure) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, failure);
        }
        return configuration;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try (BufferedReader input = new BufferedReader(reader)) {
            configuration.loadFromString(input.lines().collect(Collectors.joining("\n")));
        } catch (Exception failure) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", failure);
        }
        return configuration;
    }
}
