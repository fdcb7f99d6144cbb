// LibertyBans API stand-in.
package space.arim.libertybans.api.punish;

import space.arim.libertybans.api.PunishmentType;
import space.arim.libertybans.api.Victim;

public interface Punishment {
    PunishmentType getType();

    Victim getVictim();
}
