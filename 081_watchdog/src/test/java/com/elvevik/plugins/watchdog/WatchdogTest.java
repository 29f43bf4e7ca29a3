/*
 * Drives the watchdog monitors with forced conditions, and each monitor must raise its alert and
 * list it for admin in the system tenant. Disk, memory and thread conditions are set through
 * properties, JVM memory pools or the monitor's private state, reached by reflection. A failing
 * scheduled task drives the job monitor. Each test puts back what it changed in finally blocks, so
 * later tests see normal readings.
 */
package com.elvevik.plugins.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.scheduler.SchedulerTask.SchedulerTaskStatus;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.AlertsService;
import com.elvevik.plugins.watchdog.ThreadMonitor.ThreadData;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

@ProgramTest
class WatchdogTest {

	@Autowired
	AlertsService alertsService;

	@Autowired
	TenantService tenantService;

	@Autowired
	UserService userService;

	@Autowired
	DiskSpaceMonitor diskSpaceMonitor;

	@Autowired
	MemoryMonitor memoryMonitor;

	@Autowired
	ThreadMonitor threadMonitor;

	@Autowired
	JobMonitor jobMonitor;

	@Autowired
	SchedulerService schedulerService;

	/**
	 * Calls the check up to 100 times, 100 ms apart, about ten seconds, and returns the first
	 * value that is present.
	 */
	private static <T> T waitFor(Callable<Optional<T>> check) throws Exception {
		for (int i = 0; i < 100; i++) {
			var value = check.call();
			if (value.isPresent()) {
				return value.get();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out");
	}

	/**
	 * An alert counts as listed when its id equals the monitor's class name.
	 */
	private boolean listed(Class<?> monitor, AlertType type) {
		return alertsService.alerts(tenantService.getSystemTenant(), userService.getUser("admin"), type).stream()
				.anyMatch(a -> a.id().equals(monitor.getName()));
	}

	@Test
	void aFileStoreWithNoSpaceRaisesTheVeryLowDiskSpaceError() {
		var home = System.getProperty("user.home");
		// /proc is a file store reporting no space at all.
		System.setProperty("user.home", "/proc");
		try {
			// The private check runs at once instead of waiting for the next scheduled run.
			ReflectionTestUtils.invokeMethod(diskSpaceMonitor, "check");
			var alert = diskSpaceMonitor.query().orElseThrow();
			assertEquals(AlertType.ERROR, alert.type());
			assertEquals("alert.veryLowDiskSpace", alert.resourceKey());
			assertTrue(alert.accessory().orElseThrow().text().contains("/proc"));
			assertTrue(alert.dismission().contains(Alert.Dismission.RESTART));
			assertTrue(listed(DiskSpaceMonitor.class, AlertType.ERROR));
		} finally {
			System.setProperty("user.home", home);
			// The check runs again with the real home directory. Afterwards any alert left must
			// not mention /proc.
			ReflectionTestUtils.invokeMethod(diskSpaceMonitor, "check");
		}
		assertFalse(diskSpaceMonitor.query().map(a -> a.accessory().orElseThrow().text().contains("/proc")).orElse(false));
	}

	@Test
	void heapStillOverItsThresholdAfterACollectionRaisesTheHeapError() throws Exception {
		MemoryPoolMXBean pool = ManagementFactory.getMemoryPoolMXBeans().stream()
				.filter(p -> p.getType() == MemoryType.HEAP).filter(MemoryPoolMXBean::isUsageThresholdSupported)
				.findFirst().orElseThrow();
		var threshold = pool.getCollectionUsageThreshold();
		// A threshold of one byte means any heap in use after a collection is over it, so
		// System.gc is enough to trigger the alert.
		pool.setCollectionUsageThreshold(1);
		try {
			System.gc();
			var alert = waitFor(memoryMonitor::query);
			assertEquals(AlertType.ERROR, alert.type());
			assertEquals("alert.heapRunningLow", alert.resourceKey());
			assertEquals(3, alert.contentArguments().size());
			assertTrue(listed(MemoryMonitor.class, AlertType.ERROR));
		} finally {
			pool.setCollectionUsageThreshold(threshold);
			// The private low flag is reset as well, so the error is not kept after the threshold
			// is restored.
			ReflectionTestUtils.setField(memoryMonitor, "low", false);
		}
	}

	/**
	 * A thread's samples of the last hour, each a full second of CPU time.
	 */
	private static ThreadData busyForAnHour(Thread thread, int samples) {
		var data = new ThreadData(ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId()));
		for (long s = 1; s <= samples; s++) {
			// Sample s records s seconds in nanoseconds, so 3600 samples run from 1 to 3600
			// seconds and every step is one full second of CPU.
			data.time(s * 1_000_000_000L);
		}
		return data;
	}

	@Test
	void threadsBusyForAnHourRaiseTheThreadCpuError() throws Exception {
		@SuppressWarnings("unchecked")
		var data = (Map<Long, ThreadData>) ReflectionTestUtils.getField(threadMonitor, "data");
		// The monitor samples the program's threads each second.
		waitFor(() -> Optional.of(data.size()).filter(n -> n > 0));
		// The map's lock is held while the extra entries are in place.
		synchronized (data) {
			try {
				// The negative keys cannot match real thread ids, which are positive.
				data.put(-1L, busyForAnHour(Thread.currentThread(), 3600));
				var alert = threadMonitor.query().orElseThrow();
				assertEquals("alert.veryHighThreadCpu", alert.resourceKey());
				assertEquals(Thread.currentThread().getName(), alert.contentArguments().get(2));
				assertTrue(listed(ThreadMonitor.class, AlertType.ERROR));

				// A second busy entry turns the single-thread alert into the many-threads alert,
				// with the count 2 as its first argument.
				data.put(-2L, busyForAnHour(Thread.currentThread(), 3600));
				alert = threadMonitor.query().orElseThrow();
				assertEquals("alert.veryHighThreadsCpu", alert.resourceKey());
				assertEquals(2, alert.contentArguments().get(0));
			} finally {
				data.remove(-1L);
				data.remove(-2L);
			}
		}
	}

	@Test
	void aThreadCountsAsBusyOnlyWhenEverySampleOfTheHourIsOverTheThreshold() {
		// 3599 samples cover less than the full hour, so the thread does not count as busy.
		assertFalse(busyForAnHour(Thread.currentThread(), 3599).isAbove(90));
		var data = busyForAnHour(Thread.currentThread(), 3600);
		assertTrue(data.isAbove(90));
		// One idle second: the next sample equals the last.
		data.time(3600 * 1_000_000_000L);
		assertFalse(data.isAbove(90));
	}

	public static class FailingTask implements ScheduledTask {
		private static final long serialVersionUID = 1L;
		/**
		 * The flag is static and volatile, so a task run on a scheduler thread sees the value the
		 * test thread set.
		 */
		static volatile boolean fail = true;

		@Override
		public void execute() {
			if (fail) {
				throw new IllegalStateException("failed on purpose");
			}
		}
	}

	private SchedulerTaskStatus runNow(boolean fail) throws Exception {
		FailingTask.fail = fail;
		schedulerService.runNow(new FailingTask());
		// The task's status is looked up under an id parsed from its class name.
		var id = com.sshtools.gardensched.ClusterID.parse(FailingTask.class.getName());
		SchedulerTaskStatus wanted = fail ? SchedulerTaskStatus.ERROR : SchedulerTaskStatus.IDLE;
		// Waits until the task reports ERROR after a failing run, or IDLE after a good one.
		return waitFor(() -> Optional.of(schedulerService.getStatus(id)).filter(wanted::equals));
	}

	@Test
	void aFailedJobRaisesTheJobsFailedWarningUntilItRunsWell() throws Exception {
		runNow(true);
		int failed;
		try {
			var alert = jobMonitor.query().orElseThrow();
			assertEquals(AlertType.WARNING, alert.type());
			assertEquals("alert.jobsFailed", alert.resourceKey());
			assertTrue(listed(JobMonitor.class, AlertType.WARNING));
			// The count of failed jobs is read from the alert's first argument, which is a string.
			failed = Integer.parseInt((String) alert.contentArguments().get(0));
		} finally {
			runNow(false);
		}
		// After one good run the count drops by one. With no alert the count is taken as 0, so a
		// count of 1 before the good run passes when the alert is gone.
		assertEquals(failed - 1, jobMonitor.query().map(a -> Integer.parseInt((String) a.contentArguments().get(0))).orElse(0));
	}
}
