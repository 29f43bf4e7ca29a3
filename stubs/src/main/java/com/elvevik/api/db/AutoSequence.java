/*
 * Stand-in for the platform that loads these plug-ins: named number sequences of the current
 * tenant, kept in memory, each starting at 1.
 */
package com.elvevik.api.db;

import com.elvevik.api.app.App;
import com.elvevik.api.tenant.TenantService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AutoSequence {

	private static final Map<String, AtomicLong> sequences = new ConcurrentHashMap<>();

	public static long nextSequence(String name) {
		var tenant = App.bean(TenantService.class).getCurrentTenant().getUuid();
		return sequences.computeIfAbsent(tenant + "/" + name, k -> new AtomicLong()).incrementAndGet();
	}
}
