/* Stand-in for the server-list-ping library the plug-in carries (no registry serves it). */
package API.pingapi;

public class PingEvent {
    private final PingReply reply;

    public PingEvent(PingReply reply) {
        this.reply = reply;
    }

    public PingReply getReply() {
        return reply;
    }
}
