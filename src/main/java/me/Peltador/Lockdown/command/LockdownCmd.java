/*
 * Handles /lockdown on|off, which switches the server lockdown at once. Turning it on builds
 * Main.allowedPlayers from the named players, online holders of join.server.during.maintenance and
 * the config's Login.Access list. It then sets Main.lockdownEnabled, kicks every online player not
 * on the list, and saves the named players and offline mode to config. Turning it off clears the
 * flag, the saved list and the in-memory list. It refuses to start while a timed countdown is
 * pending, which Main.lockdownEnabledTimed signals until Countdown clears it.
 */
package me.Peltador.Lockdown.command;

import java.util.ArrayList;
import java.util.Arrays;

import me.Peltador.Lockdown.Main;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class LockdownCmd implements CommandExecutor {

    private final Plugin plugin;

    public LockdownCmd() {
        this.plugin = Main.plugin;
    }

    public static String format(String original) {
        return ChatColor.translateAlternateColorCodes('&', original);
    }

    /**
     * getPluginCommand is dereferenced directly, so the plugin must declare a lockdown command and
     * this must run once the plugin is enabled.
     */
    public void registerCommand() {
        plugin.getServer().getPluginCommand("lockdown").setExecutor(this);
    }

    /**
     * Every path returns true, so Bukkit never prints the command's usage text and all feedback
     * comes from the messages below.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase("lockdown")) {
            if (!sender.hasPermission("lockdown.use")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission for this..");
                return true;
            }
            if (args.length < 1) {
                sender.sendMessage(format("&8Usage: &b/Lockdown &7{&con&f/&coff&7} &e{playernames}"));
                return true;
            }
            // The first argument is the switch and is matched without regard to case; anything
            // other than on or off is rejected before any state changes.
            String toggle = args[0];
            if (!(toggle.equalsIgnoreCase("on") || toggle.equalsIgnoreCase("off"))) {
                sender.sendMessage(format("&7Choose either &aOn &7or &cOff"));
                return true;
            }
            if (toggle.equalsIgnoreCase("off")) {
                if (!Main.lockdownEnabled) {
                    sender.sendMessage(format("&cLockdown isn't enabled.."));
                    return true;
                } else {
                    // Off writes an empty list and false to the two saved keys before saving. It
                    // also empties Main.allowedPlayers so a later lockdown starts from nothing.
                    Main.lockdownEnabled = false;
                    ArrayList<String> players = new ArrayList<>();
                    Main.plugin.set("Server.in.offline.allowed.by.command", players);
                    Main.plugin.set("Server.in.offline.mode", false);
                    Main.plugin.saveConfig();
                    sender.sendMessage(format("&aLockdown disabled.."));
                    Main.allowedPlayers.clear();
                    return true;
                }
            }
            // It will reach this point only when someone does /lockdown on playernames
            ArrayList<String> players = new ArrayList<>(Arrays.asList(args));
            // remove(Object) drops the first element equal to args[0], which is args[0] itself:
            // /lockdown on Alice Bob leaves [Alice, Bob].
            players.remove(toggle);

            if (!toggle.equalsIgnoreCase("on")) return true;
            if (Main.lockdownEnabled) {                                         //
                sender.sendMessage(format("&cLockdown is already enabled.."));   //
                return true;                                                    //  Some checks
            } else if (Main.lockdownEnabledTimed) {                             //
                sender.sendMessage(format("&cA timer for has already been started.."));   //
                return true;                                                    //
            }                                                                   //
            Main.allowedPlayers.addAll(players);
            Bukkit.getOnlinePlayers().stream()
                    .filter(player -> player.hasPermission("join.server.during.maintenance")
                            && !Main.allowedPlayers.contains(player.getName()))
                    .forEach(player -> Main.allowedPlayers.add(player.getName()));
            // Adds the config entries Login.Access.0 through Login.Access.(Amount-1), skipping any
            // already present; with Amount 0 nothing is added.
            int accessAmount = Main.plugin.getInt("Login.Access.Amount");
            for (int i = 0; i != accessAmount; i++) {
                if (!(Main.allowedPlayers.contains(Main.plugin.getString("Login.Access." + i)))) {
                    Main.allowedPlayers.add(Main.plugin.getString("Login.Access." + i));
                }
            }
            Main.lockdownEnabled = true;
            sender.sendMessage(format("&aLockdown enabled.."));
            sender.sendMessage(format("&aPlayers with login access are as follows..."));
            sender.sendMessage(format(Main.allowedPlayers.toString()));      // Lets the user know who is on the allowed list
            // The sender is added after the list has been shown. The printed list therefore leaves
            // the sender out, but the kick check below still spares them, console included.
            if (!Main.allowedPlayers.contains(sender.getName()))
                Main.allowedPlayers.add(sender.getName());
            // A player stays online if the list holds their name, their UUID in dashed form, or
            // the same UUID with its dashes removed; everyone else is kicked.
            Bukkit.getOnlinePlayers().stream()
                    .filter(p -> !(Main.allowedPlayers.contains(p.getName())
                            || Main.allowedPlayers.contains(p.getUniqueId() + "")
                            || Main.allowedPlayers.contains((p.getUniqueId() + "").replaceAll("-", ""))))
                    .forEach(p -> p.kickPlayer(format("&cMaintenance in Progress")));
            // If console runs the command then don't add him to the list :)
            if (sender instanceof Player)
                players.add(sender.getName());
            // The saved list holds only the named players, plus the sender when a player ran the
            // command. The permission and Login.Access additions are not saved.
            Main.plugin.set("Server.in.offline.allowed.by.command", players);   //
            Main.plugin.set("Server.in.offline.mode", true);                    //
            Main.plugin.saveConfig();                                           // Save the settings :)
            return true;
        }
        return true;
    }
}
