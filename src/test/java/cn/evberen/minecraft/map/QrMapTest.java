/*
 * Starts the plugin in a PluginHarness with a stub host and payment backend, and places an order
 * that puts a QR map in the player's hand. It saves the map as a PNG and decodes it with ZXing to
 * check the payment link. Then it tries each way a player could move or drop the map. The harness
 * runs player actions on the host thread through sync, and chatContains reads the messages the
 * player was sent.
 */
package cn.evberen.minecraft.map;

import static org.junit.jupiter.api.Assertions.*;

import cn.evberen.minecraft.PluginHarness;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Map;
import javax.imageio.ImageIO;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.backend.Backend;
import stub.host.HostPlayer;

/** The QR map an order puts in hand: a drawn, scannable card in a guarded slot, and the held item back. */
class QrMapTest {
    @Test
    void qrMapIsDrawnGuardedAndGivesTheHeldItemBack(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir, Map.of())) {
            Backend.OrderRecord order = h.orderWithMap("Steve", "mcxpay alipay 10");
            HostPlayer steve = h.player("Steve");
            // Records the hotbar slot now, because the map occupies it and the held item must come
            // back to that same slot.
            int slot = steve.getInventory().getHeldItemSlot();

            // sync runs the save on the host's thread and hands back the saved image, which
            // ImageIO reads.
            BufferedImage image = ImageIO.read(h.host.sync(() -> steve.saveMap(dir.resolve("map.png").toFile())));
            assertEquals(128, image.getWidth());
            assertEquals(128, image.getHeight());
            // 0xFFFFFFFF is opaque white in ARGB, taken at the middle of the left edge.
            assertEquals(0xFFFFFFFF, image.getRGB(2, 64), "white card margin");
            // The decoded QR text must be exactly the backend base URL plus "/pay/" plus the order
            // number.
            assertEquals(h.backend.baseUrl() + "/pay/" + order.orderNo, new QRCodeReader().decode(new BinaryBitmap(
                    new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText(), "the card's QR scans");

            // (slot + 1) % 9 picks the neighbouring hotbar slot and wraps from 8 to 0.
            assertTrue(h.host.sync(() -> steve.hold((slot + 1) % 9)).isCancelled());
            // In the player's own inventory view, raw slots 36 to 44 are the hotbar, so 36 + slot
            // is the map's slot.
            assertTrue(h.host.sync(() -> steve.click(36 + slot, -1)).isCancelled());
            assertTrue(h.host.sync(() -> steve.swap()).isCancelled());
            assertTrue(h.host.sync(() -> steve.drop()).isCancelled());
            // The cancelled drop ends the session on the next tick and gives the diamonds back.
            assertTrue(h.chatContains(steve, "已退出二维码显示"));
            ItemStack back = h.host.sync(() -> steve.getInventory().getItem(slot));
            assertEquals(Material.DIAMOND, back.getType());
            // The slot holds the earlier stack again, 2 diamonds.
            assertEquals(2, back.getAmount());
            // Once the session has ended, swapping hands is no longer cancelled.
            assertFalse(h.host.sync(() -> steve.swap()).isCancelled());
        }
    }
}
