/* Stand-in for the server-list-ping library the plug-in carries (no registry serves it). */
package API.pingapi;

public interface PingListener {
    void onPing(PingEvent event);
}
