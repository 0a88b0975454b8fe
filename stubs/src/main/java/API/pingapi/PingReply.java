/* Stand-in for the server-list-ping library the plug-in carries (no registry serves it): the answer to one ping, printed as a client would show it. */
package API.pingapi;

import java.util.List;

import org.bukkit.util.CachedServerIcon;

public class PingReply {
    private final int onlinePlayers;
    private final int maxPlayers;
    private String protocolName;
    private int protocolVersion;
    private String motd;
    private List<String> playerSample;
    private CachedServerIcon icon;

    public PingReply(String protocolName, int protocolVersion, String motd, int onlinePlayers, int maxPlayers, List<String> playerSample) {
        this.protocolName = protocolName;
        this.protocolVersion = protocolVersion;
        this.motd = motd;
        this.onlinePlayers = onlinePlayers;
        this.maxPlayers = maxPlayers;
        this.playerSample = playerSample;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setMOTD(String motd) {
        this.motd = motd;
    }

    public void setPlayerSample(List<String> playerSample) {
        this.playerSample = playerSample;
    }

    public void setIcon(CachedServerIcon icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        return "version: " + protocolName + " (protocol " + protocolVersion + ")\nmotd: " + motd
                + "\nplayers: " + onlinePlayers + "/" + maxPlayers + " " + playerSample
                + "\nicon: " + (icon == null ? "none" : icon);
    }
}
