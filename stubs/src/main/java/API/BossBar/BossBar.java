/* Stand-in for the boss-bar library the plug-in uses (no registry serves it): prints what each of its players sees. */
package API.BossBar;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private final BossBarAPI.Color color;
    private final BossBarAPI.Style style;
    private String text;
    private float progress;

    BossBar(String text, BossBarAPI.Color color, BossBarAPI.Style style, float progress) {
        this.text = text;
        this.color = color;
        this.style = style;
        this.progress = progress;
    }

    public void addPlayer(Player player) {
        players.add(player);
        show(player);
    }

    public void removePlayer(Player player) {
        players.remove(player);
        System.out.println(player.getName() + " boss bar: removed");
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /** Takes the text as chat JSON. */
    public void setMessage(String json) {
        text = TextComponent.toLegacyText(ComponentSerializer.parse(json));
        players.forEach(this::show);
    }

    private void show(Player player) {
        System.out.println(player.getName() + " boss bar: " + text + " [" + color + " " + style + " " + progress + "]");
    }
}
