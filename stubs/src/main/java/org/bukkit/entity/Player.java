// Bukkit API stand-in.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

public interface Player {
    UUID getUniqueId();

    String getName();

    InetSocketAddress getAddress();

    void sendMessage(String message);
}
