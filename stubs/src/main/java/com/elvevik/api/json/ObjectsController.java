/*
 * Stand-in for the platform that loads these plug-ins: the JSON objects API of signed-in users,
 * under /app/api/objects/{resourceKey}. GET lists the objects (for a singleton type: gives its
 * object), GET /{uuid} gives one, POST saves the JSON body (a body holding the UUID of a stored
 * object updates it, and fields the body leaves out keep their values), DELETE /{uuid} deletes one.
 * It goes through the type's @ObjectServiceBean (found on superclasses too) where that is an
 * AbstractUUIDObjectService, or where it names none through the one service whose objects are of
 * its type, else through the object databases, publishing the object events itself. User types
 * are listed and saved through the user service; a new user, with the password posted or none, is
 * made in the user database of least weight (the built-in users). Reading needs the permission
 * <resourceKey>.read, writing <resourceKey>.update; a definition marked system works in the system
 * tenant.
 */
package com.elvevik.api.json;

import com.elvevik.api.app.App;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.events.ObjectUpdateEvent;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.api.user.UserService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/app/api/objects/{resourceKey}")
public class ObjectsController {

	@Autowired
	private TemplateService templateService;

	@Autowired
	private SessionUtils sessionUtils;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private EventService eventService;

	@Autowired
	private ObjectMapper mapper;

	@Autowired
	private TenantAwareObjectDatabase<Object> database;

	@Autowired
	private SingletonObjectDatabase<Object> singletons;

	@GetMapping
	public Object list(@PathVariable String resourceKey) {
		var template = template(resourceKey, false);
		return inTenant(template, () -> shown(template, () -> {
			if (template.definition().type() == ObjectType.SINGLETON) {
				return singletons.getObject(type(template));
			}
			var service = service(template);
			if (service == null && ofUserService(template)) {
				return java.util.stream.StreamSupport.stream(App.bean(UserService.class).allObjects().spliterator(), false)
						.filter(template.type()::isInstance).toList();
			}
			return service == null ? database.list(type(template))
					: java.util.stream.StreamSupport.stream(service.allObjects().spliterator(), false).filter(template.type()::isInstance).toList();
		}));
	}

	@GetMapping("/{uuid}")
	public Object get(@PathVariable String resourceKey, @PathVariable String uuid) {
		var template = template(resourceKey, false);
		return inTenant(template, () -> shown(template, () -> find(template, uuid)));
	}

	@PostMapping
	public ResourceStatus<Object> save(@PathVariable String resourceKey, @RequestBody JsonNode body) {
		var template = template(resourceKey, true);
		var def = template.definition();
		return inTenant(template, () -> {
			if (def.type() == ObjectType.SINGLETON) {
				var stored = singletons.getObject(type(template));
				var object = merge(copy(stored), body);
				templateService.validate(object);
				eventService.publishEvent(new ObjectEvent<>(stored, ObjectEvent.Type.UPDATING));
				var service = service(template);
				if (service != null) {
					service.saveOrUpdate(object);
					return new ResourceStatus<>(withoutPasswords(template, object));
				}
				singletons.saveObject(object);
				eventService.publishEvent(new ObjectUpdateEvent<>(object, stored));
				return new ResourceStatus<>(withoutPasswords(template, object));
			}
			Object existing = null;
			if (body.hasNonNull("uuid")) {
				try {
					existing = find(template, body.get("uuid").asText());
				} catch (ObjectNotFoundException e) {
					// a new object with the UUID it was given
				}
			}
			if (existing == null ? !templateService.isCreatableThroughApi(resourceKey) : !templateService.isUpdatable(resourceKey)) {
				throw new AccessDeniedException("Objects of " + resourceKey + " cannot be "
						+ (existing == null ? "created" : "updated"));
			}
			var object = merge(existing == null ? newObject(template) : copy(existing), body);
			if (existing == null) {
				templateService.fillLeftOut(object, body);
			}
			templateService.validate(object);
			eventService.validateObject(object);
			var service = service(template);
			if (existing == null && template.type() == User.class) {
				var user = (User) object;
				try {
					object = App.beans(UserDatabase.class).stream().min(java.util.Comparator.comparing(UserDatabase::weight)).orElseThrow()
							.createUser(user.getUsername(), user.getName(), user.getEmail(),
									body.hasNonNull("password") ? body.get("password").asText().toCharArray() : null, false);
				} catch (IllegalArgumentException | IllegalStateException e) {
					throw new ObjectException(e.getMessage());
				}
			} else if (service == null && ofUserService(template)) {
				App.bean(UserService.class).saveOrUpdate((User) object);
			} else if (service == null) {
				database.saveOrUpdate(object);
			} else {
				service.saveOrUpdate(object);
			}
			return new ResourceStatus<>(withoutPasswords(template, object));
		});
	}

