/*
 * Static helpers that resolve Material names across old and new Bukkit naming, with glass-pane
 * fallbacks, plus server probes: class presence, Folia detection, a version summary and a
 * reflectively obtained online-player list. Name lookups trim and upper-case their input and
 * return null when nothing matches.
 */
package cn.evberen.minecraft.mapitem;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class MaterialUtils {
    private MaterialUtils() {
    }

    /**
     * Returns the first name, in argument order, that resolves to a material; null or blank names
     * are skipped, and a null array or no match gives null.
     */
    public static Material findFirstMaterial(String... names) {
        if (names == null) {
            return null;
        }
        for (String name : names) {
            Material material = findExactMaterial(name);
            if (material != null) {
                return material;
            }
        }
        return null;
    }

    public static Material findMaterial(String name) {
        if (name == null) {
            return null;
        }

        // Trimmed and upper-cased with a fixed English locale, so input such as " glass_pane "
        // still matches.
        String normalized = name.trim().toUpperCase(Locale.ENGLISH);
        Material material = findExactMaterial(normalized);
        if (material != null) {
            return material;
        }

        // The two pane names fall back to each other, then to the legacy-prefixed name, then to
        // plain GLASS_PANE, so a setting written for either naming still resolves.
        if ("STAINED_GLASS_PANE".equals(normalized)) {
            return findFirstMaterial(
                    "LIGHT_BLUE_STAINED_GLASS_PANE",
                    "LEGACY_STAINED_GLASS_PANE",
                    "GLASS_PANE"
            );
        }

        if ("LIGHT_BLUE_STAINED_GLASS_PANE".equals(normalized)) {
            return findFirstMaterial(
                    "STAINED_GLASS_PANE",
                    "LEGACY_STAINED_GLASS_PANE",
                    "GLASS_PANE"
            );
        }

        // Otherwise the LEGACY_ prefix is toggled: "LEGACY_STONE" retries as "STONE", and "STONE"
        // retries as "LEGACY_STONE".
        if (normalized.startsWith("LEGACY_")) {
            return findExactMaterial(normalized.substring("LEGACY_".length()));
        }
        return findExactMaterial("LEGACY_" + normalized);
    }

    public static Material defaultGlassPane() {
        Material material = findFirstMaterial(
                "LIGHT_BLUE_STAINED_GLASS_PANE",
                "STAINED_GLASS_PANE",
                "LEGACY_STAINED_GLASS_PANE",
                "GLASS_PANE"
        );
        // AIR instead of null when no pane name exists, so callers get a non-null Material.
        return material == null ? Material.AIR : material;
    }

    public static boolean classExists(String className) {
        try {
            // Passing false checks presence without running the class's static initializers; a
            // LinkageError also counts as absent.
            Class.forName(className, false, MaterialUtils.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (LinkageError ignored) {
            return false;
        }
    }

    public static boolean isFoliaServer() {
        // Folia is detected by the presence of its region-threaded server class.
        return classExists("io.papermc.paper.threadedregions.RegionizedServer");
    }

    public static String serverInfo() {
        String java = System.getProperty("java.version", "unknown");
        return Bukkit.getName()
                + " | " + Bukkit.getVersion()
                + " | Bukkit " + Bukkit.getBukkitVersion()
                + " | Java " + java;
    }

    @SuppressWarnings("unchecked")
    public static List<Player> listOnlinePlayers() {
        try {
            // Reflective call so both the array and the collection return type are supported
            Method method = Bukkit.getServer().getClass().getMethod("getOnlinePlayers");
            Object value = method.invoke(Bukkit.getServer());
            List<Player> players = new ArrayList<>();
            // Collection results are filtered down to Player instances; arrays are read element by
            // element through java.lang.reflect.Array.
            if (value instanceof Iterable) {
                for (Object item : (Iterable<Object>) value) {
                    if (item instanceof Player) {
                        players.add((Player) item);
                    }
                }
                return players;
            }
            if (value != null && value.getClass().isArray()) {
                int length = Array.getLength(value);
                for (int i = 0; i < length; i++) {
                    Object item = Array.get(value, i);
                    if (item instanceof Player) {
                        players.add((Player) item);
                    }
                }
                return players;
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        // A reflection failure or any other return type gives an immutable empty list, whereas a
        // successful read returns a new mutable ArrayList.
        return Collections.emptyList();
    }

    private static Material findExactMaterial(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        // Material.getMaterial returns null for unknown names rather than throwing.
        return Material.getMaterial(name.trim().toUpperCase(Locale.ENGLISH));
    }
}
