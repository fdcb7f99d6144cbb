// LibertyBans API stand-in.
package space.arim.libertybans.api;

public abstract class Victim {
}
