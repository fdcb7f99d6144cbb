// LibertyBans API stand-in.
package space.arim.libertybans.api.event;

import space.arim.libertybans.api.punish.Punishment;

public interface PostPunishEvent {
    Punishment getPunishment();
}
