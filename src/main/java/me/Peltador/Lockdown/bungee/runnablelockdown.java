/*
 * Runs one step of the countdown: it logs the current number and sends it to a fixed set of
 * players, decrements the count, and hands the new value to a fresh Run, which schedules the next
 * step.
 */
package me.Peltador.Lockdown.bungee;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public abstract class runnablelockdown implements Runnable {
    private final ProxiedPlayer[] players;
    private int remaining;

    public runnablelockdown(int from, ProxiedPlayer... players) {
        this.remaining = from;
        this.players = players;
    }
    private static String format(final String original) {
        return ChatColor.translateAlternateColorCodes('&', original);
    }

    @Override
    public void run() {
        // The color code is prefixed before parseUnicode, and & codes are translated only after
        // %num% has been replaced.
        final String countdownMessage = Lockdown.parseUnicode(Lockdown.configuration.getString("Countdown.Color.Code") + Lockdown.configuration.getString("Countdown.Message"));

        // A negative starting count, such as activate(-5), only logs and returns, ending the chain
        // without scheduling another step.
        if (this.remaining < 0 ) {
            Lockdown.plugin.getLogger().info(ChatColor.AQUA + "Enabling Lockdown");
            Lockdown.plugin.getLogger().info(ChatColor.AQUA + "Please Wait...");
            this.remaining = -1;
            return;
        }
        // Zero is not announced; that step only moves the count to -1, which makes Run enable
        // lockdown.
        if (remaining != 0) {
            Lockdown.plugin.getLogger().info(format(countdownMessage.replace("%num%", this.remaining + "")));
            String message = format(countdownMessage.replace("%num%", this.remaining + ""));

            for (int i = 0; i != players.length; i++) {

                players[i].sendMessage(new TextComponent(message));
            }
        }
        this.remaining--;

        new Run().countdown(this.remaining);
    }
}
