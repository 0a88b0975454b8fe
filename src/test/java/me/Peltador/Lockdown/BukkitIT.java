/*
 * Drives the Bukkit side through a server process's console, one test per job: first start and
 * restore, /lockdown on and off, the timed countdown in each display type, the login gate, ping
 * replies and the update check. Each test seeds its own folder with the shipped config.yml,
 * sometimes edited. It then checks the printed lines or reads config.yml back. Extra words after a
 * joined name give that player permissions, and "op" makes the player an operator.
 */
package me.Peltador.Lockdown;

import static me.Peltador.Lockdown.Host.BUKKIT;
import static me.Peltador.Lockdown.Host.offline;
import static me.Peltador.Lockdown.Host.picture;
import static me.Peltador.Lockdown.Host.seed;
import static me.Peltador.Lockdown.Host.updates;
import static me.Peltador.Lockdown.Host.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Bukkit side's jobs, each through the stand-in server's console. */
public class BukkitIT {
    /**
     * A reply newer than the installed 1.0, with high priority. Host.updates swaps JAR for its own
     * /jar address, which serves the text "new jar".
     */
    private static final String NEWER = "{\"version\":\"2.0\",\"priority\":\"high\",\"updatenews\":\"Fixes\",\"download\":\"JAR\"}";
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call takes a new subfolder, so two hosts in one test never share a config.yml.
     */
    private Host start(String... edits) throws Exception {
        return new Host(BUKKIT, seed(folder.newFolder().toPath(), edits));
    }

    @Test
    public void startWritesConfigAndRestoresSavedLockdown() throws Exception {
        // Both hosts use the same folder, so the second one reads the config.yml the first one
        // saved. Carl's refusal shows the lockdown came back on start, and Bob's join shows its
        // allowed list did too.
        Path dir = folder.getRoot().toPath();
        try (Host host = new Host(BUKKIT, dir)) {
            // No config was seeded, so this proves the default config.yml was copied on first
            // start.
            assertTrue(host.config().contains("Countdown:"));
            host.run("/lockdown on Bob");
        }
        try (Host host = new Host(BUKKIT, dir)) {
            String out = host.run("join Carl", "join Bob");
            assertTrue(out, out.contains("Carl kicked: §cMaintenance in progress") && out.contains("Bob joined"));
        }
    }

    @Test
    public void lockdownOnKeepsTheAllowedListAndKicksTheRest() throws Exception {
        try (Host host = start()) {
            // Helper's permission lets him through a lockdown, and Admin's lockdown.use lets him
            // run the command; Carl has neither.
            host.run("join Carl", "join Helper join.server.during.maintenance", "join Admin lockdown.use");
            String out = host.run("Admin /lockdown on Bob");
            // The printed list holds the arguments first, then Helper with the bypass permission,
            // then the three Login.Access defaults. The sender is not in it, yet is saved to
            // config.yml.
            assertTrue(out, out.contains("Admin chat: §aLockdown enabled..")
                    && out.contains("Admin chat: [Bob, Helper, Default1, Default2, Default3]"));
            // Players already online are kicked with a capital P in "Progress", unlike the login
            // refusal's text. "2 of a max" counts Helper and Admin left online.
            assertTrue(out, out.contains("Carl kicked: §cMaintenance in Progress") && out.contains("There are 2 of a max"));
            String config = host.config();
            assertTrue(config, config.contains("mode: true") && config.contains("- Bob\n") && config.contains("- Admin\n"));
        }
    }

    @Test
    public void lockdownAndTimedLockdownRefusals() throws Exception {
        try (Host host = start()) {
            host.run("join Carl", "join Admin lockdown.use");
            assertTrue(host.run("Carl /lockdown on").contains("Carl chat: §cYou don't have permission for this.."));
            assertTrue(host.run("Carl /tlockdown").contains("Carl chat: §cYou don't have permission for this.."));
            // No argument shows the usage line, an unknown word gets the on/off hint, and off
            // before any lockdown is refused.
            assertTrue(host.run("/lockdown").contains("§8Usage: §b/Lockdown"));
            assertTrue(host.run("/lockdown maybe").contains("§7Choose either §aOn §7or §cOff"));
            assertTrue(host.run("/lockdown off").contains("§cLockdown isn't enabled.."));
            host.run("Admin /tlockdown");
            // While a countdown runs, both commands refuse a second start, from the console as
            // from a player.
            assertTrue(host.run("/lockdown on").contains("§cA timer for has already been started.."));
            assertTrue(host.run("Admin /tlockdown").contains("Admin chat: §cA timer for has already been started.."));
            // Eleven seconds let the ten-second countdown reach 0 and then lock. After that, both
            // commands report the lockdown as already on.
            host.run("wait 11");
            assertTrue(host.run("/lockdown on").contains("§cLockdown is already enabled.."));
            assertTrue(host.run("Admin /tlockdown").contains("Admin chat: §cLockdown is already enabled.."));
        }
    }

