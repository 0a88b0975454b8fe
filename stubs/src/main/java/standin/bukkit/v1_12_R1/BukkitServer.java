/*
 * Stand-in for a Bukkit/Spigot Minecraft server (no registry serves one). It loads the jars in plugins/
 * as a server does (reads plugin.yml, creates the main class through a class loader of its own, enables
 * it), hands each plugin.yml command to its executor, calls the @EventHandler methods of registered
 * listeners, answers pings through the ping library, and takes the console words of standin.Console.
 * Its package ends in the server version the plug-in reads. Each JAR given is copied into plugins/:
 * java -cp 'stubs/target/stubs.jar:stubs/target/lib/*' standin.bukkit.v1_12_R1.BukkitServer JAR...
 */
package standin.bukkit.v1_12_R1;

import API.pingapi.PingAPI;
import API.pingapi.PingReply;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.CachedServerIcon;

import standin.Console;

public class BukkitServer implements Server, PluginManager, Console.Host {
    private static final int MAX_PLAYERS = 20;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }
    };

    public static void main(String[] args) throws Exception {
        Console.printLogs();
        BukkitServer server = new BukkitServer();
        Bukkit.setServer(server);
        Path plugins = Files.createDirectories(Paths.get("plugins"));
        for (String jar : args)
            Files.copy(Paths.get(jar), plugins.resolve(Paths.get(jar).getFileName()), StandardCopyOption.REPLACE_EXISTING);
        for (File jar : plugins.toFile().listFiles((dir, name) -> name.endsWith(".jar"))) {
            try {
                server.load(jar);
            } catch (Exception e) {
                server.logger.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        server.logger.info("Done. Console words: join NAME [op] [PERMISSION...], /COMMAND, NAME /COMMAND, ping, list, wait SECONDS");
        Console.run(server);
    }

    /**
     * Each jar is loaded and enabled before the next one is read, in the order listFiles gives.
     * Plugins are not sorted by depend or softdepend as Bukkit sorts them.
     */
    private void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        for (String name : description.getCommands().keySet())
            commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, jar);
        logger.info("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.setEnabled(true);
    }

    /**
     * Handlers run in listener order and then method order, whatever their priority, and
     * ignoreCancelled is never read. Bukkit sorts handlers by EventPriority and can skip cancelled
     * events. Only public methods are found here, because getMethods is used.
     */
    private void callEvent(Event event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + listener.getClass().getName(), e);
                }
            }
        }
    }

    @Override
    public void join(String name, boolean op, List<String> permissions) {
        Player player = new StandInPlayer(name, op, permissions);
        PlayerLoginEvent login = new PlayerLoginEvent(player);
        callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            System.out.println(name + " kicked: " + login.getKickMessage());
            return;
        }
        players.add(player);
        System.out.println(name + " joined");
        callEvent(new PlayerJoinEvent(player));
    }

    @Override
    public void command(String player, String line) {
        CommandSender sender = player == null ? console
                : players.stream().filter(p -> p.getName().equalsIgnoreCase(player)).findFirst().orElse(null);
        if (sender == null) {
            System.out.println(player + " is not online");
            return;
        }
        String[] words = line.split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) System.out.println("Unknown command: " + words[0]);
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public void ping() {
        callEvent(new ServerListPingEvent());
        List<String> names = players.stream().map(Player::getName).collect(Collectors.toList());
        PingReply reply = new PingReply("Spigot 1.12.2", 340, getMotd(), players.size(), MAX_PLAYERS, names);
        PingAPI.callListeners(reply);
        System.out.println(reply);
    }

    @Override
    public void list() {
        System.out.println("There are " + players.size() + " of a max of " + MAX_PLAYERS + " players online: "
                + players.stream().map(p -> p.getName() + " " + p.getUniqueId()).collect(Collectors.joining(", ")));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getMotd() {
        return "A Minecraft Server";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        // A new manager is made on each call, whereas Bukkit hands back one shared manager.
        return new ScoreboardManager();
    }

    @Override
    public CachedServerIcon loadServerIcon(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        if (image == null) throw new IllegalArgumentException(file + " is not a picture");
        if (image.getWidth() != 64 || image.getHeight() != 64)
            throw new IllegalArgumentException("A server icon must be 64 x 64 pixels");
        return new CachedServerIcon(file.getName() + " (64 x 64)");
    }

    @Override
    public File getUpdateFolderFile() {
        return new File("plugins", "update");
    }

    /** An offline-mode player: what the player is sent is printed with the name. */
    private final class StandInPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private final boolean op;
        private final List<String> permissions;

        StandInPlayer(String name, boolean op, List<String> permissions) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.op = op;
            this.permissions = permissions;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public Player getPlayer() {
            return this;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only ops and the listed names pass. Bukkit also grants permissions that plugin.yml
            // defaults give to every player, and refuses an op any permission declared with
            // default false.
            return op || permissions.contains(permission);
        }

        @Override
        public void sendMessage(String message) {
            System.out.println(name + " chat: " + message);
        }

        @Override
        public void kickPlayer(String message) {
            // No PlayerKickEvent or PlayerQuitEvent is called, as Bukkit would call them when a
            // player is kicked.
            players.remove(this);
            System.out.println(name + " kicked: " + message);
        }

        @Override
        public void setScoreboard(Scoreboard scoreboard) {
            System.out.println(name + " scoreboard: " + scoreboard);
        }

        @Override
        public Spigot spigot() {
            return new Spigot() {
                @Override
                public void sendMessage(ChatMessageType position, BaseComponent... components) {
                    String where = position == ChatMessageType.ACTION_BAR ? " action bar: " : " chat: ";
                    System.out.println(name + where + TextComponent.toLegacyText(components));
                }
            };
        }
    }
}
