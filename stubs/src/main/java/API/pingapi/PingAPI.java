/* Stand-in for the server-list-ping library the plug-in carries (no registry serves it): the listeners registered here run on the reply of every ping of the stand-in server. */
package API.pingapi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PingAPI {
    private static final List<PingListener> LISTENERS = new CopyOnWriteArrayList<>();

    private PingAPI() {
    }

    public static void registerListener(PingListener listener) {
        LISTENERS.add(listener);
    }

    /** Runs every registered listener, in the order they came, on one reply. */
    public static void callListeners(PingReply reply) {
        PingEvent event = new PingEvent(reply);
        for (PingListener listener : LISTENERS) listener.onPing(event);
    }
}
