/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Base class of a plug-in's main class. The host creates it with the no-argument constructor and
 * then calls init; resources come from the plug-in's own jar or folder only.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called once by the host before the plug-in is enabled. */
    @SuppressWarnings("unchecked")
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = Logger.getLogger(description.getName());
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Map<String, Object> spec = entry.getValue() == null ? Map.of() : entry.getValue();
            Object aliases = spec.get("aliases");
            commands.put(entry.getKey().toLowerCase(), new PluginCommand(entry.getKey(),
                    aliases instanceof List ? (List<String>) aliases : aliases == null ? List.of() : List.of(aliases.toString()),
                    spec.get("usage") == null ? null : spec.get("usage").toString(), this));
        }
    }

    /** Enabling calls onEnable, disabling calls onDisable; isEnabled already tells the new state. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    @Override public void onEnable() { }
    @Override public void onDisable() { }
    @Override public final String getName() { return description.getName(); }
    @Override public final Server getServer() { return server; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final boolean isEnabled() { return enabled; }

    /** By name, then by alias. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = commands.get(name.toLowerCase());
        if (command != null) return command;
        for (PluginCommand candidate : commands.values()) {
            if (candidate.getAliases().contains(name.toLowerCase())) return candidate;
        }
        return null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the bundled config.yml as defaults. */
    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream bundled = getResource("config.yml");
        if (bundled != null) {
            loaded.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(bundled, StandardCharsets.UTF_8)));
        }
        config = loaded;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException failure) {
            logger.log(Level.SEVERE, "config.yml not written to " + dataFolder, failure);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a bundled file into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String path, boolean replace) {
        InputStream input = getResource(path);
        if (input == null) throw new IllegalArgumentException("no bundled file " + path);
        File target = new File(dataFolder, path);
        try (InputStream in = input) {
            target.getParentFile().mkdirs();
            if (target.exists() && !replace) {
                logger.warning("kept the existing " + target);
                return;
            }
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            logger.log(Level.SEVERE, "not written: " + target, failure);
        }
    }

    /** A file of the plug-in's own jar or folder, or null. */
    public InputStream getResource(String name) {
        URL url = loader.findResource(name);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException failure) {
            return null;
        }
    }
}
