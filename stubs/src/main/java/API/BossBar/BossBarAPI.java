/* Stand-in for the boss-bar library the plug-in uses (no registry serves it): a bar prints what its players see. */
package API.BossBar;

import net.md_5.bungee.api.chat.BaseComponent;

public final class BossBarAPI {
    private BossBarAPI() {
    }

    public static BossBar addBar(BaseComponent message, Color color, Style style, float progress) {
        return new BossBar(message.toLegacyText(), color, style, progress);
    }

    public enum Color {
        GREEN
    }

    public enum Style {
        NOTCHED_20
    }
}
