/*
 * Drives the proxy side through a proxy process's console, one test per job: first start and
 * restore, /Lockdown on and off from a player or the console, and the timed countdown. It also
 * covers the login gate with its random kick texts, update notices and rechecks, ping replies and
 * live config edits. Each test starts on its own folder seeded from the shipped config.yml. Proxy
 * chat and kick texts arrive with a leading §f, which the expected strings include.
 */
package me.Peltador.Lockdown;

import static me.Peltador.Lockdown.Host.PROXY;
import static me.Peltador.Lockdown.Host.offline;
import static me.Peltador.Lockdown.Host.picture;
import static me.Peltador.Lockdown.Host.seed;
import static me.Peltador.Lockdown.Host.updates;
import static me.Peltador.Lockdown.Host.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The proxy side's jobs, each through the stand-in proxy's console. */
public class BungeeIT {
    /**
     * Swaps the first two-space-indented Default1 entry for Admin. The tests that use this let
     * Admin run the commands while Carl stays refused.
     */
    private static final String ADMIN = "\n  '0': Default1=>\n  '0': Admin";
    /**
     * A newer reply: version 2.0 over the installed 1.0, high priority, and JAR turned into the
     * local /jar address.
     */
    private static final String NEWER = "{\"version\":\"2.0\",\"priority\":\"high\",\"updatenews\":\"Fixes\",\"download\":\"JAR\"}";
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** Starts on a config whose defaults the proxy has written already, so that the edits stay. */
    private Host start(String... edits) throws Exception {
        // The extra edit goes last, after the caller's edits. It turns the settings header into an
        // Enabled: true line, and the rest of that header line stays a comment after the new #.
        String[] all = Arrays.copyOf(edits, edits.length + 1);
        all[edits.length] = "# Lockdown settings=>Enabled: true\n#";
        return new Host(PROXY, seed(folder.newFolder().toPath(), all));
    }

    private static String line(String out, String start) {
        // Returns the first printed line with that prefix, or an empty string when none has it, so
        // a startsWith check fails instead of throwing.
        return Arrays.stream(out.split("\n")).filter(l -> l.startsWith(start)).findFirst().orElse("");
    }

    @Test
    public void startWritesDefaultsAndRestoresSavedLockdown() throws Exception {
        // With nothing seeded, the first start must write its defaults, Enabled: true among them,
        // and run its update search during start.
        Path dir = folder.getRoot().toPath();
        try (Host host = new Host(PROXY, dir)) {
            assertTrue(host.started, host.config().contains("Enabled: true") && host.started.contains("Searching for updates..."));
            host.run("/Lockdown on Bob");
        }
        try (Host host = new Host(PROXY, dir)) {
            // The second proxy reads the saved lockdown: Carl is refused, and Bob, saved by
            // /Lockdown on, gets in.
            String out = host.run("join Carl", "join Bob");
            assertTrue(out, out.contains("Carl kicked: ") && out.contains("Bob joined"));
        }
    }

    @Test
    public void lockdownOnByAccessPlayerOrConsoleKicksTheRest() throws Exception {
        try (Host host = start(ADMIN)) {
            host.run("join Carl", "join Admin");
            String out = host.run("Admin /Lockdown on Bob");
            // Admin, the sender, is neither kicked nor left out of the saved list beside Bob.
            assertTrue(out, out.contains("Admin chat: §bLockdown enabled") && out.contains("Carl kicked: §f§cMaintenance in progress")
                    && !out.contains("Admin kicked"));
            String config = host.config();
            assertTrue(config, config.contains("mode: true") && config.contains("- Bob\n") && config.contains("- Admin\n"));
            // After off, three players join. On from the console, with a lower-case "dora" and
            // Dan's dashed offline UUID, keeps those two online and kicks Carl.
            out = host.run("/Lockdown off", "join Carl", "join Dora", "join Dan", "/Lockdown on dora " + offline("Dan"));
            assertTrue(out, out.contains("§bLockdown enabled") && out.contains("Carl kicked: §f§cMaintenance in progress")
                    && !out.contains("Dora kicked") && !out.contains("Dan kicked"));
        }
    }

