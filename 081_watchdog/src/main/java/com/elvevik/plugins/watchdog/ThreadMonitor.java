/*
 * Samples each thread's CPU time every second and raises an error alert for threads that stayed at
 * 90% or more of one CPU for a full hour. check() keeps a ThreadData per thread id, holding up to
 * 3600 one-second percentages with the newest first, and drops ids no longer live. query() reads
 * that map under the same lock as check. A system property can start a busy thread to generate
 * load.
 */
package com.elvevik.plugins.watchdog;

import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.management.MBeanServer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThreadMonitor implements Monitor {
			
	private static final int CPU_THRESHOLD = 90;
	private static final Duration DURATION = Duration.ofHours(1); 
	/**
	 * With one sample per second, 3600 samples span the hour.
	 */
	private static final long MAX_HISTORY = DURATION.toSeconds(); 
	
	private static final long NANOS_PER_SECONDS = Duration.ofSeconds(1).toNanos();

	@Autowired
	private WatchdogService watchdogService;
	
	private MBeanServer server;
	private ThreadMXBean tmbean;
	
	/**
	 * info is the ThreadInfo from the first sample of this id, so the name reported is the one the
	 * thread had then.
	 */
	static public final class ThreadData {
		
		private final ThreadInfo info;
		private long lastSystemTime;
		private long systemTime;
		
		private short pc;
		
		private final LinkedList<Short> history = new LinkedList<>();
		
		ThreadData(ThreadInfo info) {
			this.info = info;
		}
		
		/**
		 * Percent is the CPU-time delta over one second; a delta of 950,000,000 ns gives 95. On
		 * the first call lastSystemTime is 0, so the delta is all CPU time used so far.
		 */
		void time(long time) {
			lastSystemTime = systemTime;
			systemTime = time;

			// Negative deltas are clamped to 0.
			var timePerSecond = Math.max(0, systemTime - lastSystemTime);
			pc = (short) (((double)timePerSecond / (double)NANOS_PER_SECONDS) * 100);
			history.addFirst(pc);
			
			while(history.size() > MAX_HISTORY) {
				history.removeLast();
			}
		}
		
		/**
		 * The history is capped at MAX_HISTORY entries, so this is true only when it is full and
		 * every sample meets pc; a new thread cannot trigger before an hour of samples.
		 */
		boolean isAbove(int pc) {
			return history.stream().filter(tpc -> tpc >= pc).count() >= MAX_HISTORY;
		}
	}
	
	private final Map<Long,ThreadData> data = new ConcurrentHashMap<>();
	
	
	@PostConstruct
	private void setup() throws IOException {
				
		server = ManagementFactory.getPlatformMBeanServer();
		tmbean = ManagementFactory.newPlatformMXBeanProxy(
		server, ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);
		
		// Samples once a second on the scheduler shared with the other monitors, so a slow task
		// there delays sampling.
		watchdogService.getScheduler().scheduleWithFixedDelay(this::check, 0, 1, TimeUnit.SECONDS);

		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		if(Boolean.getBoolean("elvevik.watchdog.fakeCPULoad")) {
			startFakeLoad();
		}
	}

	@Override
	public Scope scope() {
		return Scope.SYSTEM;
	}

	@Override
	public Optional<Alert> query() {

		List<ThreadData> above;
		synchronized(data) {
			above = data.values().stream().filter(td -> td.isAbove(CPU_THRESHOLD)).toList();
		}
		
		if(above.isEmpty()) {
			return Optional.empty();
		}
		
		// One thread is named directly; otherwise the alert gives the count and up to ten names.
		if(above.size() == 1) {
			return Optional.of(
					new Alert.Builder().
					 bundle("watchdog").
					 type(AlertType.ERROR).
					 icon("fa-microchip").
					 contentArguments(
							 CPU_THRESHOLD,
							 WatchdogService.formatDuration(DURATION),
							 above.get(0).info.getThreadName()
					).
					resourceKey( "alert.veryHighThreadCpu").
					build()
			);
		}
		else {
			return Optional.of(
					new Alert.Builder().
					 bundle("watchdog").
					 type(AlertType.ERROR).
					 icon("fa-microchip").
					 contentArguments(
							 above.size(),
							 CPU_THRESHOLD,
							 WatchdogService.formatDuration(DURATION),
							 String.join(", ", 
									 above.stream().
									 limit(10).
									 map(dv -> dv.info.getThreadName()).
									 toList()
							)
					).
					resourceKey( "alert.veryHighThreadsCpu").
					build()
			);
		}
	}

	
	private void check() {
		synchronized(data) {
			long[] tids = tmbean.getAllThreadIds();

			var tinfos = tmbean.getThreadInfo(tids);
			
			var processed = new HashSet<Long>();
			for(int i = 0 ; i  < tids.length; i++ ) {
				
				var tid = tids[i];
				processed.add(tid);
				
				var tinfo = tinfos[i];

				var cpuTime = tmbean.getThreadCpuTime(tids[i]);
				// Threads with no CPU time (-1) or no ThreadInfo are skipped but still marked
				// processed, so existing history for them is kept.
				if(cpuTime != -1 && tinfos[i] != null) {
					var was = data.get(tid);
					if(was == null) {
						data.put(tid, was = new ThreadData(tinfo));
					}
					was.time(cpuTime);
				}
			}
			// Removes entries for ids missing from this sample, that is, threads that have ended.
			var it = data.entrySet().iterator();
			while(it.hasNext()) {
				var d = it.next();
				if(!processed.contains(d.getKey())) {
					it.remove();
				}
			}
		}
	}


	private void startFakeLoad() {

		// Fills a 64 KiB buffer with random bytes in an endless loop to keep one CPU busy.
		var thr = new Thread(() -> {
			var rng = new SecureRandom();

			var buf = new byte[65536];
			while(true) {
				rng.nextBytes(buf);
			}
		}, "FakeCPULoad" + (int)(Math.random() * 100d));
		thr.setPriority(10);
		thr.start();
	}

}
