/*
 * Drives the lockdown countdown as a chain of one-shot tasks. Each countdown call schedules one
 * runnablelockdown step a second later, and that step starts a fresh Run for the next number. Once
 * the count reaches -1, enableLockdown turns lockdown on and disconnects players who are not on
 * the allowed list.
 */
package me.Peltador.Lockdown.bungee;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class Run {
    private ScheduledTask task;

    public void activate(int from) {
        countdown(from);
    }

    /**
     * Cancels the step that countdown(-1) has just scheduled, then checks each player's name,
     * dashed UUID and undashed UUID against allowedPlayers; kicked players see Motd.login.label.
     */
    private void enableLockdown() {
        task.cancel();
        Lockdown.lockdownEnabled = true;
        Lockdown.plugin.getProxy().getPlayers().stream().filter(p -> !Lockdown.allowedPlayers.contains(p.getName()) && !Lockdown.allowedPlayers.contains(p.getUniqueId() + "") && !Lockdown.allowedPlayers.contains((p.getUniqueId() + "").replaceAll("-", ""))).forEach(p -> p.disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', Lockdown.configuration.getString("Motd.login.label")))));
        Lockdown.plugin.getLogger().info(ChatColor.AQUA + "Lockdown Enabled");
        Lockdown.plugin.getLogger().info(ChatColor.AQUA + "Players with login access are " + Lockdown.allowedPlayers.toString());
    }
    public void countdown(int from) {
        // Takes a snapshot of the players online at each step. Example: activate(3) sends 3, 2 and
        // 1 one second apart, and lockdown turns on about four seconds in.
        ArrayList<ProxiedPlayer> players = new ArrayList<>(Lockdown.plugin.getProxy().getPlayers());
        this.task = Lockdown.plugin.getProxy().getScheduler().schedule(Lockdown.plugin,
                new runnablelockdown(from, players.toArray(new ProxiedPlayer[players.size()])) {
                }, 1, TimeUnit.SECONDS);
        this.task.getTask();
        if (from == -1)
            enableLockdown();
    }
}
