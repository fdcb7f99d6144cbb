// LibertyBans API stand-in.
package space.arim.libertybans.api;

import java.util.UUID;

/**
 * Compared by identity, unlike LibertyBans' victims.
 */
public final class PlayerVictim extends Victim {
    private final UUID uuid;

    private PlayerVictim(UUID uuid) {
        this.uuid = uuid;
    }

    public static PlayerVictim of(UUID uuid) {
        return new PlayerVictim(uuid);
    }

    public UUID getUUID() {
        return uuid;
    }
}
