/*
 * Stand-in for the maker's task scheduling library (gardensched): a job wrapped to run on a
 * scheduler (the platform stand-in's thread pool): it is wired by the program (its @Autowired
 * fields) and runs with a TaskContext. The classifiers tell what the job works for (a tenant).
 * A runnable built with an id is recorded by the platform's scheduler under that id, with its
 * attributes, until it is cancelled or fails; one built while its id is recorded already is
 * ignored (ConflictResolution.IGNORE).
 */
package com.sshtools.gardensched;

import com.elvevik.api.app.App;

import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.scheduler.SchedulerTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DistributedRunnable implements Runnable {

	static Logger log = LoggerFactory.getLogger(DistributedRunnable.class);

	public static final class Builder {

		private final SerializableJob job;
		private List<String> classifiers = List.of();
		private String id;
		private Runnable runnable;
		private Map<String, String> attributes = Map.of();

		private Builder(SerializableJob job) {
			this.job = job;
		}

		public Builder(String id, Runnable runnable) {
			this(null);
			this.id = id;
			this.runnable = runnable;
		}

		/**
		 * Takes the task's settings from its @TaskConfig (its key and bundle name it).
		 */
		public Builder fromAnnotatedObject(Object task) {
			return this;
		}

		public Builder withAttributes(Map<String, String> attributes) {
			this.attributes = attributes;
			return this;
		}

		public Builder onConflict(ConflictResolution resolution) {
			return this;
		}

		public Builder withClassifiers(String... classifiers) {
			this.classifiers = List.of(classifiers);
			return this;
		}

		/**
		 * Where the job may run (one node here, so anywhere is this node).
		 */
		public Builder withAffinity(Affinity affinity) {
			return this;
		}

		public DistributedRunnable build() {
			if (id != null) {
				var runnable = new DistributedRunnable(null, classifiers);
				runnable.record = App.bean(SchedulerService.class).track(id, attributes);
				runnable.runnable = this.runnable;
				return runnable;
			}
			return new DistributedRunnable(job, classifiers);
		}
	}

	private final SerializableJob job;
	private final List<String> classifiers;
	private SchedulerTask record;
	private Runnable runnable;

	private DistributedRunnable(SerializableJob job, List<String> classifiers) {
		this.job = job;
		this.classifiers = classifiers;
	}

	public static Builder builder(SerializableJob job) {
		return new Builder(job);
	}

	public static DistributedRunnable of(SerializableJob job, String... classifiers) {
		return builder(job).withClassifiers(classifiers).build();
	}

	public List<String> classifiers() {
		return classifiers;
	}

	@Override
	public void run() {
		if (runnable != null) {
			if (record == null) {
				throw new CancellationException("A task of this id is scheduled already");
			}
			App.bean(SchedulerService.class).runTracked(record, runnable);
			return;
		}
		var config = job.getClass().getAnnotation(TaskConfig.class);
		var name = config == null || config.id().isEmpty() ? job.getClass().getName() : config.id();
		App.wire(job);
		TaskContext.set(new TaskContext());
		try {
			job.execute();
		} catch (Exception e) {
			log.error("Job {} failed.", name, e);
		} finally {
			TaskContext.set(null);
		}
	}
}
