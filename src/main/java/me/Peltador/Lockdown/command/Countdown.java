/*
 * Runs a once-per-second countdown for a fixed set of players and, when it passes zero, turns on
 * the lockdown through LockdownTimed. The public start(ArrayList) turns the list into an array and
 * hands it to the private varargs start, which schedules a repeating BukkitRunnable. On each tick
 * the runnable decrements the from field and shows the value through the display chosen by
 * Main.countdownType: action bar, sidebar scoreboard, chat or boss bar. Boss-bar mode keeps its
 * bar in the static Main.bossBar, which is created on the first tick and cleared at the end. The
 * finishing step also resets Main.lockdownEnabledTimed so another timer or lockdown can be
 * started.
 */
package me.Peltador.Lockdown.command;

import API.BossBar.BossBarAPI;

import java.util.ArrayList;

import me.Peltador.Lockdown.Main;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

class Countdown {
    private final String message;
    /**
     * Remaining count, kept between ticks and decremented by the scheduled task before each
     * display.
     */
    private int from;
    public Countdown(int from, String message) {
        // Stored one higher because run() decrements before it displays: with from = 10 the first
        // tick shows 10 and the eleventh shows 0. The twelfth tick, 11 seconds after start,
        // activates the lockdown.
        this.from = from + 1;
        this.message = message;
    }

    /**
     * Translates '&'-prefixed color codes into Minecraft section-sign codes so config text can
     * carry colors.
     */
    private static String format(String original) {
        return ChatColor.translateAlternateColorCodes('&', original);
    }

