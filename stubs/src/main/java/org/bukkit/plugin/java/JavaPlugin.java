// Bukkit API stand-in: the name is the class loader's, the data folder plugins/<name>/.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final String name = getClass().getClassLoader().getName();
    private final Path configFile = Path.of("plugins", name, "config.yml");
    /**
     * Prints raw messages; parameters and exceptions are dropped.
     */
    private final Logger logger = new Logger(name, null) {
        @Override
        public void log(LogRecord record) {
            System.out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
        }
    };
    private FileConfiguration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public FileConfiguration getConfig() {
        // No defaults from the jar's config.yml, unlike Bukkit.
        if (config == null) {
            config = new FileConfiguration(configFile);
        }
        return config;
    }

    public void saveDefaultConfig() {
        if (Files.exists(configFile)) return;
        // Bukkit throws IllegalArgumentException if config.yml is unbundled; here
        // NullPointerException.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(configFile.getParent());
            Files.copy(in, configFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }
}
