/*
 * Turns a downloaded QR image into a 128x128 payment card and shows it to a player as a map item.
 * createQrMap checks and decodes the bytes and draws the card on the calling thread, then moves
 * the Bukkit work onto the main server thread. There it creates a MapView, swaps its renderers for
 * a QrMapRenderer, writes the pixels into the map's backing data by reflection, sends a full map
 * packet, names the item and starts a session in QrMapManager. A second pass 20 ticks later
 * reattaches the renderer and pushes the colors again. The reflection helpers search class
 * hierarchies by name or by signature, and they either log failures or rethrow them unwrapped
 * through rethrow.
 */
package cn.evberen.minecraft.map;

import cn.evberen.minecraft.codec.Money;
import cn.evberen.minecraft.gift.RechargeConfig;
import cn.evberen.minecraft.mapitem.MapItemFactory;
import cn.evberen.minecraft.mapitem.MapItemProvider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds only the collaborators passed to the constructor. Per-map state lives in the scheduled
 * tasks' captured variables and in the session manager, so one builder can serve every player.
 */
public final class QrMapBuilder {
    /**
     * The byte cap is 262,144 bytes and is checked before decoding. The side and pixel caps are
     * checked from the image header before any pixels are read, and 4,194,304 pixels equals 2048
     * squared.
     */
    private static final int MAX_IMAGE_BYTES = 256 * 1024;
    private static final int MAX_IMAGE_SIDE = 2048;
    private static final long MAX_IMAGE_PIXELS = 4L * 1024L * 1024L;

    private final JavaPlugin plugin;
    private final MapItemProvider itemFactory;
    /**
     * Tracks one active QR map per player and is the only source for hasActiveMap and for the
     * duplicate check on the main thread.
     */
    private final QrMapManager sessions;
    /**
     * Supplies configurable message text with built-in defaults, and also the debug flag that
     * gates logDebug and the renderer's logging.
     */
    private final RechargeConfig messages;

    public QrMapBuilder(JavaPlugin plugin, MapItemProvider itemFactory, QrMapManager sessions, RechargeConfig messages) {
        this.plugin = plugin;
        this.itemFactory = itemFactory;
        this.sessions = sessions;
        this.messages = messages;
    }

    public boolean hasActiveMap(Player player) {
        return sessions.hasSession(player);
    }

