/*
 * Shows a text, with its '&' colour codes, in a player's action bar through the Spigot API. The
 * ActionBar classes of the other server versions reuse this one.
 */
package me.Peltador.Lockdown.command.v1_12_R1;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ActionBar {
    private final String text;

    public ActionBar(String text) {
        this.text = text;
    }

    public void send(Player player) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', text)));
    }
}
