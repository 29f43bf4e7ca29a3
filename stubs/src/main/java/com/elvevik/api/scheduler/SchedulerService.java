/*
 * Stand-in for the platform that loads these plug-ins: runs scheduled tasks on a thread pool, on
 * their cron or at once. A cron run of a system-only task runs as the system tenant, else once for
 * each tenant; a run-now runs as the caller's tenant (the system tenant for a system-only task).
 * A task whose @TaskConfig resolves conflicts by IGNORE is not started again while it runs.
 */
package com.elvevik.api.scheduler;

import com.elvevik.api.app.App;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
public class SchedulerService implements DisposableBean {

	static Logger log = LoggerFactory.getLogger(SchedulerService.class);

	@Autowired
	private TenantService tenantService;

	private final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
	private final Map<String, SchedulerTask> tasks = new ConcurrentHashMap<>();
	private final Map<String, ScheduledFuture<?>> cronTasks = new ConcurrentHashMap<>();

	public SchedulerService() {
		scheduler.setPoolSize(8);
		scheduler.setThreadNamePrefix("scheduler-");
		scheduler.initialize();
	}

	/**
	 * Schedules the task on its cron.
	 */
	public void schedule(ScheduledTask task) {
		var cron = task.cron();
		if (cron == null) {
			throw new IllegalArgumentException(task.getClass().getName() + " has no cron");
		}
		var id = task.getClass().getName();
		var record = new SchedulerTask(id, cron);
		tasks.put(id, record);
		scheduler.schedule(() -> run(record, task, null), new CronTrigger(cron));
		log.info("Scheduled {} at {}", id, cron);
	}

	/**
	 * Runs the task (wired) on the cron, as the caller's tenant, under the id (in place of a task of
	 * that id).
	 */
	public void schedule(TenantTask task, String cron, String id) {
		App.wire(task);
		cancelTask(id, false);
		var tenant = tenantService.getCurrentTenant();
		var record = new SchedulerTask(id, cron);
		tasks.put(id, record);
		cronTasks.put(id, scheduler.schedule(() -> {
			try {
				tenantService.executeAs(tenant, () -> {
					task.execute();
					return null;
				});
			} catch (RuntimeException e) {
				log.error("Task {} failed", id, e);
			}
		}, new CronTrigger(cron)));
		log.info("Scheduled {} at {}", id, cron);
	}

	/**
	 * Runs the task (wired) once at the time, as the caller's tenant, under the id (in place of a
	 * task of that id).
	 */
	public void schedule(TenantTask task, Date at, String id) {
		App.wire(task);
		cancelTask(id, false);
		var tenant = tenantService.getCurrentTenant();
		tasks.put(id, new SchedulerTask(id, null));
		cronTasks.put(id, scheduler.schedule(() -> {
			try {
				tenantService.executeAs(tenant, () -> {
					task.execute();
					return null;
				});
			} catch (RuntimeException e) {
				log.error("Task {} failed", id, e);
			}
		}, at.toInstant()));
		log.info("Scheduled {} at {}", id, at);
	}

	/**
	 * Stops a task scheduled under the id (none where the id is null).
	 */
	public void cancelTask(String id, boolean mayInterruptIfRunning) {
		if (id == null) {
			return;
		}
		var future = cronTasks.remove(id);
		if (future != null) {
			future.cancel(mayInterruptIfRunning);
		}
		tasks.remove(id);
	}

	/**
	 * The record of the task of that id.
	 *
	 * @throws ObjectNotFoundException where no task of that id is scheduled
	 */
	public SchedulerTask getObjectByUUID(String id) {
		var task = tasks.get(id);
		if (task == null) {
			throw new ObjectNotFoundException("No task " + id);
		}
		return task;
	}

	/**
	 * Records a job scheduled by its id on the executor, with its values; null where a job of that
	 * id is recorded already (that one stays).
	 */
	public SchedulerTask track(String id, Map<String, String> attributes) {
		var record = new SchedulerTask(id, null);
		record.setAttributes(attributes);
		return tasks.putIfAbsent(id, record) == null ? record : null;
	}

	/**
	 * Runs a recorded job. One whose record has gone (cancelled) runs no more: it throws
	 * CancellationException, which ends a repeated run; a job that fails loses its record.
	 */
	public void runTracked(SchedulerTask record, Runnable job) {
		if (tasks.get(record.getId()) != record) {
			throw new java.util.concurrent.CancellationException("Task " + record.getId() + " was cancelled");
		}
		record.setStatus(SchedulerTask.SchedulerTaskStatus.RUNNING);
		record.setLastRun(new Date());
		try {
			job.run();
			record.setLastError(null);
			record.setStatus(SchedulerTask.SchedulerTaskStatus.IDLE);
		} catch (RuntimeException e) {
			log.warn("Task {} failed, it runs no more: {}", record.getId(), e.getMessage());
			record.setLastError(e.getMessage());
			record.setStatus(SchedulerTask.SchedulerTaskStatus.ERROR);
			tasks.remove(record.getId(), record);
			throw e;
		}
	}

