/*
 * Stand-in for the platform that loads these plug-ins: events, delivered at once on the thread
 * that publishes them; a listener's exception reaches the publisher. Events of an @AuditedObject
 * type are then kept in the current tenant's object database.
 */
package com.elvevik.api.events;

import com.elvevik.api.db.TenantAwareObjectDatabase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EventService {

	private record Listener(Predicate<SystemEvent> accepts, Consumer<SystemEvent> consumer) {
	}

	private final List<Listener> listeners = new CopyOnWriteArrayList<>();

	@Autowired
	private TenantAwareObjectDatabase<SystemEvent> auditDatabase;

	/**
	 * Every event whose resource key is eventKey.
	 */
	public void on(String eventKey, Consumer<SystemEvent> listener) {
		listeners.add(new Listener(e -> eventKey.equals(e.getResourceKey()), listener));
	}

	/**
	 * Every event of that type (or a subtype).
	 */
	public <E extends SystemEvent> void on(Class<E> type, Consumer<E> listener) {
		listeners.add(new Listener(type::isInstance, e -> listener.accept(type.cast(e))));
	}

	/**
	 * Every deletion of an object of that type (or a subtype).
	 */
	@SuppressWarnings("unchecked")
	public <T> void deleted(Class<T> type, Consumer<ObjectEvent<T>> listener) {
		listeners.add(new Listener(e -> e instanceof ObjectEvent<?> o && o.getType() == ObjectEvent.Type.DELETED
				&& type.isInstance(o.getObject()), e -> listener.accept((ObjectEvent<T>) e)));
	}

	/**
	 * Every coming deletion of an object of that type; a listener's exception stops it.
	 */
	public <T> void deleting(Class<T> type, Consumer<SystemEvent> listener) {
		listeners.add(new Listener(e -> e instanceof ObjectEvent<?> o && o.getType() == ObjectEvent.Type.DELETING
				&& type.isInstance(o.getObject()), listener));
	}

	/**
	 * Runs the registrations.
	 */
	public void eventRegistrations(Runnable registrations) {
		registrations.run();
	}

	public void publishEvent(SystemEvent event) {
		for (var l : listeners) {
			if (l.accepts().test(event)) {
				l.consumer().accept(event);
			}
		}
		if (event.getClass().isAnnotationPresent(AuditedObject.class)) {
			auditDatabase.saveOrUpdate(event);
		}
	}
}
