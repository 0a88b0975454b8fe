/* Stand-in for the Bukkit API (no registry serves it): only the members this project calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private static final Map<Class<?>, JavaPlugin> PLUGINS = new ConcurrentHashMap<>();
    private Server server;
    private PluginDescriptionFile description;
    private File file;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /**
     * Gives null for a class never passed to init, where Bukkit throws instead.
     */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        return clazz.cast(PLUGINS.get(clazz));
    }

    /** Stand-in only: what a server hands the plug-in it has loaded from file. */
    public final void init(Server server, PluginDescriptionFile description, File file) {
        this.server = server;
        this.description = description;
        this.file = file;
        dataFolder = new File(file.getParentFile(), description.getName());
        logger = Logger.getLogger(description.getName());
        PLUGINS.put(getClass(), this);
    }

    public void onEnable() {
    }

    /**
     * Turning a plug-in off calls nothing here, while Bukkit calls onDisable.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public FileConfiguration getConfig() {
        // Sets no defaults from the jar's config.yml, unlike Bukkit's reloadConfig, which adds
        // them.
        if (config == null) config = FileConfiguration.load(new File(dataFolder, "config.yml"));
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = ((URLClassLoader) getClass().getClassLoader()).findResource("config.yml").openStream()) {
            Files.copy(in, target.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public File getDataFolder() {
        return dataFolder;
    }

    protected File getFile() {
        return file;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }
}
