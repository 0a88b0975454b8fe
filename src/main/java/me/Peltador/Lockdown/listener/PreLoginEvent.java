/*
 * Decides how the server answers server-list pings and who may log in, depending on the lockdown
 * flag and settings held statically in Main. Each ServerListPingEvent makes onPing replace the
 * shared static pingListener with one of three lambdas: rotating offline MOTD, fixed MOTD, or
 * lockdown reply. registerEvents hooks this instance into Bukkit and gives the ping library a
 * forwarder that reads pingListener only when a ping is handled. onLogin turns away players who
 * are not listed and lack the bypass permission, and onJoin tells ops or listed receivers that an
 * update exists.
 */
package me.Peltador.Lockdown.listener;

import API.pingapi.PingListener;
import API.pingapi.PingReply;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.stream.Collectors;

import me.Peltador.Lockdown.Main;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.Plugin;

public class PreLoginEvent implements Listener {
    /**
     * Resolved once when the class loads and shared by every instance, used only to register this
     * listener with the plugin manager.
     */
    private static final Plugin plugin = Main.getPlugin(Main.class);
    // chosen on each ping; registerEvents hands the ping library one listener that runs it
    private static PingListener pingListener;
    /**
     * Turns '&' colour codes into Bukkit's own codes, so "&cClosed" becomes "Closed" in red.
     */
    private static String format(String original) {
        return ChatColor.translateAlternateColorCodes('&', original);
    }

