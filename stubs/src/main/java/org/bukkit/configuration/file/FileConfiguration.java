/* Stand-in for the Bukkit API (no registry serves it): only the members this project calls. Hands the YAML work on to the served bungeecord-config. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class FileConfiguration {
    private static final ConfigurationProvider YAML = ConfigurationProvider.getProvider(YamlConfiguration.class);
    private final Configuration values;

    private FileConfiguration(Configuration values) {
        this.values = values;
    }

    /** Stand-in only: reads the file, or starts empty when there is none. */
    public static FileConfiguration load(File file) {
        try {
            return new FileConfiguration(file.exists() ? YAML.load(file) : new Configuration());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save(File file) throws IOException {
        YAML.save(values, file);
    }

    public String getString(String path) {
        return values.getString(path, null);
    }

    public String getString(String path, String def) {
        return values.getString(path, def);
    }

    public int getInt(String path) {
        return values.getInt(path);
    }

    public boolean getBoolean(String path) {
        return values.getBoolean(path);
    }

    public List<String> getStringList(String path) {
        return values.getStringList(path);
    }

    public void set(String path, Object value) {
        values.set(path, value);
    }
}