	public void runNow(ScheduledTask task) {
		App.wire(task);
		var record = tasks.computeIfAbsent(task.getClass().getName(), id -> new SchedulerTask(id, null));
		var tenant = tenantService.getCurrentTenant();
		scheduler.execute(() -> run(record, task, tenant));
	}

	/**
	 * Runs the task once on the pool, wired, as the caller's tenant; its record (by class) keeps the
	 * state and the error of the last run.
	 */
	public void runNow(TenantTask task) {
		App.wire(task);
		var record = tasks.computeIfAbsent(task.getClass().getName(), id -> new SchedulerTask(id, null));
		var tenant = tenantService.getCurrentTenant();
		scheduler.execute(() -> {
			record.setStatus(SchedulerTask.SchedulerTaskStatus.RUNNING);
			record.setLastRun(new Date());
			try {
				tenantService.executeAs(tenant, () -> com.sshtools.gardensched.TaskContext.runAsTask(() -> {
					task.execute();
					return null;
				}));
				record.setLastError(null);
				record.setStatus(SchedulerTask.SchedulerTaskStatus.IDLE);
			} catch (RuntimeException e) {
				log.error("Task {} failed", task.getClass().getName(), e);
				record.setLastError(e.getMessage());
				record.setStatus(SchedulerTask.SchedulerTaskStatus.ERROR);
			}
		});
	}

	/**
	 * Runs the job once on this node's pool, as the caller's tenant.
	 */
	public void runLocallyNow(Runnable job) {
		var tenant = tenantService.getCurrentTenant();
		scheduler.execute(() -> tenantService.executeAs(tenant, () -> {
			job.run();
			return null;
		}));
	}

	/**
	 * Runs the job once on this node's pool after the delay, as the caller's tenant.
	 */
	public void scheduleLocallyIn(Runnable job, java.time.Duration delay) {
		var tenant = tenantService.getCurrentTenant();
		scheduler.schedule(() -> tenantService.executeAs(tenant, () -> {
			job.run();
			return null;
		}), java.time.Instant.now().plus(delay));
	}

	public Iterable<SchedulerTask> allObjects(SearchField... fields) {
		return tasks.values().stream().filter(t -> SearchField.matchesAll(t, fields)).toList();
	}

	/**
	 * The status of the task whose id is the given id's text.
	 */
	public SchedulerTask.SchedulerTaskStatus getStatus(Object id) {
		var task = tasks.get(String.valueOf(id));
		return task == null ? SchedulerTask.SchedulerTaskStatus.IDLE : task.getStatus();
	}

	/**
	 * With no tenant given (a cron run) the task runs for the system tenant or every tenant.
	 */
	private void run(SchedulerTask record, ScheduledTask task, Tenant tenant) {
		List<Tenant> tenants;
		if (task.isSystemOnly()) {
			tenants = List.of(tenantService.getSystemTenant());
		} else if (tenant != null) {
			tenants = List.of(tenant);
		} else {
			tenants = tenantService.allObjects();
		}
		var config = task.getClass().getAnnotation(com.sshtools.gardensched.TaskConfig.class);
		synchronized (record) {
			if (config != null && config.onConflict() == com.sshtools.gardensched.ConflictResolution.IGNORE
					&& record.getStatus() == SchedulerTask.SchedulerTaskStatus.RUNNING) {
				log.info("Task {} is already running; this run is ignored", record.getId());
				return;
			}
			record.setStatus(SchedulerTask.SchedulerTaskStatus.RUNNING);
		}
		record.setLastRun(new Date());
		try {
			for (var t : tenants) {
				tenantService.executeAs(t, () -> com.sshtools.gardensched.TaskContext.runAsTask(() -> {
					task.execute();
					return null;
				}));
			}
			record.setLastError(null);
			record.setStatus(SchedulerTask.SchedulerTaskStatus.IDLE);
		} catch (RuntimeException e) {
			log.error("Task {} failed", record.getId(), e);
			record.setLastError(e.getMessage());
			record.setStatus(SchedulerTask.SchedulerTaskStatus.ERROR);
		}
	}

	/**
	 * The thread pool the tasks run on, for work scheduled by hand.
	 */
	public ScheduledExecutorService getExecutor() {
		return scheduler.getScheduledExecutor();
	}

	@Override
	public void destroy() {
		scheduler.shutdown();
	}
}
