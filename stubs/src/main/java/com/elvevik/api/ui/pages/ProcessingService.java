/*
 * Stand-in for the platform that loads these plug-ins: jobs that run when the browser reaches
 * /app/ui/processing/{uuid}, which then tells their success or failure and links back.
 */
package com.elvevik.api.ui.pages;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class ProcessingService {

	/**
	 * The work of a job; what it throws is the job's failure.
	 */
	@FunctionalInterface
	public interface Task {
		void run() throws Exception;
	}

	public record Job(String bundle, String title, String message, String success, String error, String returnTo,
			Task task) {
	}

	private final Map<String, Job> jobs = new ConcurrentHashMap<>();

	public String setupJob(String bundle, String title, String message, String success, String error,
			String returnTo, Task task) {
		var uuid = UUID.randomUUID().toString();
		jobs.put(uuid, new Job(bundle, title, message, success, error, returnTo, task));
		return uuid;
	}

	public Job takeJob(String uuid) {
		return jobs.remove(uuid);
	}
}
