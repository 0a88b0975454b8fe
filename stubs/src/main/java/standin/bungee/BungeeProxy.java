/*
 * Stand-in for a BungeeCord proxy (no registry serves one). The served BungeeCord API does the plug-in
 * work: its own PluginManager detects, loads and enables the jars in plugins/, dispatches commands and
 * calls events. This class adds what a proxy holds: a TaskScheduler on the clock of standin.Console,
 * players (java.lang.reflect.Proxy instances), a console sender named CONSOLE, and the console words.
 * Members that the plug-in does not reach throw UnsupportedOperationException. Each JAR given is copied
 * into plugins/; the plug-in's classes must not be on the class path:
 * java -cp 'stubs/target/stubs.jar:stubs/target/lib/*' standin.bungee.BungeeProxy JAR...
 */
package standin.bungee;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import standin.Console;

public class BungeeProxy extends ProxyServer implements Console.Host {
    private static final int MAX_PLAYERS = 500;
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final CommandSender console = person(CommandSender.class, "CONSOLE");
    private final TaskScheduler scheduler = new Scheduler();

    public static void main(String[] args) throws Exception {
        Console.printLogs();
        BungeeProxy proxy = new BungeeProxy();
        ProxyServer.setInstance(proxy);
        Path plugins = Files.createDirectories(proxy.getPluginsFolder().toPath());
        for (String jar : args)
            Files.copy(Paths.get(jar), plugins.resolve(Paths.get(jar).getFileName()), StandardCopyOption.REPLACE_EXISTING);
        proxy.pluginManager.detectPlugins(plugins.toFile());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        proxy.logger.info("Done. Console words: join NAME, /COMMAND, NAME /COMMAND, ping, list, wait SECONDS");
        Console.run(proxy);
    }

