// Velocity API stand-in.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;

/**
 * Not a message source or sink, unlike Velocity's.
 */
public interface ServerConnection {
    RegisteredServer getServer();
}
