/*
 * Creates a single map item bound to a given MapView across Bukkit versions, and hands items to
 * players. It picks FILLED_MAP when the server has it, otherwise MAP; with the modern material it
 * binds the view through ItemMeta by reflection, on the legacy path it stores the id as
 * durability. Either way it then tries to write the id as a server-internal data component,
 * keeping the item it already has if that returns null. The outcome of the latest component
 * attempt is recorded in a status string for diagnostics.
 */
package cn.evberen.minecraft.mapitem;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.map.MapView;

public final class MapItemFactory implements MapItemProvider {
    /**
     * Describes the latest writeMapIdComponent attempt and reads "not-run" until the first one;
     * volatile so a reader on another thread sees the newest text.
     */
    private volatile String status = "not-run";

    public String getStatus() {
        return status;
    }

    /**
     * SneakyThrows lets the reflective legacy calls throw checked exceptions such as
     * NoSuchMethodException without declaring them.
     */
    @Override
    @SneakyThrows
    public ItemStack createMapItem(MapView mapView) {
        // The presence of FILLED_MAP selects the meta-based binding below.
        Material filledMap = Material.getMaterial("FILLED_MAP");
        boolean modernMap = filledMap != null;
        Material map = filledMap != null ? filledMap : Material.getMaterial("MAP");

        // If neither name resolves, no map item can be built at all, so this fails at once.
        if (map == null) {
            throw new IllegalStateException("This Bukkit implementation has no map material");
        }

        ItemStack item = new ItemStack(map, 1);

        // applyMapView returns false only when the item has no meta, in which case the durability
        // path below is used as well.
        if (modernMap && applyMapView(item, mapView)) {
            ItemStack componentItem = writeMapIdComponent(item, mapView.getId());
            // A null from the component writer means that step did not succeed, so the meta-bound
            // item is returned as it is.
            return componentItem == null ? item : componentItem;
        }

        // Legacy servers keep the map id in the item durability
        Number id = (Number) mapView.getClass().getMethod("getId").invoke(mapView);
        // getId is called reflectively and read as a Number, so an int or a short return type both
        // work; the value is narrowed to short for setDurability.
        item.getClass().getMethod("setDurability", short.class).invoke(item, id.shortValue());
        // Where the internal classes are absent, the lookup throws, the writer records a failed
        // status and returns null, and the durability item is kept.
        ItemStack componentItem = writeMapIdComponent(item, mapView.getId());
        return componentItem == null ? item : componentItem;
    }

    /**
     * Tries every known way to bind the view, tolerating each failure: setMapView, setMapId, a
     * field named mapId, then the first map-named field of a fitting type. The meta is written
     * back whichever of them succeeded.
     */
    private boolean applyMapView(ItemStack item, MapView mapView) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        boolean changed = false;

        try {
            Method setMapView = meta.getClass().getMethod("setMapView", MapView.class);
            setMapView.setAccessible(true);
            setMapView.invoke(meta, mapView);
            changed = true;
        } catch (ReflectiveOperationException ignored) {
        }

        try {
            Method setMapId = meta.getClass().getMethod("setMapId", int.class);
            setMapId.setAccessible(true);
            setMapId.invoke(meta, mapView.getId());
            changed = true;
        } catch (ReflectiveOperationException ignored) {
        }

        changed = setMapIdField(meta, mapView.getId()) || changed;
        changed = setMapViewField(meta, mapView) || changed;
        // Bukkit's getItemMeta hands out a copy, so the changes take effect only once it is set
        // back on the item.
        item.setItemMeta(meta);
        return true;
    }

    /**
     * Walks up from the meta's runtime class looking for a declared field named exactly mapId; a
     * missing field moves the search to the superclass, while an IllegalAccessException ends it
     * with false.
     */
    private boolean setMapIdField(ItemMeta meta, int id) {
        Class<?> type = meta.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField("mapId");
                field.setAccessible(true);
                field.set(meta, id);
                return true;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (ReflectiveOperationException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Scans each class up the hierarchy for the first field whose name contains "map" in any case
     * and whose type accepts int, Integer, a MapView or an Optional; fields of other types, or
     * whose write throws, are skipped, and the first successful write ends the search.
     */
    private boolean setMapViewField(ItemMeta meta, MapView mapView) {
        int id = mapView.getId();
        Class<?> type = meta.getClass();
        while (type != null) {
            for (Field field : type.getDeclaredFields()) {
                String name = field.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("map")) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    if (field.getType() == int.class) {
                        field.setInt(meta, id);
                        return true;
                    }
                    if (field.getType() == Integer.class) {
                        field.set(meta, id);
                        return true;
                    }
                    if (field.getType().isAssignableFrom(MapView.class)) {
                        field.set(meta, mapView);
                        return true;
                    }
                    // Optional fields receive the boxed id, not the view.
                    if (field.getType() == Optional.class) {
                        field.set(meta, Optional.of(id));
                        return true;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
            type = type.getSuperclass();
        }
        return false;
    }

    // Writes the map id as an item data component on servers that use them
    private ItemStack writeMapIdComponent(ItemStack item, int id) {
        // Converts the item to the server's internal stack, finds the MAP_ID component key and a
        // setter for it, sets the value and converts back; every failure records the status and
        // returns null, so callers fall back to their own item.
        try {
            Class<?> craftStack = Class.forName("org.bukkit.craftbukkit.inventory.CraftItemStack");
            Method asNms = craftStack.getMethod("asNMSCopy", ItemStack.class);
            Method asBukkit = craftStack.getMethod("asBukkitCopy", Class.forName("net.minecraft.world.item.ItemStack"));
            Object nms = asNms.invoke(null, item);
            Class<?> components = Class.forName("net.minecraft.core.component.DataComponents");
            Object key = components.getField("MAP_ID").get(null);
            Method set = findComponentSetter(nms.getClass(), key.getClass());
            if (set == null) {
                status = "setter-missing item=" + nms.getClass().getName() + ", component=" + key.getClass().getName();
                return null;
            }
            Class<?> mapIdClass = Class.forName("net.minecraft.world.level.saveddata.maps.MapId");
            Object mapId = mapIdClass.getConstructor(int.class).newInstance(id);
            try {
                // The value is first given as a MapId object; if the setter itself throws, a raw
                // int is tried instead.
                set.invoke(nms, key, mapId);
            } catch (InvocationTargetException ignored) {
                set.invoke(nms, key, id);
            }
            status = "written component=" + key.getClass().getName()
                    + ", value=" + id
                    + ", item=" + nms.getClass().getName();
            // The result is a new Bukkit stack, separate from the item that was passed in.
            return (ItemStack) asBukkit.invoke(null, nms);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            status = "failed " + exception.getClass().getSimpleName() + ": " + exception.getMessage();
            return null;
        }
    }

    /**
     * Returns the first public method, in getMethods order, whose two parameters are a supertype
     * of the key type and exactly Object, or null if there is none.
     */
    private Method findComponentSetter(Class<?> itemType, Class<?> componentType) {
        for (Method method : itemType.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length == 2
                    && parameters[0].isAssignableFrom(componentType)
                    && parameters[1] == Object.class) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    @Override
    public void giveItem(Player player, ItemStack item) {
        // addItem returns the stacks that did not fit; each one is dropped at the player's
        // location, so nothing is lost when the inventory is full.
        Map<Integer, ItemStack> remainder = player.getInventory().addItem(item);
        for (ItemStack rest : remainder.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
    }
}
