/*
 * Watches the first heap memory pool that supports usage thresholds and reports an error alert
 * while memory is flagged as low. onApplicationStartup sets the pool's thresholds at 80% of its
 * maximum and registers a JMX listener. A collection-threshold notification sets the low flag and
 * schedules its reset five minutes later, so the flag stays set until five minutes pass with no
 * further notification. query() only reads the flag and reports whole-heap Runtime figures, not
 * the pool's own.
 */
package com.elvevik.plugins.watchdog;

import com.elvevik.api.app.StartupAware;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.NotificationEmitter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MemoryMonitor implements Monitor, StartupAware {
	
	private static final Logger LOG = LoggerFactory.getLogger(MemoryMonitor.class);
	
	/**
	 * Null until onApplicationStartup runs; updateThresholds depends on it.
	 */
	private MemoryPoolMXBean tenuredGen;
	private static final double threshold = 0.8;
	/**
	 * Volatile because the JMX notification thread and the scheduler thread write it, while query
	 * callers read it.
	 */
	private volatile boolean low;
	
	@Autowired
	private WatchdogService watchdogService;
	
	/**
	 * The pending reset of low, replaced on each collection-threshold notification.
	 */
	private ScheduledFuture<?> cancelLowTask; 
	
	@Override
	public Scope scope() {
		return Scope.SYSTEM;
	}
	
	/**
	 * Example: a pool maximum of 1000 MB sets both thresholds to 800 MB.
	 */
	private void updateThresholds(double threshold) {
		// Set the thresholds at the given fraction of the pool's maximum size
		tenuredGen.setCollectionUsageThreshold((long) Math.floor(tenuredGen.getUsage().getMax() * threshold));
		tenuredGen.setUsageThreshold((long) Math.floor(tenuredGen.getUsage().getMax() * threshold));
	}
	
	@Override
	public Optional<Alert> query() {
		
		if(low) {
			var bldr = new Alert.Builder().bundle("watchdog").icon("fa-memory").type(AlertType.ERROR);
			
			bldr.resourceKey("alert.heapRunningLow");
			var total = Runtime.getRuntime().totalMemory(); 
			var free = Runtime.getRuntime().freeMemory();
			var used = total - free;
			bldr.contentArguments(
					WatchdogService.toHumanSize(used),
					WatchdogService.toHumanSize(total),
					WatchdogService.toHumanSize(free)
			);
			return Optional.of(bldr.build());
		}
		
		return Optional.empty();
	}
	

	@Override
	public void onApplicationStartup() {
		// Fails startup with IllegalStateException when no heap pool supports usage thresholds.
		tenuredGen = ManagementFactory.getMemoryPoolMXBeans().stream()
				.filter(pool -> pool.getType() == MemoryType.HEAP).filter(MemoryPoolMXBean::isUsageThresholdSupported).findFirst()
				.orElseThrow(() -> new IllegalStateException("Can't find tenured generation MemoryPoolMXBean"));
		
		updateThresholds(threshold);

		var notificationEmitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();
		notificationEmitter.addNotificationListener((notification, handback) -> {
			if (MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(notification.getType())) {
				if(cancelLowTask != null) {
					// cancel(false) does not interrupt a reset that is already running; the new
					// schedule below moves the expiry out.
					cancelLowTask.cancel(false);
				}
				if(!low) {
					LOG.warn("Low memory detected.");
					low = true; 
				}
				cancelLowTask = watchdogService.getScheduler().schedule(() ->  low = false, 5, TimeUnit.MINUTES);
			} else if (MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED.equals(notification.getType())) {
				// A plain usage-threshold notification only reapplies the same thresholds and
				// never sets low.
				updateThresholds(threshold);
			}
		}, null, null);

	}

}
