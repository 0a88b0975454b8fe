/*
 * Boots the proxy plugin. On enable it copies a bundled config.yml into the data folder if none
 * exists, and writes a full set of default keys when Enabled is not true. It then fills the static
 * lists and fields that the listener, the commands and the countdown classes read directly. Name
 * lists and MOTD line pairs come from numbered keys sized by an Amount key: for example,
 * Motd.lockdown.Amount 3 reads Motd.lockdown.0.1 through Motd.lockdown.2.2. After registering
 * handlers it can run the updater once and on a repeating timer, and with liveEdit on it reloads
 * display settings from disk every few seconds.
 */
package me.Peltador.Lockdown.bungee;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import me.Peltador.Lockdown.Updater.BungeeUpdater;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * All state is static so other classes read it without holding a reference; onEnable must run
 * before any listener or countdown touches it, since fields such as configuration and
 * lockdownEnabled start out null.
 */
public class Lockdown extends Plugin {

    private static boolean samples;
    /**
     * Filled at startup from Access.0 to Access.(Amount-1), the same keys as allowedAccess, but
     * the live-edit task does not refresh it.
     */
    public static final ArrayList < String > accessList = new ArrayList < > ();
    /**
     * Names or UUIDs that may log in while lockdown is on; onEnable fills it only when
     * Server.in.offline.mode is true at startup.
     */
    public static final ArrayList < String > allowedPlayers = new ArrayList < > ();
    //List for /Lockdown users
    static final ArrayList < String > allowedAccess = new ArrayList < > ();
    //List for update reciever
    static final ArrayList < String > allowedRecievers = new ArrayList < > ();
    //sample players
    public static final ArrayList < String > sample = new ArrayList < > ();
    //motd list
    static final ArrayList < String > motdOffline1 = new ArrayList < > ();
    /**
     * Index i of a line-1 list and the matching line-2 list hold the two lines of one MOTD, so
     * each pair must stay the same size; the ping handler uses one index for both.
     */
    static final ArrayList < String > motdOffline2 = new ArrayList < > ();
    static final ArrayList < String > motdLockdown1 = new ArrayList < > ();
    static final ArrayList < String > motdLockdown2 = new ArrayList < > ();
    //Config
    public static Configuration configuration;
    /**
     * Boxed Boolean: it stays null until onEnable reads Server.in.offline.mode, and unboxing it
     * before then throws NullPointerException.
     */
    public static Boolean lockdownEnabled;
    public static Plugin plugin;
    public static String updateMessage;
    public static String updateNews;
    public static String downloadUrl;
    //old favicon
    static String favicon;
    //lockdown message
    public static String message;
    //new favicon
    static String favicon2;
    //ping lines
    static boolean pinglines;
    //new favicon toggle
    static boolean favicons;
    public static Boolean updateAvailable;
    public static String priority = "";
    public static String priorityMessage = "";
    static File datafolder;
    private static String format(final String original) {
        return ChatColor.translateAlternateColorCodes('&', original);
    }
    /**
     * Turns literal backslash-u escapes in config text into characters, word by word. Text before
     * a word's first escape is kept; each escape then reads up to four hex digits and keeps
     * whatever follows them. A space follows each escape segment and each plain word, and the
     * final space is dropped. Example: the word a, then backslash-u-0041, then b becomes aAb.
     * Characters after the escape that are not hex make Integer.parseInt throw
     * NumberFormatException.
     */
    public static String parseUnicode(final String string) {
        final String[] words = string.split(" ");
        final StringBuilder text = new StringBuilder();
        for (String str : words) {
            // The two-character escape is swapped for a single marker glyph so the word can be
            // split on one character; a word that already contains that glyph is split at it too.
            str = str.replace("\\u", "◢");
            if (str.contains("◢")) {
                text.append(str, 0, str.indexOf("◢"));
                final String[] arr = str.split("◢");
                for (int i = 1; i < arr.length; i++) {
                    // At most four characters are read, so a shorter tail such as backslash-u-41
                    // decodes just 41 hex, which is 'A'.
                    final int digits = Math.min(4, arr[i].length());
                    final int hexVal = Integer.parseInt(arr[i].substring(0, digits), 16);
                    text.append((char) hexVal).append(arr[i].substring(digits)).append(" ");
                }
            } else text.append(str).append(" ");
        }
        // A string made only of spaces splits into no words, which leaves the builder empty;
        // deleteCharAt(-1) then throws StringIndexOutOfBoundsException.
        text.deleteCharAt(text.length() - 1);
        return text.toString();
    }