    @EventHandler
    public void onPing(ServerListPingEvent e) {

        if (!Main.lockdownEnabled) {
            // With lockdown off, this setting picks between a randomly rotated pair of MOTD lines
            // and the single fixed Main.motd.
            if (Main.plugin.getBoolean("Motd.offline.Active")) {
                pingListener = event -> {
                    final PingReply reply = event.getReply();
                    // The server package name ends with the NMS version, e.g. v1_12_R1
                    String bukkitVersion = Bukkit.getServer().getClass().getPackage().getName();
		    // If the package name had no dot, lastIndexOf gives -1 and the whole name is kept,
		    // which then falls to the default case below.
		    String version = bukkitVersion.substring(bukkitVersion.lastIndexOf('.') + 1);

		    // Maps the detected server build to the version name and protocol number sent to
		    // clients; any build not listed is advertised as protocol 110.
		    switch (version) {
                        case "v1_12_R1":
                            reply.setProtocolName("Spigot 1.12.X");
                            reply.setProtocolVersion(340);
                            break;
                        case "v1_10_R1":
                            reply.setProtocolName("Spigot 1.10");
                            reply.setProtocolVersion(210);
                            break;
                        case "v1_11_R1":
                            reply.setProtocolName("Spigot 1.11");
                            reply.setProtocolVersion(315);
                            break;
                        case "v1_8_R3":
                            reply.setProtocolName("Spigot 1.8.8");
                            reply.setProtocolVersion(47);
                            break;
                        case "v1_9_R1":
                            reply.setProtocolName("Spigot 1.9.X");
                            reply.setProtocolVersion(109);
                            break;
                        case "v1_9_R2":
                            reply.setProtocolName("Spigot 1.9.X");
                            reply.setProtocolVersion(110);
                            break;
                        case "v1_8_R2":
                            reply.setProtocolName("Spigot 1.8.X");
                            reply.setProtocolVersion(47);
                            break;
                        case "v1_8_R1":
                            reply.setProtocolName("Spigot 1.8.X");
                            reply.setProtocolVersion(47);
                            break;
                        default:
                            reply.setProtocolName("Spigot 1.9.X");
                            reply.setProtocolVersion(110);
                            break;
                    }

                    final ArrayList<String> playerSample = new ArrayList<>();
                    // The sample holds the display names of everyone online when the ping is
                    // answered, not when the lambda was created.
                    playerSample.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getDisplayName).collect(Collectors.toList()));
                    reply.setPlayerSample(playerSample);

                    Random generator = new Random();
                    // One index is used for both lists, so motdOffline2 must be at least as long
                    // as motdOffline1; nextInt throws on an empty list. With three entries, i is 0
                    // to 2, and the first and second lines come from the same position.
                    int i = generator.nextInt(Main.motdOffline1.size());
                    reply.setMOTD(format(Main.motdOffline1.get(i)) + "\n" + ChatColor.translateAlternateColorCodes('&', Main.motdOffline2.get(i)));

                    if (Main.favicons) {
		    try {
		    // The icon path is resolved against the working directory, so with /srv/mc as the
		    // working directory and favicon "icon.png" the file read is /srv/mc/icon.png.
		    if (new File(new File("").getAbsolutePath() + "/" + Main.favicon).exists()) {
                                reply.setIcon(Bukkit.loadServerIcon(new File(new File("").getAbsolutePath() + "/" + Main.favicon)));
		    } else {
						Bukkit.getLogger().severe("[Lockdown] Normal picture not found!");
		     }
		    } catch (Exception e1) {
		                // Any failure while loading the image is only logged, and the reply keeps
		                // whatever icon it already had.
		                Bukkit.getLogger().severe("[Lockdown] Picture error! Normal picture must be 64 x 64 to work!");
		    
                        }
		    }
                };
            } else {
                // Same protocol and player-sample handling as the offline branch, but with one
                // fixed MOTD and no random choice.
                pingListener = event -> {
                    final PingReply reply = event.getReply();
                    String bukkitVersion = Bukkit.getServer().getClass().getPackage().getName();
                    String version = bukkitVersion.substring(bukkitVersion.lastIndexOf('.') + 1);


                    switch (version) {
                        case "v1_12_R1":
                            reply.setProtocolName("Spigot 1.12.X");
                            reply.setProtocolVersion(340);
                            break;
                        case "v1_10_R1":
                            reply.setProtocolName("Spigot 1.10");
                            reply.setProtocolVersion(210);
                            break;
                        case "v1_11_R1":
                            reply.setProtocolName("Spigot 1.11");
                            reply.setProtocolVersion(315);
                            break;
                        case "v1_8_R3":
                            reply.setProtocolName("Spigot 1.8.8");
                            reply.setProtocolVersion(47);
                            break;
                        case "v1_9_R1":
                            reply.setProtocolName("Spigot 1.9.X");
                            reply.setProtocolVersion(109);
                            break;
                        case "v1_9_R2":
                            reply.setProtocolName("Spigot 1.9.X");
                            reply.setProtocolVersion(110);
                            break;
                        case "v1_8_R2":
                            reply.setProtocolName("Spigot 1.8.X");
                            reply.setProtocolVersion(47);
                            break;
                        case "v1_8_R1":
                            reply.setProtocolName("Spigot 1.8.X");
                            reply.setProtocolVersion(47);
                            break;
                        default:
                            reply.setProtocolName("Spigot 1.9.X");
                            reply.setProtocolVersion(110);
                            break;
                    }

                    final ArrayList<String> playerSample = new ArrayList<>();
                    playerSample.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getDisplayName).collect(Collectors.toList()));
                    reply.setPlayerSample(playerSample);
		    // The fixed MOTD goes through as configured; no second line is appended here.
		    reply.setMOTD(ChatColor.translateAlternateColorCodes('&', Main.motd));

