// Simple Voice Chat API stand-in.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface MicrophonePacketEvent {
    VoicechatConnection getSenderConnection();

    void cancel();
}
