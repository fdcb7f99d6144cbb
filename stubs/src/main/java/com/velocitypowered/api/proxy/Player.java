// Velocity API stand-in.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

/**
 * Not a message sink, unlike Velocity's.
 */
public interface Player extends ChannelMessageSource {
    UUID getUniqueId();

    InetSocketAddress getRemoteAddress();

    Optional<ServerConnection> getCurrentServer();
}