    /**
     * Size, format and dimension errors throw straight to the caller and never reach the callback.
     * Everything after decoding runs later on the main thread, where a non-null callback gets
     * exactly one onSuccess or onFailure.
     */
    public void createQrMap(Player player, byte[] imageBytes, String orderId, String channel, BigDecimal amount, int validSeconds, QrMapCallback callback) {
        // A null array, an empty array or one over 262,144 bytes is rejected before ImageIO sees
        // it.
        if (imageBytes == null || imageBytes.length == 0 || imageBytes.length > MAX_IMAGE_BYTES) {
            throw new IllegalArgumentException("Invalid QR image size");
        }
        BufferedImage qr = decodeImage(imageBytes);
        BufferedImage renderImage = composeCard(qr, channel, amount);

        // Map creation, inventory and packet work must run on the server's main thread, so only
        // the image decoding and drawing stay on the caller's thread.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                // The player may have left between the request and this tick. The callback still
                // gets a failure, but no chat message is sent.
                if (!player.isOnline()) {
                    if (callback != null) {
                        callback.onFailure(new IllegalStateException("player is offline"));
                    }
                    return;
                }
                try {
                    // Checked here on the main thread, where queued tasks run one at a time. A
                    // second request for the same player therefore fails through the catch below
                    // and gets the qr.failed message.
                    if (sessions.hasSession(player)) {
                        throw new IllegalStateException("player already has an active QR map");
                    }
                    MapView view = Bukkit.createMap(player.getWorld());
                    // Iterates over a copy because removeRenderer changes the view's live list.
                    // Removing the view's existing renderers leaves only the QR renderer drawing
                    // on this map.
                    for (MapRenderer renderer : new ArrayList<MapRenderer>(view.getRenderers())) {
                        view.removeRenderer(renderer);
                    }
                    QrMapRenderer renderer = new QrMapRenderer(renderImage, plugin.getLogger(), messages.isDebug());
                    attachRenderer(view, renderer);
                    // imageToBytes turns the 128x128 card into palette indices, one byte per pixel
                    // in row order: 16,384 bytes, indexed as y*128+x by pushColorsDirect.
                    byte[] colors = MapPalette.imageToBytes(renderImage);
                    // Writes the pixels into the map data straight away instead of waiting for a
                    // render pass. Its failures are only logged, so they never abort map creation.
                    pushColorsDirect(view, player, colors);

                    ItemStack stack = itemFactory.createMapItem(view);
                    // Only the concrete MapItemFactory exposes a binding status, so other
                    // providers skip this diagnostic.
                    if (itemFactory instanceof MapItemFactory) {
                        logDebug("QR map component binding: " + ((MapItemFactory) itemFactory).getStatus());
                    }
                    logMapIdentity(view, stack, player);
                    // A stack without meta keeps its default name and lore but is still used for
                    // the session.
                    ItemMeta meta = stack.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName(messages.getMessage(
                                "qr.map-name",
                                "%payment% &b付款二维码",
                                "%payment%", paymentDisplayName(channel)
                        ));
                        // Three lore lines: order, amount and exit hint. The amount line replaces
                        // 实付 with 请付, so configured text using the first word still shows the
                        // second.
                        meta.setLore(Arrays.asList(
                                messages.getMessage("qr.map-order", "&7订单: %order%", "%order%", orderId),
                                messages.getMessage("qr.map-amount", "&e请付: &f¥%amount%", "%amount%", Money.formatAmountCompact(amount))
                                        .replace("实付", "请付"),
                                messages.getMessage("qr.map-exit", "&e按 Q 退出二维码并恢复原物品")
                        ));
                        stack.setItemMeta(meta);
                    }
                    // The session starts only after the name and lore are set, so it holds the
                    // finished stack together with the order id and validity in seconds.
                    sessions.startSession(player, stack, orderId, validSeconds);
                    // Scheduled after the session starts, so the refresh pass works on a map the
                    // player already has.
                    scheduleMapRefresh(player, view, renderer, renderImage);
                    sendMessageIfPresent(player, messages.getMessage(
                            "qr.ready",
                            "%prefix%%payment%&a 订单 %order% 的二维码已生成，请使用手机扫码。&e按 Q 可退出二维码显示。",
                            "%order%", orderId,
                            "%payment%", paymentDisplayName(channel)
                    ));
                    sendMessageIfPresent(player, messages.getMessage("qr.first-person-hint",
                            "%prefix%&e提示：第三人称视角可能看不到付款二维码，请按 F5 手动切换至第一人称。"));
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } catch (Exception ex) {
                    // Catches the duplicate-session exception and any reflection or Bukkit failure
                    // above. The failure is logged with the order id, the player is told, and the
                    // same exception goes to the callback.
                    plugin.getLogger().warning("Unable to create QR map for " + orderId + ": " + ex.getMessage());
                    sendMessageIfPresent(player, messages.getMessage("qr.failed", "%prefix%&c无法创建二维码地图，请稍后重试。"));
                    if (callback != null) {
                        callback.onFailure(ex);
                    }
                }
            }
        });
    }

    private void attachRenderer(MapView view, QrMapRenderer renderer) {
        // The renderer is added at once, and a single re-check is scheduled 20 ticks later, one
        // second at the normal tick rate. That check re-adds the renderer if something removed it;
        // adding values to the array schedules more checks.
        view.addRenderer(renderer);
        // 稍后再检查一次，渲染器被移除时重新挂上
        for (long delay : new long[] { 20L }) {
            Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                @Override
                public void run() {
                    if (!view.getRenderers().contains(renderer)) {
                        view.addRenderer(renderer);
                    }
                }
            }, delay);
        }
    }

    private void scheduleMapRefresh(final Player player, final MapView view, final QrMapRenderer renderer, final BufferedImage renderImage) {
        // One pass 20 ticks later re-adds the renderer if it is missing, recomputes the palette
        // bytes from the same card image, pushes them again and calls updateInventory so the
        // client gets the held item again.
        for (long delay : new long[] { 20L }) {
            Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                @Override
                public void run() {
                    // An offline player has no connection to send packets to, so the pass is
                    // dropped.
                    if (!player.isOnline()) {
                        return;
                    }
                    if (!view.getRenderers().contains(renderer)) {
                        view.addRenderer(renderer);
                    }
                    pushColorsDirect(view, player, MapPalette.imageToBytes(renderImage));
                    player.updateInventory();
                }
            }, delay);
        }
    }

    /**
     * 通过反射直接写入地图数据，并补发全量地图包。
     */
    private void pushColorsDirect(MapView view, Player player, byte[] colors) {
        // Reads the view's worldMap field and returns with a warning if it is absent. It then
        // binds the player to the map data and writes all 16,384 pixels. Writing prefers a void
        // (int,int,byte) method; without one it copies into a byte array field named colors or g
        // and marks the corners dirty. Every Throwable is caught and logged here, with
        // InvocationTargetException unwrapped, so a failed push never fails createQrMap.
        try {
            Object mapData = readFieldValue(view, "worldMap");
            if (mapData == null) {
                plugin.getLogger().warning("QR map direct sync: worldMap field not found; view=" + view.getClass().getName());
                return;
            }
            bindMapHolder(mapData, player);
            // Returns a method named setColor if one exists. Otherwise it returns any non-Object
            // method with the same parameter and return types, which may be a differently named
            // method.
            Method setColor = findMethodBySignature(mapData.getClass(), "setColor", new Class<?>[]{int.class, int.class, byte.class}, void.class);
            if (setColor != null) {
                setColor.setAccessible(true);
                // Needs colors to hold at least 128*128 entries, which imageToBytes of a 128x128
                // card gives.
                for (int y = 0; y < 128; y++) {
                    for (int x = 0; x < 128; x++) {
                        setColor.invoke(mapData, x, y, colors[y * 128 + x]);
                    }
                }
            } else {
                Field fieldColors = findField(mapData.getClass(), "colors");
                if (fieldColors == null) {
                    fieldColors = findField(mapData.getClass(), "g");
                }
                if (fieldColors == null) {
                    throw new NoSuchFieldException("colors");
                }
                fieldColors.setAccessible(true);
                byte[] dst = (byte[]) fieldColors.get(mapData);
                // Copies only the shorter length, so a backing array of a different size causes
                // neither an exception nor an overrun.
                System.arraycopy(colors, 0, dst, 0, Math.min(colors.length, dst.length));
                Method setDirty = findMethodBySignature(mapData.getClass(), "setColorsDirty", new Class<?>[]{int.class, int.class}, void.class);
                if (setDirty != null) {
                    setDirty.setAccessible(true);
                    // Called for the two opposite corners, (0,0) and (127,127), so that both ends
                    // of the 128x128 grid are marked.
                    setDirty.invoke(mapData, 0, 0);
                    setDirty.invoke(mapData, 127, 127);
                }
            }
            // Only a diagnostic: it reads the backing array after the write and logs how many
            // bytes still differ from the source.
            logColorDifference(mapData, colors);
            logDebug("QR map pixels: source=" + describePixels(colors));

            sendMapPacket(view, player, mapData, colors);
            logDebug("QR map direct sync: view=" + view.getClass().getName()
                    + ", mapId=" + view.getId()
                    + ", pixels=" + colors.length);
        } catch (Throwable failure) {
            // Reflective calls wrap the target's exception, so the cause is logged when present.
            Throwable reason = failure instanceof InvocationTargetException && failure.getCause() != null
                    ? failure.getCause()
                    : failure;
            plugin.getLogger().warning("QR map direct sync failed: " + reason.getClass().getSimpleName()
                    + ": " + String.valueOf(reason.getMessage()));
        }
    }

    private void sendMapPacket(MapView view, Player player, Object mapData, byte[] colors) {
        // Searches only public methods, inherited ones included, for one named getUpdatePacket or
        // returning a type whose name contains Packet. It must take a type named like MapId plus
        // the player's handle. The packet it returns only supplies the class whose constructor
        // builds a full-map packet, and that packet is sent through the handle's connection field.
        // Any failure is rethrown unchecked to pushColorsDirect.
        try {
            Method packetMethod = null;
            for (Method method : mapData.getClass().getMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (("getUpdatePacket".equals(method.getName()) || returnsPacket(method))
                        && params.length == 2
                        && params[0].getSimpleName().contains("MapId")
                        && params[1].isAssignableFrom(player.getClass().getMethod("getHandle").invoke(player).getClass())) {
                    packetMethod = method;
                    break;
                }
            }
            if (packetMethod == null) {
                plugin.getLogger().warning("QR map packet method missing: class=" + mapData.getClass().getName()
                        + ", methods=" + describeTwoArgMethods(mapData.getClass()));
                return;
            }
            // Needs the MapId type to have a public int constructor; it gets this map's id.
            Object mapId = packetMethod.getParameterTypes()[0].getConstructor(int.class).newInstance(view.getId());
            Object playerHandle = player.getClass().getMethod("getHandle").invoke(player);
            Object packet = packetMethod.invoke(mapData, mapId, playerHandle);
            if (packet == null) {
                plugin.getLogger().warning("QR map packet was null: method=" + packetMethod.getName());
                return;
            }
            // The packet actually sent carries the whole color array as one 128x128 patch,
            // whatever region the map's own update packet covered.
            Object fullPacket = buildFullMapPacket(packet, mapId, colors);
            Field connectionField = findField(playerHandle.getClass(), "connection");
            if (connectionField == null) {
                plugin.getLogger().warning("QR map player connection field missing: class=" + playerHandle.getClass().getName());
                return;
            }
            connectionField.setAccessible(true);
            Object connection = connectionField.get(playerHandle);
            // Prefers a method named sendPacket or send that takes this packet type. Otherwise it
            // uses any void one-argument method that accepts it.
            Method sendMethod = findSendMethod(connection.getClass(), fullPacket.getClass());
            if (sendMethod != null) {
                sendMethod.setAccessible(true);
                sendMethod.invoke(connection, fullPacket);
                logDebug("QR map packet sent: " + fullPacket.getClass().getName() + ", method=" + sendMethod.getName());
            } else {
                plugin.getLogger().warning("QR map player send method missing: class=" + connection.getClass().getName());
            }
        } catch (Throwable failure) {
            throw rethrow(failure);
        }
    }

    /**
     * Collects debug details that show whether the item's map id matches the view. All three
     * getMethod lookups run before any invoke, so one missing method leaves every value as
     * unknown. The reflection runs even when debug is off; only the final log line is suppressed.
     */
    private void logMapIdentity(MapView view, ItemStack item, Player player) {
        String itemMapId = "unknown";
        String hasMapId = "unknown";
        String boundViewId = "unknown";
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof MapMeta) {
            try {
                Method hasMap = meta.getClass().getMethod("hasMapId");
                Method getMapId = meta.getClass().getMethod("getMapId");
                Method getMapView = meta.getClass().getMethod("getMapView");
                hasMap.setAccessible(true);
                getMapId.setAccessible(true);
                getMapView.setAccessible(true);
                hasMapId = String.valueOf(hasMap.invoke(meta));
                itemMapId = String.valueOf(getMapId.invoke(meta));
                Object boundView = getMapView.invoke(meta);
                if (boundView instanceof MapView) {
                    boundViewId = String.valueOf(((MapView) boundView).getId());
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        logDebug("QR map identity: viewId=" + view.getId()
                + ", itemMapId=" + itemMapId
                + ", hasMapId=" + hasMapId
                + ", boundViewId=" + boundViewId
                + ", heldSlot=" + player.getInventory().getHeldItemSlot());
    }

    /**
     * Compares only over the common length. An IllegalAccessException propagates to the catch in
     * pushColorsDirect and skips the packet send.
     */
    private void logColorDifference(Object mapData, byte[] expected) throws IllegalAccessException {
        Field field = findField(mapData.getClass(), "colors");
        if (field == null) {
            field = findField(mapData.getClass(), "g");
        }
        if (field == null) {
            return;
        }
        field.setAccessible(true);
        byte[] actual = (byte[]) field.get(mapData);
        int different = 0;
        for (int i = 0; i < Math.min(actual.length, expected.length); i++) {
            if (actual[i] != expected[i]) {
                different++;
            }
        }
        logDebug("QR map backing colors: length=" + actual.length + ", different=" + different);
    }

    private Object buildFullMapPacket(Object original, Object mapId, byte[] colors) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Picks the first public constructor with five parameters: a byte at index 1, a boolean at
        // 2 and a Collection at 3. The fifth parameter's type is built with (0, 0, 128, 128,
        // colors) and passed with mapId, byte 0, TRUE and an empty list. NoSuchMethodException is
        // thrown when no constructor matches.
        for (Constructor<?> constructor : original.getClass().getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == 5 && types[1] == byte.class && types[2] == boolean.class
                    && Collection.class.isAssignableFrom(types[3])) {
                Object data = types[4].getConstructor(int.class, int.class, int.class, int.class, byte[].class)
                        .newInstance(0, 0, 128, 128, colors.clone());
                Object packet = constructor.newInstance(mapId, (byte) 0, Boolean.TRUE, Collections.emptyList(), data);
                logDebug("QR map full color packet built: patch=128x128, bytes=" + colors.length);
                return packet;
            }
        }
        throw new NoSuchMethodException("full map packet constructor");
    }

    /**
     * Calls the first method found that takes a non-Object parameter accepting the player's handle
     * and returns an object, and discards its result. If none matches, it logs the public
     * one-argument method names and returns. Other failures are rethrown unchecked and abort that
     * push.
     */
    private void bindMapHolder(Object mapData, Player player) {
        try {
            Object playerHandle = player.getClass().getMethod("getHandle").invoke(player);
            Method bound = findValueReturningMethod(mapData.getClass(), playerHandle.getClass());
            if (bound == null) {
                StringBuilder methods = new StringBuilder();
                for (Method method : mapData.getClass().getMethods()) {
                    if (method.getParameterTypes().length == 1) {
                        methods.append(method.getName()).append('/');
                    }
                }
                plugin.getLogger().warning("QR map holder method missing: class=" + mapData.getClass().getName()
                        + ", oneArgMethods=" + methods.toString());
                return;
            }
            bound.setAccessible(true);
            bound.invoke(mapData, playerHandle);
        } catch (Throwable failure) {
            throw rethrow(failure);
        }
    }

    /**
     * Returns null both when no class in the hierarchy declares the field and when the field
     * itself holds null.
     */
    private static Object readFieldValue(Object target, String name) throws IllegalAccessException {
        Field field = findField(target.getClass(), name);
        if (field == null) {
            return null;
        }
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Walks declared fields from the class up through its superclasses, so private superclass
     * fields are found. The nearest declaration wins.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
    private static Method findNamedOneArgMethod(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (name.equals(method.getName()) && method.getParameterTypes().length == 1) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * A named match returns at once. The fallback is overwritten on every later match, so it ends
     * as the last qualifying method seen, which may come from a superclass.
     */
    private static Method findSendMethod(Class<?> type, Class<?> packetType) {
        Class<?> current = type;
        Method fallback = null;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !params[0].isAssignableFrom(packetType) || method.getReturnType() != void.class) {
                    continue;
                }
                if ("sendPacket".equals(method.getName()) || "send".equals(method.getName())) {
                    return method;
                }
                fallback = method;
            }
            current = current.getSuperclass();
        }
        return fallback;
    }

    @SuppressWarnings("unused")
    private static Method findMethodByArity(Class<?> type, String name, int arity) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (name.equals(method.getName()) && method.getParameterTypes().length == arity) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Leaving out Object parameters keeps methods that would accept any argument from matching.
     * The first qualifying method found is returned.
     */
    private static Method findValueReturningMethod(Class<?> type, Class<?> argumentType) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length == 1
                        && params[0] != Object.class
                        && params[0].isAssignableFrom(argumentType)
                        && !method.getReturnType().isPrimitive()
                        && method.getReturnType() != void.class) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Parameter types must match exactly. A method with the right name wins at once; otherwise the
     * last non-Object method with the wanted return type is returned. For example, with no
     * setColor, a single void (int,int,byte) method of another name is returned.
     */
    private static Method findMethodBySignature(Class<?> type, String name, Class<?>[] parameterTypes, Class<?> returnType) {
        Class<?> current = type;
        Method fallback = null;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (!Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                    continue;
                }
                if (name.equals(method.getName())) {
                    return method;
                }
                if (current != Object.class && method.getReturnType() == returnType) {
                    fallback = method;
                }
            }
            current = current.getSuperclass();
        }
        return fallback;
    }

    private static boolean returnsPacket(Method method) {
        // Matches by substring of the full class name, so any type with Packet in its name
        // qualifies.
        return method.getReturnType().getName().contains("Packet");
    }

    /**
     * Lists declared methods of every class in the hierarchy, private ones included. That is wider
     * than the public-only search in sendMapPacket, so the warning shows more candidates than were
     * tried.
     */
    private static String describeTwoArgMethods(Class<?> type) {
        StringBuilder methods = new StringBuilder();
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getParameterTypes().length == 2) {
                    methods.append(method.getName())
                            .append('(')
                            .append(method.getParameterTypes()[0].getSimpleName())
                            .append(',')
                            .append(method.getParameterTypes()[1].getSimpleName())
                            .append(") -> ")
                            .append(method.getReturnType().getSimpleName())
                            .append(';');
                }
            }
            current = current.getSuperclass();
        }
        return methods.toString();
    }

    private static String describePixels(byte[] colors) {
        // Reads bytes as unsigned 0-255. For an empty array first is -1 and min and max stay at
        // 255 and 0. For example {4, 4, 34} gives first=4, min=4, max=34, distinct=2.
        int first = colors.length == 0 ? -1 : colors[0] & 0xff;
        int min = 255;
        int max = 0;
        int distinct = 0;
        boolean[] seen = new boolean[256];
        for (byte color : colors) {
            int value = color & 0xff;
            min = Math.min(min, value);
            max = Math.max(max, value);
            if (!seen[value]) {
                seen[value] = true;
                distinct++;
            }
        }
        return "first=" + first + ", min=" + min + ", max=" + max + ", distinct=" + distinct;
    }

    private static void sendMessageIfPresent(Player player, String message) {
        // Messages that resolve to null or empty text are skipped instead of sending a blank chat
        // line.
        if (message != null && !message.isEmpty()) {
            player.sendMessage(message);
        }
    }

    private void logDebug(String message) {
        if (messages.isDebug()) {
            plugin.getLogger().info(message);
        }
    }

    private String paymentDisplayName(String channel) {
        // Any channel other than wechat, in any case and including null, gets the Alipay name.
        return "wechat".equalsIgnoreCase(channel)
                ? messages.getMessage("payment.wechat-name", "&a微信支付&r")
                : messages.getMessage("payment.alipay-name", "&9支付宝支付&r");
    }

    /**
     * Reads only the header width and height from the first reader that accepts the stream, and
     * rejects oversized images before decoding any pixels. For example, 3000x100 fails the side
     * cap, while 2048x2048 passes because the pixel check is a strict greater-than. The reader is
     * disposed and the stream closed on every path. Any failure is rethrown unchanged, so
     * IOException can reach the caller without being declared.
     */
    private BufferedImage decodeImage(byte[] imageBytes) {
        try {
            ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(imageBytes));
            if (input == null) {
                throw new IllegalArgumentException("Response is not a supported image");
            }
            ImageReader reader = null;
            try {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
                if (!readers.hasNext()) {
                    throw new IllegalArgumentException("Response is not a supported image");
                }
                reader = readers.next();
                // Seek-forward-only and ignore-metadata, since only image 0's pixels are needed.
                reader.setInput(input, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (width <= 0 || height <= 0 || width > MAX_IMAGE_SIDE || height > MAX_IMAGE_SIDE || (long) width * height > MAX_IMAGE_PIXELS) {
                    throw new IllegalArgumentException("QR image dimensions are too large");
                }
                BufferedImage image = reader.read(0);
                if (image == null) {
                    throw new IllegalArgumentException("Response is not a supported image");
                }
                return image;
            } finally {
                if (reader != null) {
                    reader.dispose();
                }
                input.close();
            }
        } catch (Throwable failure) {
            throw rethrow(failure);
        }
    }

    private BufferedImage renderPaymentCard(BufferedImage qr, String channel) {
        // Draws the same card with no amount line, because drawAmountLabel returns early on null.
        return composeCard(qr, channel, null);
    }

    /**
     * Layout on a white 128x128 card: a 17-pixel margin holds the amount at baseline 12 above the
     * QR and the action hint at baseline 121 below it. The QR fills 94x94 from (17,17) to
     * (111,111), and the badge is drawn last over its center.
     */
    private BufferedImage composeCard(BufferedImage qr, String channel, BigDecimal amount) {
        BufferedImage card = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = card.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 128, 128);
            // Nearest-neighbor scaling keeps the QR modules as hard-edged blocks with no blended
            // colors between them.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            // Crops the largest centered square from the source. For example a 300x200 image gives
            // side 200, sx 50 and sy 0.
            int side = Math.min(qr.getWidth(), qr.getHeight());
            int sx = (qr.getWidth() - side) / 2;
            int sy = (qr.getHeight() - side) / 2;
            g.drawImage(qr, 17, 17, 17 + 94, 17 + 94, sx, sy, sx + side, sy + side, null);

            drawAmountLabel(g, amount);
            drawBrandBadge(g, channel);
            drawActionHint(g, channel);
        } finally {
            g.dispose();
        }
        return card;
    }

    private void drawAmountLabel(Graphics2D g, BigDecimal amount) {
        if (amount == null) {
            return;
        }
        // The amount is formatted by Money.formatAmountCompact, the same formatting used for the
        // item lore.
        String text = "请付 ¥" + Money.formatAmountCompact(amount);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(30, 30, 30));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        FontMetrics metrics = g.getFontMetrics();
        // Starts bold at size 11 and drops to 9 when the text is wider than 124 pixels, leaving 2
        // pixels each side. It is then centered with x at least 2; a width of 80 gives x =
        // (128-80)/2 = 24.
        if (metrics.stringWidth(text) > 124) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 9));
            metrics = g.getFontMetrics();
        }
        int x = Math.max(2, (128 - metrics.stringWidth(text)) / 2);
        g.drawString(text, x, 12);
    }

    private void drawBrandBadge(Graphics2D g, String channel) {
        // A 30x30 white rounded square at (49,49) is centered on pixel 64. The 24x24 brand-colored
        // square inside it is green for wechat and blue otherwise. Two 3-pixel strokes from
        // (57,64) to (62,69) to (71,59) draw a tick.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color brand = "wechat".equalsIgnoreCase(channel) ? new Color(7, 193, 96) : new Color(22, 119, 255);
        g.setColor(Color.WHITE);
        g.fillRoundRect(49, 49, 30, 30, 7, 7);
        g.setColor(brand);
        g.fillRoundRect(52, 52, 24, 24, 5, 5);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(57, 64, 62, 69);
        g.drawLine(62, 69, 71, 59);
    }

    /**
     * Uses the same channel test as paymentDisplayName, so a null or unknown channel gets the
     * Alipay text and blue color.
     */
    private void drawActionHint(Graphics2D g, String channel) {
        boolean wechat = "wechat".equalsIgnoreCase(channel);
        String text = wechat ? "打开微信扫码支付" : "打开支付宝扫码支付";
        g.setColor(wechat ? new Color(7, 160, 76) : new Color(22, 101, 220));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
        FontMetrics metrics = g.getFontMetrics();
        // Same fitting rule as the amount label, but it starts at size 10.
        if (metrics.stringWidth(text) > 124) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 9));
            metrics = g.getFontMetrics();
        }
        int x = Math.max(2, (128 - metrics.stringWidth(text)) / 2);
        g.drawString(text, x, 121);
    }

    // 不经包装地重新抛出原异常（包括受检异常）
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, and the cast is erased, so checked
        // exceptions pass through unchanged. The RuntimeException return type lets callers write
        // throw rethrow(failure), so the compiler sees the branch end.
        throw (T) thrown;
    }

    /**
     * Both methods run on the main thread. onSuccess comes after the ready messages are sent.
     * onFailure covers an offline player, an existing session and any exception inside the
     * scheduled task, but not the validation errors createQrMap throws directly.
     */
    public interface QrMapCallback {
        void onSuccess();
        void onFailure(Exception ex);
    }
}
