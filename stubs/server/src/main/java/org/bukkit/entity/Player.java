/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean isOnline();
    boolean isOp();
    void setOp(boolean op);
    Location getLocation();
    World getWorld();
    void updateInventory();
    Spigot spigot();

    /** Chat with components (clickable links); the host's player overrides it. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("only the host's players chat with components");
        }
    }
}
