// LibertyBans API stand-in.
package space.arim.libertybans.api;

/**
 * Compared by identity, unlike LibertyBans' victims.
 */
public final class AddressVictim extends Victim {
    private final NetworkAddress address;

    private AddressVictim(NetworkAddress address) {
        this.address = address;
    }

    public static AddressVictim of(NetworkAddress address) {
        return new AddressVictim(address);
    }

    public NetworkAddress getAddress() {
        return address;
    }
}
