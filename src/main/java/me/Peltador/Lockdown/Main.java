/*
 * The Bukkit start, named by plugin.yml. On enable it copies config.yml into the data folder on first
 * start, reads the settings that the commands and the listener use (the keys bungee.Lockdown writes,
 * plus the Bukkit side's own), restores a lockdown that /lockdown on saved, registers both commands and
 * the listener, and runs the update check. The plugin field is the plug-in itself: the config is read, set and saved
 * through it.
 */
package me.Peltador.Lockdown;

import API.BossBar.BossBar;
import API.pingapi.PingAPI;
import API.pingapi.PingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.logging.Level;

import me.Peltador.Lockdown.Updater.Update;
import me.Peltador.Lockdown.command.LockdownCmd;
import me.Peltador.Lockdown.command.Timed;
import me.Peltador.Lockdown.listener.PreLoginEvent;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
    public static Main plugin;
    public static boolean lockdownEnabled;
    public static boolean lockdownEnabledTimed;
    public static final ArrayList<String> allowedPlayers = new ArrayList<>();
    //update receivers
    public static final ArrayList<String> allowedRecievers = new ArrayList<>();
    //actionbar, scoreboard, chat or bossbar
    public static String countdownType;
    public static BossBar bossBar;
    public static String lockdownkickmessage;
    //offline motd lines 1 and 2, lockdown motd lines 1 and 2
    public static final ArrayList<String> motdOffline1 = new ArrayList<>();
    public static final ArrayList<String> motdOffline2 = new ArrayList<>();
    public static final ArrayList<String> motdLockdown1 = new ArrayList<>();
    public static final ArrayList<String> motdLockdown2 = new ArrayList<>();
    //normal motd
    public static String motd;
    //player message during lockdown
    public static boolean playerMessageEnabled;
    public static String playerMessage;
    //ping lines
    public static boolean samples;
    public static final ArrayList<String> sample = new ArrayList<>();
    //favicon toggle, normal and lockdown favicon
    public static boolean favicons;
    public static String favicon;
    public static String favicon2;
    public static boolean updateAvailable;
    public static String updateMessage;
    public static String priorityMessage = "";
    public static String updateNews;
    public static String priority = "";
    public static String downloadUrl;

    @Override
    public void onEnable() {
        plugin = this;
        saveDefaultConfig();
        //a lockdown saved by /lockdown on
        lockdownEnabled = getBoolean("Server.in.offline.mode");
        if (lockdownEnabled) {
            allowedPlayers.addAll(getConfig().getStringList("Server.in.offline.allowed.by.command"));
            for (int i = 0; i != getInt("Login.Access.Amount"); i++)
                if (!allowedPlayers.contains(getString("Login.Access." + i))) allowedPlayers.add(getString("Login.Access." + i));
        }
        countdownType = getString("Countdown.type");
        lockdownkickmessage = ChatColor.translateAlternateColorCodes('&', getString("Motd.login.label"));
        for (int i = 0; i < getInt("Motd.offline.Amount"); i++) {
            motdOffline1.add(getString("Motd.offline." + i + ".1"));
            motdOffline2.add(getString("Motd.offline." + i + ".2"));
        }
        for (int i = 0; i < getInt("Motd.lockdown.Amount"); i++) {
            motdLockdown1.add(getString("Motd.lockdown." + i + ".1"));
            motdLockdown2.add(getString("Motd.lockdown." + i + ".2"));
        }
        motd = getServer().getMotd();
        playerMessageEnabled = getBoolean("Motd.Player.Message.Enabled");
        playerMessage = getString("Motd.Player.Message.message");
        samples = getBoolean("pingLines.changePingLines");
        sample.add(ChatColor.translateAlternateColorCodes('&', getString("pingLines.pingLines.0")));
        favicons = getBoolean("Favicon.changeFavicon");
        favicon = getString("Favicon.Favicon");
        favicon2 = getString("Favicon.newFavicon");
        for (int i = 0; i != getInt("Update.Check.receive.Amount"); i++)
            allowedRecievers.add(getString("Update.Check.receive." + i));
        new LockdownCmd().registerCommand();
        new Timed().registerCommand();
        new PreLoginEvent().registerEvents();
        if (getBoolean("Update.Check.enabled")) {
            try {
                new Update(this, true);
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not check for updates", e);
            }
        }
    }

    public String getString(String path) {
        return getConfig().getString(path);
    }

    public int getInt(String path) {
        return getConfig().getInt(path);
    }

    public boolean getBoolean(String path) {
        return getConfig().getBoolean(path);
    }

    public void set(String path, Object value) {
        getConfig().set(path, value);
    }

    /** Hands a listener to the ping library, which runs it on every server-list ping. */
    public static void registerListener(PingListener listener) {
        PingAPI.registerListener(listener);
    }

    /** Fetches the new jar into the server's update folder, from which the server installs it on its next start. */
    public static void update(URL url) throws IOException {
        File folder = plugin.getServer().getUpdateFolderFile();
        folder.mkdirs();
        try (InputStream in = url.openStream()) {
            Files.copy(in, new File(folder, plugin.getFile().getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        plugin.getLogger().info("Update downloaded into " + folder);
    }
}
