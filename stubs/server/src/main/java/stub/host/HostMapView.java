/* Stand-in host for the game server (not the real server): maps behind org.bukkit.map. */
package stub.host;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/** A map with its renderers; each player gets a canvas of its own that the renderers draw on. */
public final class HostMapView implements MapView {
    private final int id;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
    private final Map<UUID, Canvas> canvases = new ConcurrentHashMap<>();

    HostMapView(int id) {
        this.id = id;
        // The default renderer would draw the world; the host has none, so it draws nothing.
        renderers.add(new MapRenderer() {
            @Override
            public void render(MapView map, MapCanvas canvas, Player player) {
            }
        });
    }

    @Override public int getId() { return id; }
    @Override public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }
    @Override public void addRenderer(MapRenderer renderer) { renderers.add(renderer); }
    @Override public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }

    /** Lets every renderer draw for the player, then turns the palette bytes into an RGB image. */
    public BufferedImage render(Player player) {
        Canvas canvas = canvases.computeIfAbsent(player.getUniqueId(), key -> new Canvas());
        for (MapRenderer renderer : renderers) renderer.render(this, canvas, player);
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) image.setRGB(x, y, MapPalette.getColor(canvas.pixels[y * 128 + x]).getRGB());
        }
        return image;
    }

    public void savePng(Player player, File file) throws IOException {
        ImageIO.write(render(player), "png", file);
    }

    private static final class Canvas implements MapCanvas {
        private final byte[] pixels = new byte[128 * 128];

        @Override
        public void setPixel(int x, int y, byte color) {
            if (x >= 0 && y >= 0 && x < 128 && y < 128) pixels[y * 128 + x] = color;
        }

        /** Transparent pixels of the image leave the canvas as it was. */
        @Override
        public void drawImage(int x, int y, Image image) {
            byte[] bytes = MapPalette.imageToBytes(image);
            int width = image.getWidth(null);
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != MapPalette.TRANSPARENT) setPixel(x + i % width, y + i / width, bytes[i]);
            }
        }
    }
}
