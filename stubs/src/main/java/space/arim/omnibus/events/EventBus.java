// Omnibus API stand-in.
package space.arim.omnibus.events;

public interface EventBus {
    <E> RegisteredListener registerListener(Class<E> event, byte priority, EventConsumer<? super E> listener);

    void fireEvent(Object event);
}
