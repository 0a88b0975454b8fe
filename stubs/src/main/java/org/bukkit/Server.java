/* Stand-in for the Bukkit API (no registry serves it): only the members this project calls. */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.CachedServerIcon;

public interface Server {
    Logger getLogger();

    String getMotd();

    Collection<? extends Player> getOnlinePlayers();

    PluginCommand getPluginCommand(String name);

    PluginManager getPluginManager();

    ScoreboardManager getScoreboardManager();

    CachedServerIcon loadServerIcon(File file) throws IllegalArgumentException, Exception;

    File getUpdateFolderFile();
}
