/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.map;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Map colours. This stand-in uses a palette of its own: bytes 0-3 are transparent, and 4 + r*36 +
 * g*6 + b holds a 6x6x6 colour cube (r, g, b from 0 to 5). Each pixel takes the nearest colour.
 */
public final class MapPalette {
    public static final byte TRANSPARENT = 0;

    private MapPalette() {
    }

    /** One palette byte per pixel, row by row (width * height bytes). */
    public static byte[] imageToBytes(Image image) {
        BufferedImage rgb = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = rgb.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        int[] pixels = rgb.getRGB(0, 0, rgb.getWidth(), rgb.getHeight(), null, 0, rgb.getWidth());
        byte[] result = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) result[i] = matchColor(pixels[i]);
        return result;
    }

    private static byte matchColor(int argb) {
        if ((argb >>> 24) < 128) return TRANSPARENT;
        return (byte) (4 + level(argb >> 16) * 36 + level(argb >> 8) * 6 + level(argb));
    }

    private static int level(int channel) {
        return ((channel & 0xFF) * 5 + 127) / 255;
    }

    /** The colour of a palette byte (fully transparent for 0-3). */
    public static Color getColor(byte color) {
        int index = (color & 0xFF) - 4;
        if (index < 0) return new Color(0, 0, 0, 0);
        return new Color(index / 36 % 6 * 51, index / 6 % 6 * 51, index % 6 * 51);
    }
}
