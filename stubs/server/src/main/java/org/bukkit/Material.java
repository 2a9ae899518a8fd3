/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit;

/** Item materials: the ones the plug-in names, plus a few common ones for configured menu icons. */
public enum Material {
    AIR, ARROW, BOOK, CHEST, DIAMOND, EMERALD, ENDER_CHEST, GOLD_INGOT, PAPER, REDSTONE_BLOCK,
    FILLED_MAP, MAP, LIGHT_BLUE_STAINED_GLASS_PANE, GLASS_PANE,
    STONE, IRON_INGOT, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, NETHER_STAR, GOLDEN_APPLE,
    ENCHANTED_BOOK, EXPERIENCE_BOTTLE, BEACON, DIAMOND_SWORD, ELYTRA, TOTEM_OF_UNDYING;

    public static Material getMaterial(String name) {
        try {
            return name == null ? null : valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
