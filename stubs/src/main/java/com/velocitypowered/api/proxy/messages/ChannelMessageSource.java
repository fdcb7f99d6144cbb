// Velocity API stand-in.
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSource {
}
