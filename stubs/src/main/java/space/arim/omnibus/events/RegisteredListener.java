// Omnibus API stand-in.
package space.arim.omnibus.events;

public interface RegisteredListener {
}
