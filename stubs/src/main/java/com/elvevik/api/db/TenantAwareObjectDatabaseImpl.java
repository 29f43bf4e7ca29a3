/*
 * Stand-in for the platform that loads these plug-ins: keeps the objects of each tenant in memory,
 * in the order first saved (a new object takes its fields' defaults where they hold no value), by
 * type and UUID. One bean serves every type argument. Saving publishes the object's
 * creating and created events, or its updating and updated events with a copy of the object as last
 * saved (the services publish deletions). It keeps its own copies: saving stores a copy and reads give
 * copies, as a database does. A read gives each reference field (FieldType.OBJECT_REFERENCE, one object
 * or a collection of them) the objects it names as this tenant stores them now, where it does; embedded
 * objects stay as saved.
 */
package com.elvevik.api.db;

import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectSearchField;
import com.elvevik.api.tenant.TenantService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.events.ObjectUpdateEvent;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
public class TenantAwareObjectDatabaseImpl<T> implements TenantAwareObjectDatabase<T> {

	@Autowired
	private TenantService tenantService;

	@org.springframework.context.annotation.Lazy
	@Autowired
	private com.elvevik.api.events.EventService eventService;

	@org.springframework.context.annotation.Lazy
	@Autowired
	private com.elvevik.api.template.TemplateService templateService;

	private final Map<String, Map<String, Object>> objectsByTenant = new ConcurrentHashMap<>();

	private final Map<String, Map<String, Object>> savedByTenant = new ConcurrentHashMap<>();

	/**
	 * Shallow copies of the objects as last saved, by UUID.
	 */
	private Map<String, Object> saved() {
		return savedByTenant.computeIfAbsent(tenantService.getCurrentTenant().getUuid(), k -> new ConcurrentHashMap<>());
	}

	private Map<String, Object> objects() {
		return objectsByTenant.computeIfAbsent(tenantService.getCurrentTenant().getUuid(),
				k -> Collections.synchronizedMap(new LinkedHashMap<>()));
	}

	/**
	 * Where an object is kept: objects of different types (the topmost class with
	 * an @ObjectDefinition) may have the same UUID, as in tables of their own.
	 */
	private static String key(Class<?> clazz, String uuid) {
		var root = clazz;
		for (var c = clazz; c != null; c = c.getSuperclass()) {
			if (c.isAnnotationPresent(com.elvevik.api.template.ObjectDefinition.class)) {
				root = c;
			}
		}
		return root.getName() + "/" + uuid;
	}

	@Override
	public <E extends T> E get(String uuid, Class<E> clazz) {
		var object = objects().get(key(clazz, uuid));
		if (!clazz.isInstance(object)) {
			List<Object> all;
			synchronized (objects()) {
				all = new ArrayList<>(objects().values());
			}
			object = all.stream().filter(o -> clazz.isInstance(o) && uuid != null && uuid.equals(((UUIDEntity) o).getUuid()))
					.findFirst().orElseThrow(() -> new ObjectNotFoundException("No " + clazz.getSimpleName() + " " + uuid));
		}
		return clazz.cast(read(object, new HashSet<>()));
	}

	@SuppressWarnings("unchecked")
	private static <O> O copy(O object) {
		var copy = new org.springframework.objenesis.ObjenesisStd().newInstance(object.getClass());
		ReflectionUtils.shallowCopyFieldState(object, copy);
		return (O) copy;
	}

	private final Map<Class<?>, List<Field>> referenceFields = new ConcurrentHashMap<>();

	private List<Field> referenceFields(Class<?> clazz) {
		return referenceFields.computeIfAbsent(clazz, k -> {
			var fields = new ArrayList<Field>();
			for (var c = k; c != null; c = c.getSuperclass()) {
				for (var field : c.getDeclaredFields()) {
					var options = field.getAnnotation(ObjectField.class);
					if (options != null && options.type() == FieldType.OBJECT_REFERENCE && !Modifier.isStatic(field.getModifiers())) {
						ReflectionUtils.makeAccessible(field);
						fields.add(field);
					}
				}
			}
			return fields;
		});
	}