    @Test
    public void lockdownOffLetsEveryoneInAgain() throws Exception {
        try (Host host = start()) {
            host.run("/lockdown on Bob");
            String out = host.run("/lockdown off", "join Carl");
            assertTrue(out, out.contains("§aLockdown disabled..") && out.contains("Carl joined"));
            // Off writes mode false and clears the saved list, so the next start restores no
            // lockdown.
            assertTrue(host.config().contains("mode: false"));
            assertFalse(host.config().contains("- Bob"));
        }
    }

    @Test
    public void timedLockdownCountsDownInEachDisplayThenKicks() throws Exception {
        // Each row holds a Countdown.type value and the first and last lines its display must
        // show. The boss bar also shows colour, style and progress, falling from 1.0 at 10 to 0.0
        // at 0.
        String[][] displays = {
                {"actionbar", "Bob action bar: §4Lockdown in 10", "Bob action bar: §4Lockdown in 0"},
                {"scoreboard", "Bob scoreboard: [SIDEBAR Lockdown {§aTimer:=10}]", "Bob scoreboard: [SIDEBAR Lockdown {§aTimer:=0}]"},
                {"chat", "Bob chat: §4Lockdown in 10", "Bob chat: §4Lockdown in 0"},
                {"bossbar", "Bob boss bar: §f§4Lockdown in 10 [GREEN NOTCHED_20 1.0]", "Bob boss bar: §f§4Lockdown in 0 [GREEN NOTCHED_20 0.0]"}};
        for (String[] display : displays) {
            // Replaces the shipped actionbar type, so the first row leaves the config unchanged.
            try (Host host = start("type: actionbar=>type: " + display[0])) {
                host.run("join Bob", "join Admin lockdown.use");
                // The first count of 10 appears at once, within the command's own output.
                String out = host.run("Admin /tlockdown");
                assertTrue(out, out.contains(display[1]));
                out = host.run("wait 10");
                // At 0 nobody is kicked yet. The kick comes one second later, and Admin, who
                // started it, stays.
                assertTrue(out, out.contains(display[2]) && !out.contains("kicked"));
                out = host.run("wait 1");
                assertTrue(out, out.contains("Bob kicked: §cMaintenance in progress") && !out.contains("Admin kicked"));
            }
        }
    }

    @Test
    public void loginGateLetsInNamesUuidsAndPermissionHolders() throws Exception {
        try (Host host = start()) {
            // Three forms of entry: a lower-case name matching Bob, Dan's name-based offline UUID
            // with dashes, and Eve's without them.
            host.run("/lockdown on bob " + offline("Dan") + " " + offline("Eve").toString().replace("-", ""));
            String out = host.run("join Bob", "join Dan", "join Eve", "join Helper join.server.during.maintenance", "join Carl");
            assertTrue(out, out.contains("Bob joined") && out.contains("Dan joined") && out.contains("Eve joined")
                    && out.contains("Helper joined") && out.contains("Carl kicked: §cMaintenance in progress"));
        }
    }

    @Test
    public void pingShowsOfflineMotdThenTheLockdownReply() throws Exception {
        // Seeds the root folder directly so the two pictures can be written into it before the
        // host starts. The favicon switch is off in the shipped config.
        Path dir = seed(folder.getRoot().toPath(), "changeFavicon: false=>changeFavicon: true");
        picture(dir.resolve("Favicon.png"), 64, Color.RED);
        picture(dir.resolve("Favicon2.png"), 64, Color.BLUE);
        try (Host host = new Host(BUKKIT, dir)) {
            String out = host.run("join Bob", "ping");
            // The (\d) back-reference makes both motd lines come from the same numbered
            // Motd.offline entry, whichever one was picked.
            assertTrue(out, out.contains("version: Spigot 1.12.X (protocol 340)") && out.contains("players: 1/20 [Bob]")
                    && out.matches("(?s).*motd: §aLockdown Disabled(\\d)\n§aYAY\\1\n.*") && out.contains("icon: Favicon.png (64 x 64)"));
            out = host.run("/lockdown on Bob", "ping");
            // In lockdown the version text and protocol -1 replace the server's own, the player
            // list becomes the configured ping line, and the second picture is sent.
            assertTrue(out, out.contains("version: §c§cLockdown Enabled (protocol -1)") && out.contains("[§8§m Sorry only one line...]")
                    && out.matches("(?s).*motd: §cLockdown Enabled(\\d)\n§cSorry\\1\n.*") && out.contains("icon: Favicon2.png (64 x 64)"));
        }
    }

