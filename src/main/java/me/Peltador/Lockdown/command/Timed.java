/*
 * Handles /tlockdown, which schedules a lockdown instead of applying it at once. It records the
 * allowed players in Main.allowedPlayers and in config. It then starts a Countdown over the
 * players online now, running for Countdown.time, with Countdown.Color.Code put in front of
 * Countdown.Message as its text. When the Countdown expires it calls LockdownTimed.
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

public class Timed implements CommandExecutor {


    public void registerCommand() {
        Main.plugin.getServer().getPluginCommand("tlockdown").setExecutor(this);
    }


    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        String colorcode = Main.plugin.getString("Countdown.Color.Code");
        String messagefromconfig = Main.plugin.getString("Countdown.Message");
        // The message keeps its %num% placeholder; Countdown puts the remaining seconds in its
        // place on each tick.
        String finishedmessage = colorcode + messagefromconfig;
        int countdownTime = Main.plugin.getInt("Countdown.time");
        if (commandSender instanceof Player) {
            final Player p = ((Player) commandSender).getPlayer();
            if (p.hasPermission("lockdown.use")) {
                if (Main.lockdownEnabled) {
                    p.sendMessage(LockdownCmd.format("&cLockdown is already enabled.."));
                    return true;
                } else if (Main.lockdownEnabledTimed) {
                    p.sendMessage(LockdownCmd.format("&cA timer for has already been started.."));
                    return true;
                }                                                     //  Some checks
                // Set before the countdown starts, so a second /tlockdown or /lockdown from a
                // player is refused until Countdown clears the flag.
                Main.lockdownEnabledTimed = true;
                Main.allowedPlayers.add(p.getName());
                if (args.length > 0) {
                    for(int i = 0; i != args.length; i++) {
                        Main.allowedPlayers.add(args[i]);
                    }
                }
                // Saves the arguments plus the sender's name, and writes offline mode as true now
                // rather than when the countdown ends.
                ArrayList<String> players = new ArrayList<>(Arrays.asList(args));
                players.add(commandSender.getName());
                Main.plugin.set("Server.in.offline.allowed.by.command", players);   //
                Main.plugin.set("Server.in.offline.mode", true);                    //
                Main.plugin.saveConfig();                                           // Save the settings :)

                new Countdown(countdownTime, finishedmessage).start(new ArrayList<>(Bukkit.getOnlinePlayers()));

                return true;
            } else {
                p.sendMessage(ChatColor.RED + "You don't have permission for this..");
                return true;
        }
    } else { // Console executes this command
        // Console runs skip the permission and already-enabled checks and do not set
        // Main.lockdownEnabledTimed. Config is rewritten only when names are given, and the
        // console's own name is never added.
        if (args.length > 0) {
            for(int i = 0; i != args.length; i++) {
                Main.allowedPlayers.add(args[i]);
            }
            ArrayList<String> players = new ArrayList<>(Arrays.asList(args));
            Main.plugin.set("Server.in.offline.allowed.by.command", players);   //
            Main.plugin.set("Server.in.offline.mode", true);                    //
            Main.plugin.saveConfig();                                           // Save the settings :)
        }
        new Countdown(countdownTime, finishedmessage).start(new ArrayList<>(Bukkit.getOnlinePlayers()));
        return true;
    }
}
}