    /** A player, a pending connection or the console: what it is sent is printed with its name. */
    private <T> T person(Class<T> type, String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // hasPermission is true only for the console, so players hold no permissions. BungeeCord
        // gives players the permissions of their groups in config.yml.
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "hasPermission":
                    return self == console;
                case "sendMessage":
                    System.out.println(self == console ? text(args) : name + " chat: " + text(args));
                    return null;
                case "disconnect":
                    // No PlayerDisconnectEvent is called, unlike BungeeCord.
                    players.remove(name);
                    System.out.println(name + " kicked: " + text(args));
                    return null;
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    private static String text(Object[] args) {
        Object last = args[args.length - 1];
        if (last instanceof BaseComponent[]) return TextComponent.toLegacyText((BaseComponent[]) last);
        if (last instanceof BaseComponent) return ((BaseComponent) last).toLegacyText();
        return String.valueOf(last);
    }

    @Override
    public void join(String name, boolean op, List<String> permissions) {
        // Join goes on as soon as callEvent returns, because the callback is empty and does not
        // wait for any intent a listener registers. No PreLoginEvent is called first, as
        // BungeeCord calls one.
        LoginEvent login = pluginManager.callEvent(new LoginEvent(person(PendingConnection.class, name), (event, error) -> {
        }));
        if (login.isCancelled()) {
            System.out.println(name + " kicked: " + TextComponent.toLegacyText(login.getCancelReasonComponents()));
            return;
        }
        ProxiedPlayer player = person(ProxiedPlayer.class, name);
        players.put(name, player);
        System.out.println(name + " joined");
        pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> {
        }));
    }

    @Override
    public void command(String player, String line) {
        // Names match with exact case, here and in getPlayer(String). BungeeCord looks players up
        // without regard to case.
        CommandSender sender = player == null ? console : players.get(player);
        if (sender == null) System.out.println(player + " is not online");
        else if (!pluginManager.dispatchCommand(sender, line)) System.out.println("Unknown command: " + line);
    }

    @Override
    public void ping() {
        ServerPing.PlayerInfo[] sample = players.values().stream()
                .map(p -> new ServerPing.PlayerInfo(p.getName(), p.getUniqueId())).toArray(ServerPing.PlayerInfo[]::new);
        // The motd, version and protocol are fixed values. BungeeCord takes the motd and favicon
        // from the listener in config.yml.
        ServerPing ping = new ServerPing(new ServerPing.Protocol(getName() + " " + getGameVersion(), getProtocolVersion()),
                new ServerPing.Players(MAX_PLAYERS, players.size(), sample), new TextComponent("Another Bungee server"), (Favicon) null);
        // The event carries no connection, so a listener reading getConnection gets null. In
        // BungeeCord a ping always has a connection.
        ServerPing reply = pluginManager.callEvent(new ProxyPingEvent(null, ping, (event, error) -> {
        })).getResponse();
        ServerPing.PlayerInfo[] shown = reply.getPlayers().getSample();
        System.out.println("version: " + reply.getVersion().getName() + " (protocol " + reply.getVersion().getProtocol() + ")"
                + "\nmotd: " + reply.getDescriptionComponent().toLegacyText()
                + "\nplayers: " + reply.getPlayers().getOnline() + "/" + reply.getPlayers().getMax() + " "
                + (shown == null ? "[]" : Arrays.stream(shown).map(ServerPing.PlayerInfo::getName).collect(Collectors.toList()))
                + "\nicon: " + (reply.getFaviconObject() == null ? "none" : "picture " + Integer.toHexString(reply.getFaviconObject().getEncoded().hashCode())));
    }

    @Override
    public void list() {
        System.out.println("There are " + players.size() + " players online: " + players.values().stream()
                .map(p -> p.getName() + " " + p.getUniqueId()).collect(Collectors.joining(", ")));
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getGameVersion() {
        return "1.21";
    }

    @Override
    public int getProtocolVersion() {
        return 767;
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // The key comes back with its arguments, untranslated. BungeeCord formats a message from
        // its bundled messages instead.
        return name + " " + Arrays.toString(args);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    /** Logs no commands. */
    @Override
    public ProxyConfig getConfig() {
        // Every config method answers false here, whereas BungeeCord reads its config from
        // config.yml.
        return (ProxyConfig) java.lang.reflect.Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(),
                new Class<?>[] {ProxyConfig.class}, (self, method, args) -> false);
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not held by the stand-in proxy");
    }

    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw unsupported(); }
    @Override public Map<String, ServerInfo> getServers() { throw unsupported(); }
    @Override public ServerInfo getServerInfo(String name) { throw unsupported(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
    @Override public ReconnectHandler getReconnectHandler() { throw unsupported(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
    @Override public void stop() { throw unsupported(); }
    @Override public void stop(String reason) { throw unsupported(); }
    @Override public void registerChannel(String channel) { throw unsupported(); }
    @Override public void unregisterChannel(String channel) { throw unsupported(); }
    @Override public Collection<String> getChannels() { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public void broadcast(String message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent... message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent message) { throw unsupported(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw unsupported(); }
    @Override public Title createTitle() { throw unsupported(); }
    @Override public ProxyServer.Unsafe unsafe() { throw unsupported(); }

    /** Runs tasks on the clock of standin.Console. */
    private static final class Scheduler implements TaskScheduler {
        private final AtomicInteger taskIds = new AtomicInteger();

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return schedule(owner, task, delay, 0, unit);
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            Console.Task scheduled = Console.schedule(task, unit.toMillis(delay), unit.toMillis(period));
            int id = taskIds.incrementAndGet();
            return new ScheduledTask() {
                @Override
                public int getId() {
                    return id;
                }

                @Override
                public Plugin getOwner() {
                    return owner;
                }

                @Override
                public Runnable getTask() {
                    return task;
                }

                @Override
                public void cancel() {
                    scheduled.cancel();
                }
            };
        }

        @Override
        public void cancel(ScheduledTask task) {
            task.cancel();
        }

        @Override public void cancel(int id) { throw unsupported(); }
        @Override public int cancel(Plugin plugin) { throw unsupported(); }
        @Override public ScheduledTask runAsync(Plugin owner, Runnable task) { throw unsupported(); }
        @Override public TaskScheduler.Unsafe unsafe() { throw unsupported(); }
    }
}