    @Test
    public void pingShowsTheNormalMotdAndLogsPictureErrors() throws Exception {
        // Active false keeps the server's plain motd. Only a 32-pixel lockdown picture exists, so
        // the normal one is missing.
        Path dir = seed(folder.getRoot().toPath(), "Active: true=>Active: false", "changeFavicon: false=>changeFavicon: true");
        picture(dir.resolve("Favicon2.png"), 32, Color.BLUE);
        try (Host host = new Host(BUKKIT, dir)) {
            String out = host.run("ping");
            assertTrue(out, out.contains("version: Spigot 1.12.X (protocol 340)") && out.contains("motd: A Minecraft Server")
                    && out.contains("[SEVERE] [Lockdown] Normal picture not found!") && out.contains("icon: none"));
            out = host.run("/lockdown on", "ping");
            // Once locked, the ping reports the size error for the lockdown picture and no longer
            // reports the normal one.
            assertTrue(out, out.contains("[SEVERE] [Lockdown] Lockdown picture error! Lockdown picture must be 64 x 64 to work!")
                    && !out.contains("Normal picture"));
        }
    }

    @Test
    public void updateCheckOutcomes() throws Exception {
        HttpServer server = updates(NEWER, new AtomicInteger());
        // Points the update address at the local server and turns on automatic download.
        try (Host host = start("https://pastebin.com/raw/JR3cD19w=>" + url(server, "/"), "Auto: false=>Auto: true")) {
            // Await only searches lines not yet read, and started has already consumed everything
            // up to Done. So these update lines must come after Done, and they are awaited here.
            assertTrue(host.await("Update downloaded").contains("Priority: §4High"));
            // Main.update wrote the fetched body into the server's update folder, under the plugin
            // jar's name.
            assertEquals("new jar", Files.readString(host.dir.resolve("plugins/update/Lockdown.jar")));
        } finally {
            server.stop(0);
        }
        // Each reply and the line it must log: the same version, an older version, a three-part
        // newer version and cut-off JSON.
        String[][] outcomes = {
                {"{\"version\":\"1.0\"}", "No updates found."},
                {"{\"version\":\"0.9\"}", "Warning: You are using a development build of this plugin!"},
                {"{\"version\":\"1.0.1\"}", "Found new version: 1.0.1!"},
                {"{\"version\":", "[WARNING] Invalid response received."}};
        for (String[] outcome : outcomes) {
            server = updates(outcome[0], new AtomicInteger());
            try (Host host = start("https://pastebin.com/raw/JR3cD19w=>" + url(server, "/"))) {
                host.await(outcome[1]);
            } finally {
                server.stop(0);
            }
        }
        // Port 1 on this machine refuses the connection, which must log the unreachable-server
        // error.
        try (Host host = start("https://pastebin.com/raw/JR3cD19w=>http://127.0.0.1:1/")) {
            host.await("[SEVERE] Update Server could not be reached!");
        }
    }

    @Test
    public void updateNoticeGoesToReceiversAndOps() throws Exception {
        HttpServer server = updates(NEWER, new AtomicInteger());
        // Swaps the first update receiver, six spaces deep, for Rita.
        try (Host host = start("https://pastebin.com/raw/JR3cD19w=>" + url(server, "/"), "\n      '0': Default1=>\n      '0': Rita")) {
            // Waits for the check to finish before anyone joins, so the notice is ready at join
            // time.
            host.await("Priority:");
            String out = host.run("join Rita", "join Olga op", "join Carl");
            // Rita is told as a listed receiver and Olga as an operator; Carl is neither and gets
            // no chat.
            assertTrue(out, out.contains("Rita chat: Found new version: 2.0") && out.contains("Rita chat: Priority: §4High")
                    && out.contains("Olga chat: Found new version: 2.0") && !out.contains("Carl chat"));
        } finally {
            server.stop(0);
        }
    }
}
