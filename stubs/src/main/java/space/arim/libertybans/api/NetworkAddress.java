// LibertyBans API stand-in.
package space.arim.libertybans.api;

import java.net.InetAddress;

public final class NetworkAddress {
    private final InetAddress address;

    private NetworkAddress(InetAddress address) {
        this.address = address;
    }

    public static NetworkAddress of(InetAddress address) {
        return new NetworkAddress(address);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NetworkAddress that && address.equals(that.address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
