// LibertyBans API stand-in.
package space.arim.libertybans.api.select;

import java.util.Optional;
import java.util.UUID;

import space.arim.libertybans.api.NetworkAddress;
import space.arim.libertybans.api.PunishmentType;
import space.arim.libertybans.api.punish.Punishment;
import space.arim.omnibus.util.concurrent.ReactionStage;

public interface PunishmentSelector {
    ReactionStage<Optional<Punishment>> getApplicablePunishment(UUID uuid, NetworkAddress address, PunishmentType type);
}
