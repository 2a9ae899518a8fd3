package cn.evberen.minecraft.map;

import static org.junit.jupiter.api.Assertions.*;

import cn.evberen.minecraft.gift.RechargeConfig;
import cn.evberen.minecraft.mapitem.MapItemFactory;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.host.Host;
import stub.host.HostPlayer;

/** A QR map as XPayCommand.create hands it out: drawn card, guarded slot, original item back. */
class QrMapTest {
    public static class TestPlugin extends JavaPlugin {
    }

    @Test
    void qrMapIsDrawnGuardedAndGivesTheHeldItemBack(@TempDir Path dir) throws Exception {
        Path pluginDir = Files.createDirectories(dir.resolve("plugin"));
        Files.writeString(pluginDir.resolve("plugin.yml"),
                "name: QrTest\nversion: '1'\nmain: " + TestPlugin.class.getName() + "\n");
        Host host = Host.start(dir.toFile());
        try {
            JavaPlugin plugin = host.load(pluginDir.toFile());
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString("server-id: test\ntoken: 0123456789abcdef0123456789abcdef\nreward:\n  commands: [say hi]\n");
            RechargeConfig config = RechargeConfig.load(yaml);
            QrMapManager sessions = new QrMapManager(plugin, config);
            QrMapBuilder builder = new QrMapBuilder(plugin, new MapItemFactory(), sessions, config);
            host.sync(() -> {
                plugin.getServer().getPluginManager().registerEvents(sessions, plugin);
                plugin.getServer().getPluginManager().registerEvents(new OffHandSwapListener(sessions), plugin);
                return null;
            });
            host.run("@Steve hand DIAMOND 2");
            HostPlayer steve = host.player("Steve");

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(new QRCodeWriter().encode("https://pay.example/o/1", BarcodeFormat.QR_CODE, 200, 200), "PNG", png);
            AtomicReference<String> result = new AtomicReference<>();
            builder.createQrMap(steve, png.toByteArray(), "ORD1", "alipay", new BigDecimal("10.00"), 300,
                    new QrMapBuilder.QrMapCallback() {
                        @Override public void onSuccess() { result.set("ok"); }
                        @Override public void onFailure(Exception exception) { result.set(exception.toString()); }
                    });
            assertTrue(host.await(() -> result.get() != null, 5000));
            assertEquals("ok", result.get());
            assertTrue(builder.hasActiveMap(steve));

            int slot = steve.getInventory().getHeldItemSlot();
            ItemStack map = steve.getInventory().getItem(slot);
            assertEquals(Material.FILLED_MAP, map.getType());
            File saved = steve.saveMap(dir.resolve("map.png").toFile());
            BufferedImage image = ImageIO.read(saved);
            assertEquals(128, image.getWidth());
            assertEquals(128, image.getHeight());
            Set<Integer> colors = new HashSet<>();
            for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) colors.add(image.getRGB(x, y));
            assertTrue(colors.size() > 2, "the card is drawn: " + colors.size() + " colours");
            assertEquals(0xFFFFFFFF, image.getRGB(2, 64), "white card margin");
            assertTrue(colors.contains(0xFF000000), "black QR modules");

            assertTrue(host.sync(() -> steve.hold((slot + 1) % 9)).isCancelled());
            assertTrue(host.sync(() -> steve.click(36 + slot, -1)).isCancelled());
            assertTrue(host.sync(() -> steve.swap()).isCancelled());
            assertTrue(host.sync(() -> steve.drop()).isCancelled());
            // The cancelled drop ends the session on the next tick and gives the diamonds back.
            assertTrue(host.await(() -> !builder.hasActiveMap(steve), 5000));
            ItemStack back = host.sync(() -> steve.getInventory().getItem(slot));
            assertEquals(Material.DIAMOND, back.getType());
            assertEquals(2, back.getAmount());
            assertTrue(steve.chat().stream().anyMatch(line -> line.contains("已退出二维码显示")));
            assertFalse(host.sync(() -> steve.swap()).isCancelled());
        } finally {
            host.stop();
        }
    }
}
