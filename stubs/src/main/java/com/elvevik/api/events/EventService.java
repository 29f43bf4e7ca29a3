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
	private final List<Listener> validators = new CopyOnWriteArrayList<>();

	@Autowired
	private TenantAwareObjectDatabase<SystemEvent> auditDatabase;

	/**
	 * Every event whose resource key is eventKey.
	 */
	public void on(String eventKey, Consumer<SystemEvent> listener) {
		listeners.add(new Listener(e -> eventKey.equals(e.getResourceKey()), listener));
	}

	/**
	 * Every event whose resource key is eventKey and that is about an object of that type.
	 */
	@SuppressWarnings("unchecked")
	public <T> void on(String eventKey, Class<T> type, Consumer<ObjectEvent<T>> listener) {
		listeners.add(new Listener(e -> eventKey.equals(e.getResourceKey()) && e instanceof ObjectEvent<?> o
				&& type.isInstance(o.getObject()), e -> listener.accept((ObjectEvent<T>) e)));
	}

	/**
	 * Every event of that class whose resource key is eventKey and whose object is of that type.
	 */
	public <E extends SystemEvent, T> void on(String eventKey, Class<E> eventType, Class<T> objectType,
			Consumer<SystemEvent> listener) {
		on(eventKey, objectType, e -> {
			if (eventType.isInstance(e)) {
				listener.accept(e);
			}
		});
	}

	/**
	 * Every object of that type (or a subtype) about to be created or updated.
	 */
	public <T> void saving(Class<T> type, Consumer<ObjectEvent<T>> listener) {
		onObject(type, ObjectEvent.Type.CREATING, listener);
		onObject(type, ObjectEvent.Type.UPDATING, listener);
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
	 * Every object of that type (or a subtype) about to be deleted.
	 */
	@SuppressWarnings("unchecked")
	public <T, E extends ObjectEvent<T>> void deleting(Class<T> type, Consumer<E> listener) {
		listeners.add(new Listener(e -> e instanceof ObjectEvent<?> o && o.getType() == ObjectEvent.Type.DELETING
				&& type.isInstance(o.getObject()), e -> listener.accept((E) e)));
	}

	/**
	 * Runs the registrations.
	 */
	public void eventRegistrations(Runnable registrations) {
		registrations.run();
	}

	/**
	 * Every creation or update of an object of that type (or a subtype).
	 */
	@SuppressWarnings("unchecked")
	public <T> void saved(Class<T> type, Consumer<ObjectEvent<T>> listener) {
		listeners.add(new Listener(e -> e instanceof ObjectEvent<?> o && (o.getType() == ObjectEvent.Type.CREATED || o.getType() == ObjectEvent.Type.UPDATED)
				&& type.isInstance(o.getObject()), e -> listener.accept((ObjectEvent<T>) e)));
	}

	/**
	 * Checks every object of that type (or a subtype) that the objects API saves; the listener
	 * refuses one by throwing.
	 */
	@SuppressWarnings("unchecked")
	public <T> void validate(Class<T> type, Consumer<ObjectEvent<T>> validator) {
		validators.add(new Listener(e -> e instanceof ObjectEvent<?> o && type.isInstance(o.getObject()),
				e -> validator.accept((ObjectEvent<T>) e)));
	}

	/**
	 * Runs the validators of the object's type on it, before it is saved.
	 */
	public void validateObject(Object object) {
		var event = new ObjectEvent<>(object, ObjectEvent.Type.UPDATED);
		for (var v : validators) {
			if (v.accepts().test(event)) {
				v.consumer().accept(event);
			}
		}
	}

	/**
	 * Every object of that type (or a subtype) about to be created; the listener refuses one by
	 * throwing, or changes it before it is stored.
	 */
	public <T> void creating(Class<T> type, Consumer<ObjectEvent<T>> listener) {
		onObject(type, ObjectEvent.Type.CREATING, listener);
	}

	/**
	 * Every creation of an object of that type (or a subtype).
	 */
	public <T> void created(Class<T> type, Consumer<ObjectEvent<T>> listener) {
		onObject(type, ObjectEvent.Type.CREATED, listener);
	}

	/**
	 * Every object of that type (or a subtype) about to be updated, as stored before.
	 */
	public <T> void updating(Class<T> type, Consumer<ObjectEvent<T>> listener) {
		onObject(type, ObjectEvent.Type.UPDATING, listener);
	}

	/**
	 * Every update of an object of that type (or a subtype).
	 */
	public <T> void updated(Class<T> type, Consumer<ObjectUpdateEvent<T>> listener) {
		onObject(type, ObjectEvent.Type.UPDATED, e -> listener.accept(e instanceof ObjectUpdateEvent<T> u ? u
				: new ObjectUpdateEvent<>(e.getObject(), e.getPrevious())));
	}

	@SuppressWarnings("unchecked")
	private <T> void onObject(Class<T> type, ObjectEvent.Type eventType, Consumer<ObjectEvent<T>> listener) {
		listeners.add(new Listener(e -> e instanceof ObjectEvent<?> o && o.getType() == eventType
				&& type.isInstance(o.getObject()), e -> listener.accept((ObjectEvent<T>) e)));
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
