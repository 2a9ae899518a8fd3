/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import stub.host.HostItemMeta;

/** A stack of items; its meta (name, lore, map binding) is held as a private copy. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private HostItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** A copy of the meta; null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta != null ? meta.copy() : HostItemMeta.forType(type);
    }

    public boolean setItemMeta(ItemMeta value) {
        meta = value == null ? null : ((HostItemMeta) value).copy();
        return true;
    }

    /** Same type and equal meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(usedMeta(), other.usedMeta());
    }

    private HostItemMeta usedMeta() {
        return meta == null || meta.isEmpty() ? null : meta;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.copy();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack && isSimilar((ItemStack) other) && amount == ((ItemStack) other).amount;
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, usedMeta()); }

    @Override
    public String toString() { return type + " x" + amount + (usedMeta() == null ? "" : " " + meta); }
}
