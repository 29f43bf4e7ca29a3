/*
 * Global scheduled task whose six-field cron expression, seconds first, fires at the start of
 * every hour.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.TaskScope;

public class CachedContentTask implements ScheduledTask {

    @Override
    public TaskScope getScope() {
        return TaskScope.GLOBAL;
    }

    @Override
    public void run() {
    }

    @Override
    public String cron() {
        return "0 0 */1 * * *";
    }
}