    /**
     * Order matters here: the file must exist before it is loaded, defaults are written before any
     * value is read, and the static lists are filled before the listener and commands are
     * registered.
     */
    public void onEnable() {
        //plugin instance
        plugin = this;
        //no update known yet
        updateAvailable = false;
        //create config if its the first start
        datafolder = getDataFolder();
        try {

            if (!getDataFolder().exists()) getDataFolder().mkdir();

            File file = new File(getDataFolder(), "config.yml");

            // The bundled default is copied only when no file exists, so an edited config.yml is
            // never overwritten.
            if (!file.exists()) try (InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //get config
        try {


            // A failed load is only printed, and configuration keeps its earlier value, which is
            // null on the first enable.
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(datafolder, "config.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // An absent or false Enabled key triggers this block. Each set overwrites whatever is
            // under that key, and Enabled is written true so the block runs only once.
            if (!configuration.getBoolean("Enabled")) {
                configuration.set("Enabled", true);
                //lockdown motd stuff
                configuration.set("Motd.lockdown.Amount", 3);
                //lockdown motd 1
                configuration.set("Motd.lockdown.0.1", "&cLockdown Enabled1");
                configuration.set("Motd.lockdown.0.2", "&cSorry1");
                //lockdown motd 2
                configuration.set("Motd.lockdown.1.1", "&cLockdown Enabled2");
                configuration.set("Motd.lockdown.1.2", "&cSorry2");
                //lockdown motd 3
                configuration.set("Motd.lockdown.2.1", "&cLockdown Enabled3");
                configuration.set("Motd.lockdown.2.2", "&cSorry3");
                //old lockdown message
                configuration.set("Motd.message", "&cLockdown Enabled");
                //normal kick reason
                configuration.set("Motd.login.label", "&cMaintenance in progress");
                configuration.set("Motd.login.Amount", 4);
                configuration.set("Motd.login.0", "&cKicked message default 1");
                configuration.set("Motd.login.1", "&cdefault2");
                configuration.set("Motd.login.2", "&cdefault3");
                configuration.set("Motd.login.3", "&cdefault4");
                //lockdown commands
                configuration.set("Access.Amount", 3);
                configuration.set("Access.0", "Default1");
                configuration.set("Access.1", "Default2");
                configuration.set("Access.2", "Default3");
                //player logins during lockdown
                configuration.set("Login.Access.Amount", 3);
                configuration.set("Login.Access.0", "Default1");
                configuration.set("Login.Access.1", "Default2");
                configuration.set("Login.Access.2", "Default3");
                //countdown
                configuration.set("Countdown.Color.Code", "&4");
                configuration.set("Countdown.time", 10);
                configuration.set("Countdown.Message", "Lockdown in %num%");
                configuration.set("Countdown.Message", "Lockdown in %num%");
                //offline motd
                configuration.set("Motd.offline.Active", true);
                configuration.set("Motd.offline.Amount", 3);
                configuration.set("Motd.offline.0.1", "&aLockdown Disabled1");
                configuration.set("Motd.offline.0.2", "&aYAY1");
                configuration.set("Motd.offline.1.1", "&aLockdown Disabled2");
                configuration.set("Motd.offline.1.2", "&aYAY2");
                configuration.set("Motd.offline.2.1", "&aLockdown Disabled3");
                configuration.set("Motd.offline.2.2", "&aYAY3");
                //updating
                configuration.set("Update.Check.enabled", true);
                configuration.set("Update.Check.receive.Amount", 3);
                configuration.set("Update.Check.receive.0", "Default1");
                configuration.set("Update.Check.receive.1", "Default2");
                configuration.set("Update.Check.receive.2", "Default3");
                //player message
                configuration.set("Motd.Player.Message.Enabled", true);
                configuration.set("Motd.Player.Message.message", "&cLockdown Enabled");
                //live version of the plugin
                configuration.set("liveEdit.Enabled", false);
                configuration.set("liveEdit.check", 6L);
                //favicon
                configuration.set("Favicon.changeFavicon", false);
                configuration.set("Favicon.Favicon", "Favicon.png");
                configuration.set("Favicon.newFavicon", "Favicon2.png");
                //pinglines
                configuration.set("pingLines.changePingLines", true);
                configuration.set("pingLines.pingLines.0", "&8&m Sorry only one line...");
                //players who login whilst offline or enabled dring lockdown
                configuration.set("Server.in.offline.mode", false);
                // This whitelist is stored as a YAML list rather than as numbered keys and is read
                // back with getList below.
                final ArrayList < String > list = new ArrayList < > ();
                list.add("Default1");
                list.add("Default2");
                list.add("Default3");
                configuration.set("Server.in.offline.allowed.by.command", list);
                //check for updates every * amount of minuites
                configuration.set("Update.Check.timer.On", true);
                configuration.set("Update.Check.timer.Minutes", 60);
                //save modifications
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, new File(getDataFolder(), "config.yml"));

            }
        } catch (final Exception e) {
            e.printStackTrace();

        }
        //combine two lists into 1
        lockdownEnabled = configuration.getBoolean("Server.in.offline.mode");
        // Example: allowed.by.command [A, B] with Login.Access.0 to 2 as [B, C, D] gives [A, B, C,
        // D]. Command-list names are added first as they are, and login names are skipped if
        // already present.
        if (lockdownEnabled) {
            final int loginAmount = configuration.getInt("Login.Access.Amount");
            if (configuration.getList("Server.in.offline.allowed.by.command") != null)
                for (int i = 0; i < configuration.getList("Server.in.offline.allowed.by.command").size(); i++) allowedPlayers.add((String) configuration.getList("Server.in.offline.allowed.by.command").get(i));
            for (int i = 0; i != loginAmount; i++)
                if (!allowedPlayers.contains(configuration.getString("Login.Access." + i))) allowedPlayers.add(configuration.getString("Login.Access." + i));
        }
        //set the favicon and ping options
        samples = configuration.getBoolean("pingLines.changePingLines");
        favicons = configuration.getBoolean("Favicon.changeFavicon");
        favicon2 = configuration.getString("Favicon.newFavicon");
        favicon = configuration.getString("Favicon.Favicon");
        message = parseUnicode(configuration.getString("Motd.message"));
        pinglines = configuration.getBoolean("pingLines.changePingLines");
        boolean liveEditEnabled = configuration.getBoolean("liveEdit.Enabled");

        // Access names are appended without deduplication, and accessList receives the same names
        // again further down.
        for (int i = 0; i != configuration.getInt("Access.Amount"); i++)
            allowedAccess.add(configuration.getString("Access." + i));
        // Only index 0 is read, matching the ping handler's use of sample.get(0). Colors are
        // translated here before escapes, whereas the MOTD lists keep their & codes for the
        // listener to translate.
        for (int i = 0; i != 1; i++)
            sample.add(parseUnicode(format(configuration.getString("pingLines.pingLines." + i))));
        // Each MOTD Amount must be at least 1, because the ping handler calls Random.nextInt on
        // the list size, and nextInt(0) throws IllegalArgumentException.
        for (int i = 0; i < configuration.getInt("Motd.offline.Amount"); i++) {
            motdOffline1.add(i, parseUnicode(configuration.getString("Motd.offline." + i + ".1")));
            motdOffline2.add(i, parseUnicode(configuration.getString("Motd.offline." + i + ".2")));
        }
        for (int i = 0; i < configuration.getInt("Motd.lockdown.Amount"); i++) {
            motdLockdown1.add(i, parseUnicode(configuration.getString("Motd.lockdown." + i + ".1")));
            motdLockdown2.add(i, parseUnicode(configuration.getString("Motd.lockdown." + i + ".2")));
        }
        //register the listener
        getProxy().getPluginManager().registerListener(this, new LockdownListener());
        //register the lockdown command
        getProxy().getPluginManager().registerCommand(this, new Commands());
        getProxy().getPluginManager().registerCommand(this, new TimedCommands());
        getLogger().info(ChatColor.AQUA + "Loaded and ready to go!");
        getLogger().info(ChatColor.AQUA + "These player(s) have access to Lockdown command " + allowedAccess.toString());
        //collect the command access names
        final int accessAmount = configuration.getInt("Access.Amount");
        for (int i = 0; i != accessAmount; i++) accessList.add(configuration.getString("Access." + i));
        // onJoin matches these receivers by player name or by dashed UUID string.
        for (int i = 0; i != configuration.getInt("Update.Check.receive.Amount"); i++)
            allowedRecievers.add(configuration.getString("Update.Check.receive." + i));
        //workout if they want updating!
        if (configuration.getBoolean("Update.Check.enabled")) this.runupdater(plugin);
        //timer
        if (configuration.getBoolean("Update.Check.timer.On")) {
            // The first timed check runs 60 minutes after enable, then every
            // Update.Check.timer.Minutes minutes.
            getProxy().getScheduler().schedule(this, () -> this.runupdater(plugin), 60, configuration.getLong("Update.Check.timer.Minutes"), TimeUnit.MINUTES);
        }
        if (liveEditEnabled) {
            // Starting 2 seconds after enable and repeating every liveEdit.check seconds, this
            // reloads config.yml and rebuilds the MOTD pairs, favicon settings, version message
            // and sample line. The period is read once here, so changing it needs a restart.
            // lockdownEnabled, allowedPlayers and the update receivers are not reread.
            getProxy().getScheduler().schedule(this, () -> {
                try {
                    configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "config.yml"));
                    motdLockdown1.clear();
                    motdLockdown2.clear();
                    for (int i = 0; i < configuration.getInt("Motd.lockdown.Amount"); i++) {
                        motdLockdown1.add(i, parseUnicode(configuration.getString("Motd.lockdown." + i + ".1")));
                        motdLockdown2.add(i, parseUnicode(configuration.getString("Motd.lockdown." + i + ".2")));
                    }
                    samples = configuration.getBoolean("pingLines.changePingLines");
                    favicons = configuration.getBoolean("Favicon.changeFavicon");
                    favicon2 = configuration.getString("Favicon.newFavicon");
                    favicon = configuration.getString("Favicon.Favicon");
                    message = parseUnicode(configuration.getString("Motd.message"));
                    pinglines = configuration.getBoolean("pingLines.changePingLines");
                    // Names are only ever added, so a name removed from the file stays in
                    // allowedAccess until restart.
                    for (int i = 0; i != configuration.getInt("Access.Amount"); i++)
                        if (!allowedAccess.contains(configuration.getString("Access." + i)))
                            allowedAccess.add(configuration.getString("Access." + i));
                    motdOffline1.clear();
                    motdOffline2.clear();
                    for (int i = 0; i < configuration.getInt("Motd.offline.Amount"); i++) {
                        motdOffline1.add(i, parseUnicode(configuration.getString("Motd.offline." + i + ".1")));
                        motdOffline2.add(i, parseUnicode(configuration.getString("Motd.offline." + i + ".2")));
                    }
                    sample.clear();
                    for (int i = 0; i != 1; i++)
                        sample.add(parseUnicode(format(configuration.getString("pingLines.pingLines." + i))));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }, 2, configuration.getLong("liveEdit.check"), TimeUnit.SECONDS);
        }
    }

    /**
     * Any exception from the updater is caught and printed, so a failed check does not abort
     * onEnable.
     */
    private void runupdater(final Plugin plugin) {
        try {
            new BungeeUpdater(plugin).run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
