package cn.evberen.minecraft.map;

import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Draws the prepared 128×128 payment card onto the map canvas. The palette bytes are converted
 * once here, because render runs every tick for each viewer.
 */
final class QrMapRenderer extends MapRenderer {
    private final byte[] colors;
    private final Logger logger;
    private final boolean debug;
    private boolean logged;

    QrMapRenderer(BufferedImage image, Logger logger, boolean debug) {
        this.colors = MapPalette.imageToBytes(image);
        this.logger = logger;
        this.debug = debug;
    }

    @Override
    public void render(MapView view, MapCanvas canvas, Player player) {
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                canvas.setPixel(x, y, colors[y * 128 + x]);
            }
        }
        if (debug && !logged) {
            logged = true;
            logger.info("QR map first render: mapId=" + view.getId() + ", player=" + player.getName());
        }
    }
}
