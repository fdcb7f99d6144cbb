// Velocity API stand-in.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {
        TaskBuilder repeat(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}
