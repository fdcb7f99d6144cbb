// Omnibus API stand-in.
package space.arim.omnibus.registry;

import java.util.Optional;

public interface Registry {
    <T> Optional<T> getProvider(Class<T> service);

    <T> T register(Class<T> service, byte priority, T provider, String name);
}
