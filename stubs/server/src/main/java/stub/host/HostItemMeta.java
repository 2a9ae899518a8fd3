/* Stand-in host for the game server (not the real server): item meta behind org.bukkit.inventory.meta. */
package stub.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

/** Display name and lore, compared by value; filled maps get a MapMeta. */
public class HostItemMeta implements ItemMeta, Cloneable {
    private String displayName;
    private List<String> lore;

    public static HostItemMeta forType(Material type) {
        // Every other type, AIR included, gets a plain meta; the server's item factory gives null
        // for AIR and its own kinds of meta for types such as books.
        return type == Material.FILLED_MAP ? new HostMapMeta() : new HostItemMeta();
    }

    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> value) { lore = value == null ? null : new ArrayList<>(value); }

    public boolean isEmpty() { return displayName == null && lore == null; }

    public HostItemMeta copy() {
        try {
            HostItemMeta copy = (HostItemMeta) super.clone();
            copy.setLore(lore);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && Objects.equals(displayName, ((HostItemMeta) other).displayName) && Objects.equals(lore, ((HostItemMeta) other).lore);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore); }

    @Override
    public String toString() { return (displayName == null ? "" : "\"" + displayName + "\"") + (lore == null ? "" : " " + lore); }

    /** A map item's meta: which map view it shows. */
    public static class HostMapMeta extends HostItemMeta implements MapMeta {
        private MapView mapView;

        @Override public boolean hasMapId() { return mapView != null; }
        @Override public int getMapId() { return mapView == null ? -1 : mapView.getId(); }
        @Override public MapView getMapView() { return mapView; }
        @Override public void setMapView(MapView view) { mapView = view; }

        @Override public boolean isEmpty() { return super.isEmpty() && mapView == null; }
        @Override public boolean equals(Object other) { return super.equals(other) && getMapId() == ((HostMapMeta) other).getMapId(); }
        @Override public int hashCode() { return super.hashCode() * 31 + getMapId(); }
        @Override public String toString() { return (super.toString() + " map#" + getMapId()).trim(); }
    }
}