	@DeleteMapping("/{uuid}")
	public ResourceStatus<Object> delete(@PathVariable String resourceKey, @PathVariable String uuid) {
		var template = template(resourceKey, true);
		if (!template.definition().deletable() || template.definition().type() == ObjectType.SINGLETON) {
			throw new AccessDeniedException("Objects of " + resourceKey + " cannot be deleted");
		}
		return inTenant(template, () -> {
			var object = find(template, uuid);
			var service = service(template);
			if (service == null) {
				eventService.publishEvent(new ObjectEvent<>(object, ObjectEvent.Type.DELETING));
				database.delete(object);
				eventService.publishEvent(new ObjectEvent<>(object, ObjectEvent.Type.DELETED));
			} else {
				service.deleteObject(object);
			}
			return new ResourceStatus<>(withoutPasswords(template, object));
		});
	}

	@ExceptionHandler(UnauthorizedException.class)
	public ResponseEntity<ResourceStatus<Object>> unauthorized(UnauthorizedException e) {
		return failure(HttpStatus.UNAUTHORIZED, e);
	}

	@ExceptionHandler(AccessDeniedException.class)
	public ResponseEntity<ResourceStatus<Object>> denied(AccessDeniedException e) {
		return failure(HttpStatus.FORBIDDEN, e);
	}

	@ExceptionHandler(ObjectNotFoundException.class)
	public ResponseEntity<ResourceStatus<Object>> notFound(ObjectNotFoundException e) {
		return failure(HttpStatus.NOT_FOUND, e);
	}

	@ExceptionHandler(ObjectException.class)
	public ResponseEntity<ResourceStatus<Object>> refused(ObjectException e) {
		return failure(HttpStatus.BAD_REQUEST, e);
	}

	private static ResponseEntity<ResourceStatus<Object>> failure(HttpStatus status, Exception e) {
		return ResponseEntity.status(status).body(new ResourceStatus<>(false, e.getMessage()));
	}

	private ObjectTemplate template(String resourceKey, boolean write) {
		if (sessionUtils.getCurrentSession() == null) {
			throw new UnauthorizedException("Please sign in");
		}
		var clazz = templateService.getDefinitionClass(resourceKey)
				.orElseThrow(() -> new ObjectNotFoundException("No object type " + resourceKey));
		if (write) {
			permissionService.assertWrite(resourceKey);
		} else {
			permissionService.assertRead(resourceKey);
		}
		return templateService.getTemplate(clazz);
	}

	private <T> T inTenant(ObjectTemplate template, Callable<T> task) {
		var tenant = template.definition().system() ? tenantService.getSystemTenant() : tenantService.getCurrentTenant();
		return tenantService.executeAs(tenant, task);
	}

	/**
	 * A new object with its type's defaults, and those its service sets.
	 */
	private Object newObject(ObjectTemplate template) {
		if (service(template) instanceof AbstractUUIDObjectServceImpl<Object> service) {
			return service.createNew(template);
		}
		return templateService.newObject(type(template));
	}

	private Object find(ObjectTemplate template, String uuid) {
		var service = service(template);
		return service == null && template.type() == User.class ? App.bean(UserService.class).getObjectByUUID(uuid)
				: service == null ? database.get(uuid, type(template)) : service.getObjectByUUID(uuid);
	}

