/*
 * Sends a player one chat line made of a legacy-formatted prefix followed by a clickable text.
 * Clicking the text opens the given URL, and hovering over it shows the hover text.
 */
package cn.evberen.minecraft.payment;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public final class SpigotChatMessenger {
    private SpigotChatMessenger() {}

    public static void send(Player player, String prefix, String clickText, String hoverText, String url) {
        List<BaseComponent> components = new ArrayList<BaseComponent>();
        // fromLegacyText turns color-coded text into one or more components, so both the prefix
        // and the link can span several parts.
        append(components, TextComponent.fromLegacyText(prefix));
        BaseComponent[] link = TextComponent.fromLegacyText(clickText);
        ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.OPEN_URL, url);
        HoverEvent hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(hoverText));
        // Every part of the link gets the same click and hover events; otherwise only part of the
        // text would react when a color code splits it.
        for (BaseComponent component : link) {
            component.setClickEvent(clickEvent);
            component.setHoverEvent(hoverEvent);
        }
        append(components, link);
        player.spigot().sendMessage(components.toArray(new BaseComponent[components.size()]));
    }

    private static void append(List<BaseComponent> target, BaseComponent[] source) {
        for (BaseComponent component : source) target.add(component);
    }
}
