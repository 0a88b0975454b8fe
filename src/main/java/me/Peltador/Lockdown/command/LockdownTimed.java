/*
 * Switches the lockdown on when a timed countdown ends. It adds the config's Login.Access entries
 * and online permission holders to Main.allowedPlayers, sets Main.lockdownEnabled, and logs the
 * resulting list. Finally it kicks every online player not on that list.
 */
package me.Peltador.Lockdown.command;

import me.Peltador.Lockdown.Main;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

class LockdownTimed {
   public void activate() {
       int accessAmount = Main.plugin.getInt("Login.Access.Amount");
       for (int i = 0; i != accessAmount; i++) {
           if (!(Main.allowedPlayers.contains(Main.plugin.getString("Login.Access." + i))))
               Main.allowedPlayers.add(Main.plugin.getString("Login.Access." + i));
       }
       Bukkit.getOnlinePlayers().stream()
               .filter(player -> player.hasPermission("join.server.during.maintenance") && !Main.allowedPlayers.contains(player.getName()))
               .forEach(player -> Main.allowedPlayers.add(player.getName()));
       Main.lockdownEnabled = true;
       Bukkit.getLogger().info(ChatColor.AQUA + "Lockdown enabled!");
       Bukkit.getLogger().info(ChatColor.AQUA + "Players with login access are as follows:");
       Bukkit.getLogger().info(ChatColor.AQUA + Main.allowedPlayers.toString());      // Lets the user know who is on the allowed list


    // Keeps the same players as /lockdown on does (by name, dashed UUID or undashed UUID), but the
    // kick text here is Main.lockdownkickmessage.
    Bukkit.getOnlinePlayers().stream()
    .filter(p -> !(Main.allowedPlayers.contains(p.getName())
            || Main.allowedPlayers.contains(p.getUniqueId() + "")
            || Main.allowedPlayers.contains((p.getUniqueId() + "").replaceAll("-", ""))))
    .forEach(p -> p.kickPlayer(Main.lockdownkickmessage));
   }
}