	/**
	 * A copy of a stored object whose references give the objects they name as stored now (a
	 * reference back to an object being read stays as saved).
	 */
	private <O> O read(O stored, Set<String> reading) {
		var key = key(stored.getClass(), ((UUIDEntity) stored).getUuid());
		reading.add(key);
		var copy = copy(stored);
		for (var field : referenceFields(stored.getClass())) {
			var value = ReflectionUtils.getField(field, copy);
			Object now;
			if (value instanceof Collection<?> values) {
				var objects = values instanceof Set ? new LinkedHashSet<Object>() : new ArrayList<Object>();
				values.forEach(v -> objects.add(stored(v, reading)));
				now = objects;
			} else {
				now = stored(value, reading);
			}
			if (now != value && field.getType().isInstance(now)) {
				ReflectionUtils.setField(field, copy, now);
			}
		}
		reading.remove(key);
		return copy;
	}

	private Object stored(Object reference, Set<String> reading) {
		if (reference instanceof UUIDEntity e && e.getUuid() != null) {
			var key = key(reference.getClass(), e.getUuid());
			var stored = objects().get(key);
			if (stored != null && !reading.contains(key)) {
				return read(stored, reading);
			}
		}
		return reference;
	}

	@Override
	public T get(Class<T> clazz, SearchField... fields) {
		return searchObjects(clazz, fields).stream().findFirst()
				.orElseThrow(() -> new ObjectNotFoundException("No such " + clazz.getSimpleName()));
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E extends T> Iterable<E> list(Class<E> clazz, SearchField... fields) {
		return (Iterable<E>) searchObjects((Class<T>) clazz, fields);
	}

	@Override
	public Collection<T> searchObjects(Class<T> clazz, SearchField... fields) {
		var transformer = clazz.getAnnotation(ObjectSearchField.class);
		if (transformer != null) {
			var t = BeanUtils.instantiateClass(transformer.value());
			fields = Arrays.stream(fields).map(f -> f.transform(t)).toArray(SearchField[]::new);
		}
		var conditions = fields;
		List<Object> all;
		var objects = objects();
		synchronized (objects) {
			all = new ArrayList<>(objects.values());
		}
		return all.stream().filter(clazz::isInstance).map(o -> clazz.cast(read(o, new HashSet<>())))
				.filter(o -> SearchField.matchesAll(o, conditions)).toList();
	}

	@Override
	public long count(Class<T> clazz, SearchField... fields) {
		return searchObjects(clazz, fields).size();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void saveOrUpdate(T object) {
		var entity = (UUIDEntity) object;
		var created = entity.getUuid() == null || !objects().containsKey(key(object.getClass(), entity.getUuid()));
		var previous = created ? null : (T) saved().get(key(object.getClass(), entity.getUuid()));
		eventService.publishEvent(created ? new ObjectEvent<>(object, ObjectEvent.Type.CREATING)
				: new ObjectUpdateEvent<>(object, previous, ObjectEvent.Type.UPDATING));
		if (created) {
			templateService.fillMissingDefaults(object);
		}
		if (entity.getUuid() == null) {
			entity.setUuid(UUID.randomUUID().toString());
		}
		if (entity instanceof AbstractUUIDEntity e && e.getCreated() == null) {
			e.setCreated(new Date());
		}
		if (entity instanceof AbstractUUIDEntity e) {
			e.setLastModified(new Date());
		}
		objects().put(key(object.getClass(), entity.getUuid()), copy(entity));
		saved().put(key(object.getClass(), entity.getUuid()), copy(object));
		eventService.publishEvent(created ? new ObjectEvent<>(object, ObjectEvent.Type.CREATED)
				: new ObjectUpdateEvent<>(object, previous));
	}

	@Override
	public void delete(T object) {
		objects().remove(key(object.getClass(), ((UUIDEntity) object).getUuid()));
		saved().remove(key(object.getClass(), ((UUIDEntity) object).getUuid()));
	}
}
