/*
 * Applies lockdown state to three proxy events. It refuses logins from players not on the allowed
 * list, shows a pending-update notice to configured receivers when they join, and rewrites the
 * server-list ping with lockdown or offline MOTDs, a replacement favicon and a single sample line.
 * Everything comes from Lockdown's static fields, so Lockdown.onEnable must have filled them
 * first.
 */
package me.Peltador.Lockdown.bungee;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class LockdownListener implements Listener {
    /**
     * Returns a new array one slot longer with element placed last; a null arr makes Arrays.copyOf
     * throw NullPointerException.
     */
    public static ServerPing.PlayerInfo[] addElement(ServerPing.PlayerInfo[] arr, ServerPing.PlayerInfo element) {

        // create a new array, 1 bigger
        arr = Arrays.copyOf(arr, arr.length + 1);
        arr[arr.length - 1] = element;
        return arr;

    }

    @EventHandler
    public void onLogin(final LoginEvent event) {
        // A player passes if either the name or the UUID without dashes is listed; unlike the
        // check in Run, the dashed UUID form is not tried here.
        if (Lockdown.lockdownEnabled.equals(true)) {
            if (!Lockdown.allowedPlayers.contains(event.getConnection().getName())) if (!Lockdown.allowedPlayers.contains((event.getConnection().getUniqueId() + "").replaceAll("-", ""))) {
                BaseComponent[] kickmessage;
                StringBuilder temp = new StringBuilder(ChatColor.translateAlternateColorCodes('&', Lockdown.configuration.getString("Motd.login.0")));
                if (Lockdown.configuration.getInt("Motd.login.Amount") > 0) {
                    for (int i = 1; i < Lockdown.configuration.getInt("Motd.login.Amount"); i++)
                        temp.append("\n").append(Lockdown.parseUnicode(ChatColor.translateAlternateColorCodes('&', Lockdown.configuration.getString("Motd.login." + i))));
                    String[] data = temp.toString().split("\n");
                    Random r = new Random();
                    kickmessage = new BaseComponent[] {
                        new TextComponent(
                            data[r.nextInt(data.length)])
                    };
                } else
                    kickmessage = new BaseComponent[] {
                        new TextComponent(
                            Lockdown.parseUnicode(ChatColor.translateAlternateColorCodes('&', Lockdown.configuration.getString("Motd.login.0"))))
                    };
                event.setCancelReason(kickmessage);
                event.setCancelled(true);

            }
        }
    }
    @EventHandler
    public void onJoin(PostLoginEvent event) {
        if (Lockdown.updateAvailable) {
            if (Lockdown.allowedRecievers.contains(event.getPlayer().getName()) || Lockdown.allowedRecievers.contains(event.getPlayer().getUniqueId().toString())) {
                event.getPlayer().sendMessage(new TextComponent(Lockdown.updateMessage));
                event.getPlayer().sendMessage(new TextComponent(Lockdown.priorityMessage));
            }
        }
    }

    @EventHandler
    public void onPing(final ProxyPingEvent event) {

        ServerPing response;
        final Random generator = new Random();
        final int offlineIndex = generator.nextInt(Lockdown.motdOffline1.size());
        final int lockdownIndex = generator.nextInt(Lockdown.motdLockdown1.size());
        final String offlineMotd = ChatColor.translateAlternateColorCodes('&', Lockdown.motdOffline1.get(offlineIndex)) + "\n" + ChatColor.translateAlternateColorCodes('&', Lockdown.motdOffline2.get(offlineIndex));
        final Boolean giveoffline = Lockdown.configuration.getBoolean("Motd.offline.Active");
        final String lockdownMotd = ChatColor.translateAlternateColorCodes('&', Lockdown.motdLockdown1.get(lockdownIndex)) + "\n" + ChatColor.translateAlternateColorCodes('&', Lockdown.motdLockdown2.get(lockdownIndex));
        // The version is set on the original response because each new ServerPing below copies
        // that version object; protocol -1 matches no client version.
        if (Lockdown.lockdownEnabled) {
            event.getResponse().setVersion(new ServerPing.Protocol(Lockdown.message, -1));
            if (Lockdown.favicons) {
                Favicon favicon = event.getResponse().getFaviconObject();
                try {
                    // The path resolves against the process working directory, not the plugin data
                    // folder, and any read or create failure keeps the existing favicon.
                    final BufferedImage img = ImageIO.read(new File(Lockdown.favicon2));
                    favicon = Favicon.create(img);
                } catch (Exception ignored) {
                }
                if (Lockdown.pinglines) {
                    final ServerPing.PlayerInfo[] info = {
                            new ServerPing.PlayerInfo(Lockdown.sample.get(0), "null")
                    };
                    // Reports the real online count, a maximum of 1 and one sample entry showing
                    // the configured ping line; the sample's id is the literal text null.
                    final ServerPing.Players players = new ServerPing.Players(Lockdown.plugin.getProxy().getOnlineCount(), 1, info);
                    response = new ServerPing(event.getResponse().getVersion(), players, new TextComponent(lockdownMotd), favicon);
                } else
                    response = new ServerPing(event.getResponse().getVersion(), event.getResponse().getPlayers(), new TextComponent(lockdownMotd), favicon);
            } else if (Lockdown.pinglines) {
                final ServerPing.PlayerInfo[] info = {
                        new ServerPing.PlayerInfo(Lockdown.sample.get(0), "null")
                };
                final ServerPing.Players players = new ServerPing.Players(Lockdown.plugin.getProxy().getOnlineCount(), 1, info);
                response = new ServerPing(event.getResponse().getVersion(), players, new TextComponent(lockdownMotd), event.getResponse().getFaviconObject());
            } else
                response = new ServerPing(event.getResponse().getVersion(), event.getResponse().getPlayers(), new TextComponent(lockdownMotd), event.getResponse().getFaviconObject());
            event.setResponse(response);
            // This runs after setResponse, so when enabled it replaces the Motd.message version
            // text on the new response with the red Player.Message text.
            if (Lockdown.configuration.getBoolean("Motd.Player.Message.Enabled")) event.getResponse().setVersion(new ServerPing.Protocol(ChatColor.RED + ChatColor.translateAlternateColorCodes('&', Lockdown.configuration.getString("Motd.Player.Message.message")), -1));
        } else if (giveoffline) {
            if (Lockdown.favicons) {
                Favicon favicon = event.getResponse().getFaviconObject();
                try {
                    final BufferedImage img = ImageIO.read(new File(Lockdown.favicon));
                    favicon = Favicon.create(img);
                } catch (Exception ignored) {
                }
                response = new ServerPing(event.getResponse().getVersion(), event.getResponse().getPlayers(), new TextComponent(offlineMotd), favicon);
                event.setResponse(response);
            } else
                response = new ServerPing(event.getResponse().getVersion(), event.getResponse().getPlayers(), new TextComponent(offlineMotd), event.getResponse().getFaviconObject());
            event.getResponse().getVersion();
            event.setResponse(response);
        } else if (Lockdown.favicons) {
            Favicon favicon = event.getResponse().getFaviconObject();
            try {
                final BufferedImage img = ImageIO.read(new File(Lockdown.favicon));
                favicon = Favicon.create(img);
            } catch (Exception ignored) {
            }
            response = new ServerPing(event.getResponse().getVersion(), event.getResponse().getPlayers(), event.getResponse().getDescriptionComponent(), favicon);
            event.setResponse(response);
        }
    }
}
