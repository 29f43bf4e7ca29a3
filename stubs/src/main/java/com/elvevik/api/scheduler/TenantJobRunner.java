/*
 * Stand-in for the platform that loads these plug-ins: runs a tenant task (wired by the program)
 * as the tenant given, on whatever thread runs it.
 */
package com.elvevik.api.scheduler;

import com.elvevik.api.app.App;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;

public class TenantJobRunner implements Runnable {

	private final Tenant tenant;
	private final TenantTask task;

	public TenantJobRunner(Tenant tenant, TenantTask task) {
		this.tenant = tenant;
		this.task = task;
	}

	@Override
	public void run() {
		App.wire(task);
		App.bean(TenantService.class).executeAs(tenant, () -> {
			task.execute();
			return null;
		});
	}
}
