// Velocity API stand-in.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;

/**
 * Unlike Velocity's, not an Adventure Audience.
 */
public interface RegisteredServer extends ChannelMessageSink {
}
