/*
 * Stand-in for the platform that loads these plug-ins: usage counts of each tenant, kept in memory.
 * Each entry is a value, the time it was logged and the keys it was logged under.
 */
package com.elvevik.api.stats;

import com.elvevik.api.tenant.TenantService;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UsageService {

	private record Entry(long time, long value, List<String> keys) {
	}

	@Autowired
	private TenantService tenantService;

	private final Map<String, List<Entry>> entriesByTenant = new ConcurrentHashMap<>();

	private List<Entry> entries() {
		return entriesByTenant.computeIfAbsent(tenantService.getCurrentTenant().getUuid(),
				k -> new CopyOnWriteArrayList<>());
	}

	public void log(long value, String... keys) {
		entries().add(new Entry(System.currentTimeMillis(), value, Arrays.asList(keys)));
	}

	/**
	 * Adds one to the day's count of the key.
	 */
	public void incrementDailyValue(String key) {
		log(1, key);
	}

	/**
	 * The sum logged under the key on the day that starts at the date given.
	 */
	public long getDailyValue(String key, Date day) {
		return sumAnd(day, new Date(day.getTime() + java.util.concurrent.TimeUnit.DAYS.toMillis(1)), key);
	}

	/**
	 * The sum logged under the key today.
	 */
	public long getDailyValue(String key) {
		return getDailyValue(key, com.elvevik.utils.Utils.today());
	}

	/**
	 * The sum logged under the key from (inclusive) to (exclusive).
	 */
	public Long sum(String key, Date from, Date to) {
		return sumAnd(from, to, key);
	}

	/**
	 * The sum of the values logged from (inclusive) to (exclusive) under every one of the keys.
	 */
	public Long sumAnd(Date from, Date to, String... keys) {
		var wanted = Arrays.asList(keys);
		return entries().stream()
				.filter(e -> e.time() >= from.getTime() && e.time() < to.getTime() && e.keys().containsAll(wanted))
				.mapToLong(Entry::value).sum();
	}

	/**
	 * The sum of all the values logged under every one of the keys.
	 */
	public Long sumAnd(String... keys) {
		return sumAnd(new Date(0), new Date(Long.MAX_VALUE), keys);
	}

	/**
	 * Forgets every value logged under the key.
	 */
	public void delete(String key) {
		entries().removeIf(e -> e.keys().contains(key));
	}

	/**
	 * The sum of every value logged under the key.
	 */
	public long sum(String key) {
		return entries().stream().filter(e -> e.keys().contains(key)).mapToLong(Entry::value).sum();
	}
}
