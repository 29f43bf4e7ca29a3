/*
 * Stand-in for the platform that loads these plug-ins: the progress messages of running
 * executions, queued per execution id for the page that follows them. An execution's queue goes
 * once its last message is taken.
 */
package com.elvevik.api.tasks;

import com.elvevik.api.i18n.I18nService;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FeedbackService {

	static final long WAIT_SECONDS = 20;

	@Autowired
	private I18nService i18nService;

	private final Map<String, BlockingQueue<FeedbackMessage>> queues = new ConcurrentHashMap<>();

	public void automationCreated(String executionId) {
		queues.putIfAbsent(executionId, new LinkedBlockingQueue<>());
	}

	public void automationStarted(String executionId, String bundle, String key, Object... args) {
		add(executionId, FeedbackStatus.INFO, false, bundle, key, args);
	}

	public void automationFinished(String executionId, FeedbackStatus status, String bundle, String key, Object... args) {
		add(executionId, status, true, bundle, key, args);
	}

	/**
	 * The next message of the execution, waiting for it up to 20 seconds; null where none came or
	 * the execution is unknown.
	 */
	public FeedbackMessage nextMessage(String executionId) throws InterruptedException {
		var queue = queues.get(executionId);
		if (queue == null) {
			return null;
		}
		var message = queue.poll(WAIT_SECONDS, TimeUnit.SECONDS);
		if (message != null && message.finished()) {
			queues.remove(executionId);
		}
		return message;
	}

	private void add(String executionId, FeedbackStatus status, boolean finished, String bundle, String key, Object... args) {
		queues.computeIfAbsent(executionId, id -> new LinkedBlockingQueue<>()).add(new FeedbackMessage(status, bundle, key,
				i18nService.format(bundle, Locale.getDefault(), key, args), finished));
	}
}
