/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in memory. A value missing here is looked up in the root's defaults (the bundled
 * config.yml of a plug-in), under the same full path.
 */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    protected ConfigurationSection defaults;

    /**
     * Any subclass can be a root here, while Bukkit's root constructor throws
     * IllegalStateException unless the object is a Configuration.
     */
    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    private MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    public void setDefaults(ConfigurationSection defaults) {
        root.defaults = defaults;
    }

    /**
     * An empty path looks up a key named by the empty string here, unlike Bukkit, which returns
     * the section itself for an empty path.
     */
    @Override
    public Object get(String path) {
        MemorySection section = this;
        // The path separator is always a dot in this stub, while Bukkit lets
        // options().pathSeparator() change it.
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1 && section != null; i++) {
            Object next = section.values.get(keys[i]);
            section = next instanceof MemorySection ? (MemorySection) next : null;
        }
        Object value = section == null ? null : section.values.get(keys[keys.length - 1]);
        if (value == null && root.defaults != null) {
            value = root.defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
        }
        return value;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            Object child = values.get(key);
            if (!(child instanceof MemorySection)) {
                if (value == null) return;
                child = new MemorySection(this, key);
                values.put(key, child);
            }
            ((MemorySection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map) {
            MemorySection child = new MemorySection(this, path);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) child.set(String.valueOf(entry.getKey()), entry.getValue());
            values.put(path, child);
        } else {
            values.put(path, value);
        }
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    @Override
    public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection) {
                for (Map.Entry<String, Object> child : ((MemorySection) entry.getValue()).getValues(true).entrySet()) {
                    result.put(entry.getKey() + "." + child.getKey(), child.getValue());
                }
            }
        }
        return result;
    }

    @Override
    public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    /** Strings, numbers and booleans of the list, as text. */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) result.add(item.toString());
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) if (item instanceof Map) result.add((Map<?, ?>) item);
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    /** Plain nested maps of this section, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey(), value instanceof MemorySection ? ((MemorySection) value).toMap() : value);
        }
        return result;
    }

    protected void clear() {
        values.clear();
    }
}
