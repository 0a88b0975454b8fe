package me.Peltador.Lockdown;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** A stand-in host started with the built jar in a folder of its own, driven through its console. */
final class Host implements AutoCloseable {
    static final String BUKKIT = "standin.bukkit.v1_12_R1.BukkitServer";
    static final String PROXY = "standin.bungee.BungeeProxy";
    private static final Path ROOT = Path.of("").toAbsolutePath().getParent();
    final Path dir;
    private final Process process;
    private final PrintWriter console;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private int read;
    /** What the host printed while it started. */
    final String started;

    /** Starts the host; no https address outside this machine can be reached from it. */
    Host(String main, Path dir) throws IOException {
        this.dir = dir;
        Path stubs = ROOT.resolve("stubs/target");
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=9", "-cp",
                stubs + "/stubs.jar" + File.pathSeparator + stubs + "/lib/*", main, ROOT.resolve("plugin/target/Lockdown.jar").toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        console = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        started = await("Done.");
    }

    /** Types the lines and waits until the host has run them; returns what it printed since the last call. */
    String run(String... input) {
        for (String line : input) console.println(line);
        console.println("list");
        return await("players online");
    }

    /** Waits for a line holding text; returns what the host printed since the last call, up to that line. */
    String await(String text) {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            synchronized (lines) {
                for (int i = read; i < lines.size(); i++) {
                    if (!lines.get(i).contains(text)) continue;
                    String out = String.join("\n", lines.subList(read, i + 1));
                    read = i + 1;
                    return out;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No \"" + text + "\" in:\n" + String.join("\n", lines));
    }

    String config() throws IOException {
        return Files.readString(dir.resolve("plugins/Lockdown/config.yml"));
    }

    @Override
    public void close() throws InterruptedException {
        console.close();
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
    }

    /** Writes the shipped config.yml into dir's data folder, each "old=>new" edit made in it. */
    static Path seed(Path dir, String... edits) throws IOException {
        String config = Files.readString(ROOT.resolve("src/main/resources/config.yml"));
        for (String edit : edits) {
            String[] parts = edit.split("=>");
            assertTrue(parts[0], config.contains(parts[0]));
            config = config.replace(parts[0], parts[1]);
        }
        Files.createDirectories(dir.resolve("plugins/Lockdown"));
        Files.writeString(dir.resolve("plugins/Lockdown/config.yml"), config);
        return dir;
    }

    static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static void picture(Path file, int size, Color color) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, size, size);
        ImageIO.write(image, "png", file.toFile());
    }

    /** An update server on this machine: its JSON at / (JAR there stands for the jar's address /jar); hits counts the JSON requests. */
    static HttpServer updates(String json, AtomicInteger hits) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean jar = exchange.getRequestURI().getPath().equals("/jar");
            if (!jar) hits.incrementAndGet();
            byte[] body = (jar ? "new jar" : json.replace("JAR", url(server, "/jar"))).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
