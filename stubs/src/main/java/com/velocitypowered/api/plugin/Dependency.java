// Velocity API stand-in.
package com.velocitypowered.api.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Velocity's also has an optional flag.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Dependency {
    String id();
}
