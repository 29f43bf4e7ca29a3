/*
 * Stand-in for the maker's task scheduling library (gardensched): a job wrapped to run on a
 * scheduler (the platform stand-in's thread pool): it is wired by the program (its @Autowired
 * fields) and runs with a TaskContext. The classifiers tell what the job works for (a tenant).
 */
package com.sshtools.gardensched;

import com.elvevik.api.app.App;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DistributedRunnable implements Runnable {

	static Logger log = LoggerFactory.getLogger(DistributedRunnable.class);

	public static final class Builder {

		private final SerializableJob job;
		private List<String> classifiers = List.of();

		private Builder(SerializableJob job) {
			this.job = job;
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
			return new DistributedRunnable(job, classifiers);
		}
	}

	private final SerializableJob job;
	private final List<String> classifiers;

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
