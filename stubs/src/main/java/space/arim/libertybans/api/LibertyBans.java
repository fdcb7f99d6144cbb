// LibertyBans API stand-in.
package space.arim.libertybans.api;

import space.arim.libertybans.api.select.PunishmentSelector;

public interface LibertyBans {
    PunishmentSelector getSelector();
}