                    if (Main.favicons) {
		    try {
		    if (new File(new File("").getAbsolutePath() + "/" + Main.favicon).exists()) {
            reply.setIcon(Bukkit.loadServerIcon(new File(new File("").getAbsolutePath() + "/" + Main.favicon)));
		    } else {
		     Bukkit.getLogger().severe("[Lockdown] Normal picture not found!");
		     }
		     } catch (Exception e1) {
		    Bukkit.getLogger().severe("[Lockdown] Normal picture error! Normal picture must be 64 x 64 to work!");
		    
                        }
                    }
                };
            }
        } else {
                // Lockdown reply: the protocol, sample and icon changes apply only when
                // playerMessageEnabled is set, while the MOTD below is always replaced.
                pingListener = event -> {
                    if (Main.playerMessageEnabled){
                    final PingReply reply = event.getReply();
                    // No client version matches -1, so clients show the protocol name text below,
                    // the red lockdown message, as an incompatible version.
                    reply.setProtocolVersion(-1);
                    reply.setProtocolName(ChatColor.RED + format(Main.playerMessage));
                    if (Main.samples){
                        // A configured sample list stands in for the real online players, hiding
                        // who is actually connected.
                        reply.setPlayerSample(Main.sample);
                    } else {
                    final ArrayList<String> playerSample = new ArrayList<>();
                    playerSample.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getDisplayName).collect(Collectors.toList()));
                    reply.setPlayerSample(playerSample);
                }
		    if (Main.favicons) {
		    try {
	            // Lockdown uses favicon2 rather than the normal favicon, resolved against the same
	            // working directory.
	            if (new File(new File("").getAbsolutePath() + "/" + Main.favicon2).exists()) {
		    reply.setIcon(Bukkit.loadServerIcon(new File(new File("").getAbsolutePath() + "/" + Main.favicon2)));
		    } else {
		   	Bukkit.getLogger().severe("[Lockdown] Lockdown picture not found!");
		    }
		    } catch (Exception e1) {
	        Bukkit.getLogger().severe("[Lockdown] Lockdown picture error! Lockdown picture must be 64 x 64 to work!");
		    
                        }
                    }
                    }
                    Random generator = new Random();
                    // Same pairing rule as the offline MOTD: motdLockdown2 needs at least as many
                    // entries as motdLockdown1, and an empty motdLockdown1 makes nextInt throw.
                    int i = generator.nextInt(Main.motdLockdown1.size());
                    event.getReply().setMOTD(ChatColor.translateAlternateColorCodes('&', Main.motdLockdown1.get(i)) + "\n" + ChatColor.translateAlternateColorCodes('&', Main.motdLockdown2.get(i)));
                };
        }
    }

    public void registerEvents() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The lambda reads pingListener each time it runs, so every ping is served by the lambda
        // most recently built in onPing.
        Main.registerListener(event -> pingListener.onPing(event));
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent e) {
        String name = e.getPlayer().getName();
        // A player gets in if the allowed list holds their name, their UUID with dashes, or their
        // UUID without dashes, all compared ignoring case, or if they hold the bypass permission.
        // Otherwise the login is refused.
        if (Main.lockdownEnabled && !containsIgnoreCase(Main.allowedPlayers, name)
                && !containsIgnoreCase(Main.allowedPlayers, e.getPlayer().getUniqueId() + "")
                && !containsIgnoreCase(Main.allowedPlayers, (e.getPlayer().getUniqueId() + "").replaceAll("-", "")) && !e.getPlayer().hasPermission("join.server.during.maintenance")) {
            e.setKickMessage(Main.lockdownkickmessage);
            // KICK_OTHER rejects the login with the configured lockdown message shown to the
            // player.
            e.setResult(PlayerLoginEvent.Result.KICK_OTHER);
            return;
        }
    }
    /**
     * Linear scan, case-insensitive. An empty list always gives false, and a null entry in the
     * list would throw.
     */
    private boolean containsIgnoreCase(ArrayList<String> list, String word)
    {
        for (String string : list) {
            if (string.equalsIgnoreCase(word)){
                return true;
            }
        }
        return false;
    }
    @EventHandler
    public void onJoin(PlayerJoinEvent event)
    {
        Player player = event.getPlayer();
        // Unlike the login check, this lookup is case-sensitive, so a receiver's name must match
        // exactly. Ops get the notice regardless.
        if(Main.updateAvailable && (Main.allowedRecievers.contains(player.getName()) || player.isOp()))
        {
            player.sendMessage(Main.updateMessage);
            // The priority message always follows the update message, in that order, to the same
            // player.
            player.getPlayer().sendMessage(Main.priorityMessage);
        }
    }
}
