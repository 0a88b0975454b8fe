/*
 * Stand-in console and clock, shared by the stand-in Bukkit server and the stand-in BungeeCord proxy
 * (no registry serves either host). It reads the console words from standard input, keeps the host's
 * clock, which moves only on "wait", and prints each log record on one line of standard output.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class Console {

    /** What a host does for each console word. */
    public interface Host {
        void join(String name, boolean op, List<String> permissions);

        /** Runs a command line without its slash; player is null for the console. */
        void command(String player, String line);

        void ping();

        void list();
    }

    public static final class Task {
        private final Runnable body;
        private final long period;
        private final long order;
        private long due;
        private volatile boolean cancelled;

        private Task(Runnable body, long due, long period, long order) {
            this.body = body;
            this.due = due;
            this.period = period;
            this.order = order;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    private static final PriorityQueue<Task> tasks = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.due).thenComparingLong(task -> task.order));
    private static long now;
    private static long scheduled;

    private Console() {
    }

    /** Runs body after delay milliseconds of the host's clock, then every period milliseconds if period > 0. */
    public static synchronized Task schedule(Runnable body, long delay, long period) {
        Task task = new Task(body, now + delay, period, scheduled++);
        tasks.add(task);
        return task;
    }

    /** Moves the clock on, running every task that falls due, in order. */
    private static void advance(long millis) {
        long until = now + millis;
        for (Task task; (task = nextDue(until)) != null; ) {
            try {
                task.body.run();
            } catch (RuntimeException e) {
                Logger.getLogger("").log(Level.SEVERE, "Task failed", e);
            }
        }
        synchronized (Console.class) {
            now = until;
        }
    }

    private static synchronized Task nextDue(long until) {
        Task task = tasks.peek();
        if (task == null || task.due > until) return null;
        tasks.poll();
        if (task.cancelled) return nextDue(until);
        now = task.due;
        if (task.period > 0) {
            task.due += task.period;
            tasks.add(task);
        }
        return task;
    }

    /** Prints every log record as "[LEVEL] message" on standard output. */
    public static void printLogs() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + formatter.formatMessage(record));
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    /** Reads console lines until standard input ends. */
    public static void run(Host host) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; advance(0)) {
            line = line.trim();
            String[] words = line.split("\\s+");
            try {
                if (line.isEmpty()) continue;
                if (words[0].equals("join")) {
                    boolean op = words.length > 2 && words[2].equals("op");
                    host.join(words[1], op, Arrays.asList(words).subList(op ? 3 : 2, words.length));
                } else if (words[0].equals("ping")) host.ping();
                else if (words[0].equals("list")) host.list();
                else if (words[0].equals("wait")) advance(Math.round(Double.parseDouble(words[1]) * 1000));
                else if (line.startsWith("/")) host.command(null, line.substring(1));
                else if (words.length > 1 && words[1].startsWith("/"))
                    host.command(words[0], line.substring(words[0].length()).trim().substring(1));
                else System.out.println("Console words: join NAME [op] [PERMISSION...], /COMMAND, NAME /COMMAND, ping, list, wait SECONDS");
            } catch (RuntimeException e) {
                Logger.getLogger("").log(Level.SEVERE, "Could not run: " + line, e);
            }
        }
    }
}
