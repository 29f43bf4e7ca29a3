/*
 * Stand-in for the platform that loads these plug-ins: a job run once, at once, for the tenant
 * that starts it (SchedulerService.runNow).
 */
package com.elvevik.api.scheduler;

import java.io.Serializable;

public interface TenantTask extends Serializable, ScopedTask {
}