	/**
	 * A shallow copy (the stored object stays as it is until the copy is valid and saved).
	 */
	private static Object copy(Object object) {
		try {
			var constructor = object.getClass().getDeclaredConstructor();
			constructor.setAccessible(true);
			var copy = constructor.newInstance();
			ReflectionUtils.shallowCopyFieldState(object, copy);
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new ObjectException("Cannot copy " + object.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/**
	 * What a read shows: copies of the objects with their passwords and hidden encrypted fields
	 * left out.
	 */
	private Object shown(ObjectTemplate template, Callable<Object> read) throws Exception {
		var result = read.call();
		if (result instanceof Iterable<?> objects) {
			return java.util.stream.StreamSupport.stream(objects.spliterator(), false).map(o -> withoutPasswords(template, o)).toList();
		}
		return withoutPasswords(template, result);
	}

	private Object withoutPasswords(ObjectTemplate template, Object object) {
		var passwords = passwordFields(template);
		if (passwords.isEmpty() || !template.type().isInstance(object)) {
			return object;
		}
		var copy = copy(object);
		passwords.forEach(f -> ReflectionUtils.setField(f, copy, null));
		return copy;
	}

	private static List<java.lang.reflect.Field> passwordFields(ObjectTemplate template) {
		return template.fields().stream().filter(f -> f.options().type() == com.elvevik.api.template.FieldType.PASSWORD
				|| f.options().hidden() && java.util.Arrays.stream(f.options().options()).anyMatch(o -> o.name().endsWith("_ENCRYPTION")))
				.map(f -> { ReflectionUtils.makeAccessible(f.field()); return f.field(); }).toList();
	}

	/**
	 * The body's values over the object's; a password the body leaves out or empty stays as stored.
	 */
	private Object merge(Object object, JsonNode body) {
		try {
			var template = templateService.getTemplate(object.getClass());
			for (var f : passwordFields(template)) {
				if (body instanceof com.fasterxml.jackson.databind.node.ObjectNode fields && fields.path(f.getName()).isNull()) {
					fields.remove(f.getName());
				}
			}
			var direct = new java.util.LinkedHashMap<java.lang.reflect.Field, JsonNode>();
			for (var f : template.fields()) {
				if (body instanceof com.fasterxml.jackson.databind.node.ObjectNode fields && fields.has(f.getName()) && abstractlyBound(f.field(), object.getClass())) {
					direct.put(f.field(), fields.remove(f.getName()));
				}
			}
			mapper.readerForUpdating(object).readValue(body);
			for (var e : direct.entrySet()) {
				bind(object, e.getKey(), e.getValue());
			}
			return resolveReferences(object);
		} catch (IOException e) {
			throw new ObjectException(e.getMessage());
		}
	}

	/**
	 * Whether JSON would read the field (each of a collection) into an abstract type: that of its
	 * setter where it has one.
	 */
	private boolean abstractlyBound(java.lang.reflect.Field field, Class<?> owner) {
		var setter = java.util.Arrays.stream(owner.getMethods()).filter(m -> m.getParameterCount() == 1
				&& m.getName().equals("set" + org.apache.commons.lang3.StringUtils.capitalize(field.getName()))).findFirst();
		var type = mapper.constructType(setter.isPresent() ? setter.get().getGenericParameterTypes()[0] : field.getGenericType());
		var raw = (type.isContainerType() ? type.getContentType() : type).getRawClass();
		return java.lang.reflect.Modifier.isAbstract(raw.getModifiers()) && !raw.isPrimitive() && !raw.isEnum() && !raw.isArray()
				&& !raw.isAnnotationPresent(com.fasterxml.jackson.annotation.JsonTypeInfo.class);
	}

	/**
	 * Sets the field from the JSON straight: an object given by the UUID of a stored one of the
	 * field's type is that stored object; another is read as the class the field declares (into
	 * the one the field holds, where it holds one of that class).
	 */
	@SuppressWarnings("unchecked")
	private void bind(Object object, java.lang.reflect.Field field, JsonNode json) throws IOException {
		var type = mapper.constructType(field.getGenericType());
		ReflectionUtils.makeAccessible(field);
		if (json.isNull()) {
			ReflectionUtils.setField(field, object, null);
		} else if (type.isCollectionLikeType()) {
			var values = (java.util.Collection<Object>) mapper.convertValue(mapper.createArrayNode(), type);
			for (var each : json.isArray() ? json : List.of(json)) {
				values.add(bound(each, type.getContentType().getRawClass(), null));
			}
			ReflectionUtils.setField(field, object, values);
		} else {
			ReflectionUtils.setField(field, object, bound(json, type.getRawClass(), ReflectionUtils.getField(field, object)));
		}
	}

	@SuppressWarnings("unchecked")
	private Object bound(JsonNode json, Class<?> type, Object held) throws IOException {
		if (json.hasNonNull("uuid")) {
			try {
				return database.get(json.get("uuid").asText(), (Class<Object>) type);
			} catch (ObjectNotFoundException e) {
				if (java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
					throw new ObjectException("No " + type.getSimpleName() + " " + json.get("uuid").asText());
				}
			}
		}
		return type.isInstance(held) ? mapper.readerForUpdating(held).readValue(json) : mapper.treeToValue(json, type);
	}

	/**
	 * Each object a reference field names by UUID (alone or in a collection) becomes the stored
	 * object of that UUID, where there is one of the field's type; so do the users an assignable
	 * object is assigned to (the user databases' users).
	 */
	@SuppressWarnings("unchecked")
	private Object resolveReferences(Object object) {
		for (var f : templateService.getTemplate(object.getClass()).fields()) {
			if (f.options().type() != com.elvevik.api.template.FieldType.OBJECT_REFERENCE) {
				continue;
			}
			ReflectionUtils.makeAccessible(f.field());
			var value = ReflectionUtils.getField(f.field(), object);
			if (value instanceof java.util.Collection<?> values) {
				var resolved = values.stream().map(this::stored).toList();
				((java.util.Collection<Object>) values).clear();
				((java.util.Collection<Object>) values).addAll(resolved);
			} else if (value != null) {
				ReflectionUtils.setField(f.field(), object, stored(value));
			}
		}
		if (object instanceof com.elvevik.api.repository.NamedAssignableUUIDEntity assigned && assigned.getUsers() != null) {
			assigned.setUsers(new java.util.ArrayList<>(assigned.getUsers().stream().map(u -> (User) stored(u)).toList()));
		}
		return object;
	}

	private Object stored(Object reference) {
		if (reference instanceof com.elvevik.api.repository.UUIDEntity e && e.getUuid() != null) {
			try {
				var found = reference instanceof User ? App.bean(UserService.class).getUserByUUID(e.getUuid())
						: database.get(e.getUuid(), Object.class);
				return reference.getClass().isInstance(found) ? found : reference;
			} catch (ObjectNotFoundException ex) {
				// kept as given
			}
		}
		return reference;
	}

	@SuppressWarnings("unchecked")
	private static Class<Object> type(ObjectTemplate template) {
		return (Class<Object>) template.type();
	}

	private static ObjectServiceBean named(ObjectTemplate template) {
		return org.springframework.core.annotation.AnnotationUtils.findAnnotation(template.type(), ObjectServiceBean.class);
	}

	/**
	 * Whether the type's objects are the user service's: users, or a type naming that service.
	 */
	private static boolean ofUserService(ObjectTemplate template) {
		return template.type() == User.class || named(template) != null && named(template).bean() == UserService.class;
	}

	@SuppressWarnings("unchecked")
	private static AbstractUUIDObjectService<Object> service(ObjectTemplate template) {
		var named = named(template);
		if (named != null && App.bean(named.bean()) instanceof AbstractUUIDObjectService<?> service) {
			return (AbstractUUIDObjectService<Object>) service;
		}
		if (named != null) {
			return null;
		}
		var serving = App.beans(AbstractUUIDObjectServceImpl.class).stream().filter(s -> org.springframework.core.ResolvableType
				.forClass(org.springframework.util.ClassUtils.getUserClass(s)).as(AbstractUUIDObjectServceImpl.class).getGeneric(0)
				.resolve() == template.type()).toList();
		return serving.size() == 1 ? serving.get(0) : null;
	}
}
