// Omnibus API stand-in.
package space.arim.omnibus.util.concurrent;

import java.util.concurrent.CompletionStage;

public interface ReactionStage<T> extends CompletionStage<T> {
}