    @Test
    public void lockdownRefusals() throws Exception {
        try (Host host = start(ADMIN)) {
            host.run("join Carl", "join Admin");
            assertTrue(host.run("Carl /Lockdown on").contains("Carl chat: §cYou do not have permissions!"));
            // The console and Admin get the same usage line for no argument and for an unknown
            // word, and the same refusal for off while unlocked.
            for (String sender : new String[] {"", "Admin "}) {
                assertTrue(host.run(sender + "/Lockdown").contains("Please do /Lockdown on/off [PlayerNames or UUID]"));
                assertTrue(host.run(sender + "/Lockdown maybe").contains("Please do /Lockdown on/off [PlayerNames or UUID]"));
                assertTrue(host.run(sender + "/Lockdown off").contains("§cLockdown isn't enabled.."));
            }
        }
    }

    @Test
    public void lockdownOffLetsEveryoneIn() throws Exception {
        try (Host host = start()) {
            host.run("/Lockdown on Bob");
            String out = host.run("/Lockdown off", "join Carl");
            assertTrue(out, out.contains("§bLockdown disabled") && out.contains("Carl joined"));
            assertTrue(host.config().contains("mode: false"));
            assertFalse(host.config().contains("- Bob"));
        }
    }

    @Test
    public void timedLockdownCountsDownInChatThenKicks() throws Exception {
        try (Host host = start(ADMIN)) {
            host.run("join Carl", "join Admin");
            // Carl, who has no access, gets the permission error and starts nothing.
            assertTrue(host.run("Carl /tLockdown").contains("Carl chat: §f§cPermission Error"));
            // Unlike on Bukkit, the first count of 10 shows only after a second. It goes to
            // everyone, Carl included.
            String out = host.run("Admin /tLockdown Bob", "wait 1");
            assertTrue(out, out.contains("Carl chat: §f§4Lockdown in 10"));
            out = host.run("wait 9");
            // Ten seconds in, the count has reached 1 and nobody is kicked. The next second locks
            // and kicks Carl, while Admin stays.
            assertTrue(out, out.contains("Carl chat: §f§4Lockdown in 1") && !out.contains("kicked"));
            out = host.run("wait 1");
            assertTrue(out, out.contains("Carl kicked: §f§cMaintenance in progress") && !out.contains("Admin kicked"));
        }
    }

    @Test
    public void loginGateRefusesWithARandomLoginMessage() throws Exception {
        try (Host host = start()) {
            // Bob is named and Dan is given by his undashed offline UUID; both are let in below.
            host.run("/Lockdown on Bob " + offline("Dan").toString().replace("-", ""));
            String out = host.run("join Bob", "join Dan");
            assertTrue(out, out.contains("Bob joined") && out.contains("Dan joined"));
            String[] joins = new String[20];
            Arrays.fill(joins, "join Carl");
            // Twenty refused joins, with colour codes stripped. The set must hold more than one
            // text and only the four shipped login messages, so the text is picked anew per
            // attempt.
            Set<String> kicks = Arrays.stream(host.run(joins).split("\n")).filter(l -> l.startsWith("Carl kicked: "))
                    .map(l -> l.replaceAll("§.", "")).collect(Collectors.toSet());
            assertTrue(kicks.toString(), kicks.size() > 1 && Set.of("Carl kicked: Kicked message default 1", "Carl kicked: default2",
                    "Carl kicked: default3", "Carl kicked: default4").containsAll(kicks));
        }
    }

