/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh): the task queues and event
 * listeners of connections. Each queue of a connection runs its tasks in order on one thread; a
 * connection's listeners are told of its close once.
 */
package com.sshtools.common.ssh;

import com.sshtools.common.events.Event;
import com.sshtools.common.events.EventListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionTasks {

	private static final Map<String, ExecutorService> queues = new ConcurrentHashMap<>();
	private static final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();

	static {
		com.sshtools.common.events.EventServiceImplementation.getInstance().addListener(evt -> {
			if (evt.getId() == Event.CONNECTION_CLOSED && evt.getAttribute(Event.CONNECTION) instanceof SshConnection con) {
				closed(con);
			}
		});
	}

	static void run(SshConnection con, Integer queue, Runnable task) {
		queues.computeIfAbsent(con.getUUID() + "/" + queue, k -> Executors.newSingleThreadExecutor(r -> {
			var t = new Thread(r, "ssh-task-" + k);
			t.setDaemon(true);
			return t;
		})).execute(task);
	}

	static List<EventListener> listeners(SshConnection con) {
		return listeners.computeIfAbsent(con.getUUID(), k -> new CopyOnWriteArrayList<>());
	}

	/**
	 * Tells the connection's listeners that it closed, and ends its queues.
	 */
	public static void closed(SshConnection con) {
		var list = listeners.remove(con.getUUID());
		if (list != null) {
			var evt = new Event(con, Event.CONNECTION_CLOSED, true).addAttribute(Event.CONNECTION, con);
			list.forEach(l -> l.processEvent(evt));
		}
		queues.entrySet().removeIf(e -> {
			if (e.getKey().startsWith(con.getUUID() + "/")) {
				e.getValue().shutdown();
				return true;
			}
			return false;
		});
	}
}
