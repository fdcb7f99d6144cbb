// Omnibus API stand-in.
package space.arim.omnibus.events;

@FunctionalInterface
public interface EventConsumer<E> {
    void accept(E event);
}
