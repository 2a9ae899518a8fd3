/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit;

/** Item materials the plug-in names. */
public enum Material {
    AIR, ARROW, BOOK, CHEST, DIAMOND, EMERALD, ENDER_CHEST, GOLD_INGOT, PAPER, REDSTONE_BLOCK,
    FILLED_MAP, MAP, LIGHT_BLUE_STAINED_GLASS_PANE, GLASS_PANE;

    public static Material getMaterial(String name) {
        try {
            return name == null ? null : valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
