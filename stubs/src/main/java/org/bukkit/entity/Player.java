/* Stand-in for the Bukkit API (no registry serves it): only the members this project calls. */
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends CommandSender {
    UUID getUniqueId();

    String getDisplayName();

    boolean isOp();

    Player getPlayer();

    void kickPlayer(String message);

    void setScoreboard(Scoreboard scoreboard);

    Spigot spigot();

    abstract class Spigot {
        public abstract void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
