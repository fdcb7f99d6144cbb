// Omnibus API stand-in: the one instance is the stand-in network's.
package space.arim.omnibus;

import standin.Network;

public final class OmnibusProvider {
    private static final Omnibus OMNIBUS = new Network.Hub();

    public static Omnibus getOmnibus() {
        return OMNIBUS;
    }
}