    /**
     * The players array is fixed when start is called, so anyone who joins later gets no countdown
     * display and is never added to the boss bar.
     */
    private void start(Player... players) {
            // Scheduled with no initial delay and a 20-tick period, so the first value appears at
            // once and each later one about a second apart at the normal 20 ticks per second.
            new BukkitRunnable() {

                @Override
                public void run() {
                    // Reached only on the tick after the one that displayed 0. cancel() stops
                    // further runs of the timer before the lockdown is activated.
                    if (from < 1) {
                        cancel();
                        new LockdownTimed().activate();
                        Bukkit.getLogger().info("Lockdown Enabled by timed command");
                        // Only the boss bar is torn down here, so the other modes leave their last
                        // display in place. Setting Main.bossBar to null makes the next countdown
                        // create a fresh bar instead of updating this one.
                        if (Main.countdownType.equals("bossbar")) {
                            for (Player p : players) {
                            Main.bossBar.removePlayer(p);
                            }
                            Main.bossBar = null;
                        }
            // Clearing the timed flag lets /tlockdown and /lockdown accept new requests; from here
            // on, Main.lockdownEnabled, which activate() set, is what refuses them.
            Main.lockdownEnabledTimed = false;
                        return;
                    }
                    from = from - 1;
                    switch (Main.countdownType) {
                        case "actionbar":
                            for (final Player player : players) {
                                // The last segment of the server implementation package, such as
                                // v1_12_R1, picks the matching version-specific ActionBar. On any
                                // version not listed, no case matches and nothing is sent to that
                                // player.
                                String version = Bukkit.getServer().getClass().getPackage().getName();
                                version = version.substring(version.lastIndexOf('.') + 1);
                                switch (version) {
                                    case "v1_12_R1":
                                        new me.Peltador.Lockdown.command.v1_12_R1.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                    case "v1_11_R1":
                                        new me.Peltador.Lockdown.command.v1_11_R1.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                    case "v1_10_R1":
                                        new me.Peltador.Lockdown.command.v1_10_R1.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                    case "v1_8_R3":
                                        new me.Peltador.Lockdown.command.v1_8_R3.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                    case "v1_9_R1":
                                        new me.Peltador.Lockdown.command.v1_9_R1.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                    case "v1_9_R2":
                                        new me.Peltador.Lockdown.command.v1_9_R2.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                    case "v1_8_R2":
                                        new me.Peltador.Lockdown.command.v1_8_R2.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                    case "v1_8_R1":
                                        new me.Peltador.Lockdown.command.v1_8_R1.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                }
                            }
                            break;

                        case "scoreboard":
                            for (final Player player : players) {
                                // Every tick builds a new scoreboard for each player and replaces
                                // the player's current one. It has a single sidebar line,
                                // "Timer:", whose score is the remaining count, and its title
                                // comes from the config key
                                // Timed.lockdown.scoreboard.Name.Of.Board.
                                ScoreboardManager manager = Bukkit.getScoreboardManager();
                                Scoreboard board = manager.getNewScoreboard();
                                Objective objective = board.registerNewObjective("test", "dummy");
                                objective.setDisplaySlot(DisplaySlot.SIDEBAR);
                                objective.setDisplayName(Main.plugin.getString("Timed.lockdown.scoreboard.Name.Of.Board"));
                                Score score = objective.getScore(ChatColor.GREEN + "Timer:");
                                score.setScore(from);
                                player.setScoreboard(board);
                            }
                            break;

                        case "chat":
                            for (final Player player : players) {
                                player.sendMessage(format(message.replace("%num%", from + "")));
                            }
                            break;

                        case "bossbar":
                            // Progress is the remaining count divided by Countdown.time: with
                            // Countdown.time 10, the first tick (from 10) gives 1.0 and from 5
                            // gives 0.5.
                            if (Main.bossBar == null) {
                                // One shared bar for all players, so every player's bar gets updated and removed
                                Main.bossBar = BossBarAPI.addBar(
                                        new TextComponent(ChatColor.translateAlternateColorCodes('&', message.replace("%num%", from + ""))),
                                        BossBarAPI.Color.GREEN,
                                        BossBarAPI.Style.NOTCHED_20,
                                        (float) from / Main.plugin.getInt("Countdown.time"));
                                for (final Player player : players) {
                                    Main.bossBar.addPlayer(player);
                                }
                            } else {
                                // Later ticks update the existing shared bar in place, and the
                                // text is passed as the JSON serialization of the TextComponent.
                                Main.bossBar.setProgress((float) from / Main.plugin.getInt("Countdown.time"));
                                Main.bossBar.setMessage(ComponentSerializer.toString(new TextComponent(ChatColor.translateAlternateColorCodes('&', message.replace("%num%", from + "")))));
                            }
                            break;

                        // Any unrecognised countdownType falls back to the action bar; here the
                        // version string is worked out once before the player loop rather than
                        // once per player.
                        default:
                            String version = Bukkit.getServer().getClass().getPackage().getName();
                            version = version.substring(version.lastIndexOf('.') + 1);
                            for (final Player player : players) {
                                switch (version) {
                                    case "v1_12_R1":
                                        new me.Peltador.Lockdown.command.v1_12_R1.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                    case "v1_11_R1":
                                        new me.Peltador.Lockdown.command.v1_11_R1.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                    case "v1_10_R1":
                                        new me.Peltador.Lockdown.command.v1_10_R1.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                    case "v1_8_R3":
                                        new me.Peltador.Lockdown.command.v1_8_R3.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                    case "v1_9_R1":
                                        new me.Peltador.Lockdown.command.v1_9_R1.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                    case "v1_9_R2":
                                        new me.Peltador.Lockdown.command.v1_9_R2.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                    case "v1_8_R2":
                                        new me.Peltador.Lockdown.command.v1_8_R2.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                    case "v1_8_R1":
                                        new me.Peltador.Lockdown.command.v1_8_R1.ActionBar(message.replace("%num%", from + "")).send(player);
                                        break;
                                }
                            }
                            break;
                    }
                    // Every tick also writes the current countdown line, with its colors
                    // translated, to the plugin logger.
                    Main.plugin.getLogger().info(format(message.replace("%num%", from + "")));
                }
            }.runTaskTimer(Main.plugin, 0, 20L);
    }

    /**
     * Copies the list into an array, so later changes to the list do not affect a countdown that
     * is already running.
     */
    public void start(ArrayList<Player> list) {
        start(list.toArray(new Player[list.size()]));
    }
}
