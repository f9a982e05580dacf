/*
 * Loads the bridge's port, token and game id from a properties file, with a default for each
 * missing key, and decides whether the mod is set up to connect. A missing or unreadable file only
 * leaves every key at its default.
 */
package com.raltator.minecraft;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;

record BridgeConfig(int port, String token, String gameId, Path configFile) {
    static BridgeConfig load(Path file, Logger logger) {
        var properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException error) {
                logger.warn("Could not read bridge config {}: {}", file, error.getMessage());
            }
        }
        // Kept if parsing fails; a value that parses but is out of range, such as 70000, is reset
        // below without a warning.
        int port = 21_377;
        try {
            port = Integer.parseInt(properties.getProperty("Port", "21377").trim());
        } catch (NumberFormatException ignored) {
            logger.warn("Invalid bridge port in {}; using 21377", file);
        }
        if (port < 1 || port > 65_535) {
            port = 21_377;
        }
        return new BridgeConfig(
                port,
                properties.getProperty("Token", "").trim(),
                properties.getProperty("GameId", "minecraft").trim(),
                file
        );
    }

    boolean provisioned() {
        // A blank token, or any game id other than minecraft, keeps the bridge from connecting.
        return !token.isBlank() && gameId.equals("minecraft");
    }
}