    @Test
    public void updateNoticeGoesToReceivers() throws Exception {
        HttpServer server = updates(NEWER, new AtomicInteger());
        // Swaps the first update receiver, six spaces deep, for Rita. No wait is needed, since the
        // proxy finishes its check during start.
        try (Host host = start("https://pastebin.com/raw/JR3cD19w=>" + url(server, "/"), "\n      '0': Default1=>\n      '0': Rita")) {
            String out = host.run("join Rita", "join Carl");
            // Carl is not a receiver and gets no chat at all.
            assertTrue(out, out.contains("Rita chat: §fFound new version: 2.0") && out.contains("Rita chat: §fPriority: §4High")
                    && !out.contains("Carl chat"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pingShowsTheLockdownReplyAndTheOfflineMotd() throws Exception {
        try (Host host = start("changeFavicon: false=>changeFavicon: true")) {
            picture(host.dir.resolve("Favicon.png"), 64, Color.RED);
            picture(host.dir.resolve("Favicon2.png"), 64, Color.BLUE);
            String open = host.run("join Bob", "ping");
            // The (\d) back-reference ties both motd lines to one numbered entry. The icon is
            // printed as picture data, so only its prefix is checked.
            assertTrue(open, open.matches("(?s).*motd: §f§aLockdown Disabled(\\d)\n§aYAY\\1\n.*") && line(open, "icon: ").startsWith("icon: picture"));
            String locked = host.run("/Lockdown on Bob", "ping");
            assertTrue(locked, locked.contains("version: §c§cLockdown Enabled (protocol -1)") && locked.contains("[§8§m Sorry only one line...]")
                    && locked.matches("(?s).*motd: §f§cLockdown Enabled(\\d)\n§cSorry\\1\n.*") && line(locked, "icon: ").startsWith("icon: picture"));
            // The two icon lines must differ, which shows the locked ping sends the other picture.
            assertNotEquals(line(open, "icon: "), line(locked, "icon: "));
        }
    }

    @Test
    public void updateCheckOutcomesAndTimer() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = updates(NEWER, hits);
        try (Host host = start("https://pastebin.com/raw/JR3cD19w=>" + url(server, "/"))) {
            // The first check runs during start, so its result is in started.
            assertTrue(host.started, host.started.contains("Found new version: 2.0! (Your version is 1.0)") && host.started.contains("Priority: §4High"));
            // Through 3599 seconds there is still one request, and the 3600th second brings a
            // second one, so the proxy checks again after an hour.
            host.run("wait 3599");
            assertEquals(1, hits.get());
            host.run("wait 1");
            assertEquals(2, hits.get());
        } finally {
            server.stop(0);
        }
        // The proxy logs each outcome during start, so each is looked for in started.
        String[][] outcomes = {
                {"{\"version\":\"1.0\"}", "No updates found."},
                {"{\"version\":\"0.9\"}", "Warning: You are using a development build of this plugin!"},
                {"{\"version\":", "[WARNING] [Lockdown] Invalid response received."}};
        for (String[] outcome : outcomes) {
            server = updates(outcome[0], new AtomicInteger());
            try (Host host = start("https://pastebin.com/raw/JR3cD19w=>" + url(server, "/"))) {
                assertTrue(host.started, host.started.contains(outcome[1]));
            } finally {
                server.stop(0);
            }
        }
        // Port 1 on this machine refuses the connection, which must log the unreachable-server
        // error.
        try (Host host = start("https://pastebin.com/raw/JR3cD19w=>http://127.0.0.1:1/")) {
            assertTrue(host.started, host.started.contains("[SEVERE] [Lockdown] Update Server could not be reached!"));
        }
    }

    @Test
    public void liveEditAppliesConfigChanges() throws Exception {
        // Turns the shipped Enabled: false on. With it on, the file rewritten below takes effect
        // while the proxy runs, within the two seconds waited.
        try (Host host = start("Enabled: false=>Enabled: true")) {
            Path config = host.dir.resolve("plugins/Lockdown/config.yml");
            // Rewrites the saved file: new offline motd text, Nora in place of the first two-space
            // Default1 entry, and favicons on.
            Files.writeString(config, host.config().replace("&aLockdown Disabled", "&aOpen again").replace("\n  '0': Default1", "\n  '0': Nora")
                    .replace("changeFavicon: false", "changeFavicon: true"));
            picture(host.dir.resolve("Favicon.png"), 64, Color.RED);
            // Nora had no access at start, so her working /Lockdown on shows the reload reached
            // the access list too.
            String out = host.run("wait 2", "ping", "join Nora", "Nora /Lockdown on");
            assertTrue(out, out.matches("(?s).*motd: §f§aOpen again(\\d)\n§aYAY\\1\n.*") && line(out, "icon: ").startsWith("icon: picture")
                    && out.contains("Nora chat: §bLockdown enabled"));
        }
    }
}
