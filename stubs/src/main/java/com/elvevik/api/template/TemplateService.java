/*
 * Stand-in for the platform that loads these plug-ins: knows every @ObjectDefinition class under
 * com.elvevik.plugins by resource key, makes new objects with their field defaults and checks
 * objects against their fields' validators.
 */
package com.elvevik.api.template;

import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

@Service
public class TemplateService {

	static Logger log = LoggerFactory.getLogger(TemplateService.class);

	private Map<String, Class<?>> classes;

	private final Map<String, ObjectTemplate> temporaryTemplates = new ConcurrentHashMap<>();

	private synchronized Map<String, Class<?>> classes() {
		if (classes == null) {
			var scanner = new ClassPathScanningCandidateComponentProvider(false) {
				@Override
				protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
					return beanDefinition.getMetadata().isIndependent();
				}
			};
			scanner.addIncludeFilter(new AnnotationTypeFilter(ObjectDefinition.class, false));
			var found = new HashMap<String, Class<?>>();
			for (var def : scanner.findCandidateComponents("com.elvevik")) {
				var clazz = ClassUtils.resolveClassName(def.getBeanClassName(), getClass().getClassLoader());
				var key = clazz.getAnnotation(ObjectDefinition.class).resourceKey();
				var was = found.putIfAbsent(key, clazz);
				if (was != null) {
					log.warn("Resource key {} is defined by both {} and {}; {} is used", key, was.getName(),
							clazz.getName(), was.getName());
				}
			}
			classes = new ConcurrentHashMap<>(found);
		}
		return classes;
	}

	public Collection<Class<?>> getDefinitionClasses() {
		return classes().values();
	}

	private final Set<String> noCreation = ConcurrentHashMap.newKeySet();
	private final Set<String> noUpdate = ConcurrentHashMap.newKeySet();

	/**
	 * The objects API creates no more objects of the resource key.
	 */
	public void disableCreation(String resourceKey) {
		noCreation.add(resourceKey);
	}

	/**
	 * The objects API updates no objects of the resource key.
	 */
	public void disableUpdate(String resourceKey) {
		noUpdate.add(resourceKey);
	}

	public boolean isCreatable(String resourceKey) {
		return !noCreation.contains(resourceKey) && getDefinitionClass(resourceKey).map(c -> c.getAnnotation(ObjectDefinition.class).creatable()).orElse(false);
	}

	/**
	 * Whether the objects API creates objects of the type: the definition's creatable flag hides
	 * the pages' create action only, so a client may still create an object of a type it may
	 * update (a node registering itself); read-only types and types turned off are refused.
	 */
	public boolean isCreatableThroughApi(String resourceKey) {
		return isCreatable(resourceKey) || !noCreation.contains(resourceKey) && isUpdatable(resourceKey);
	}

	public boolean isUpdatable(String resourceKey) {
		return !noUpdate.contains(resourceKey) && getDefinitionClass(resourceKey).map(c -> c.getAnnotation(ObjectDefinition.class).updatable()).orElse(false);
	}

	public Optional<Class<?>> getDefinitionClass(String resourceKey) {
		return Optional.ofNullable(classes().get(resourceKey));
	}

	/**
	 * The class of the object type.
	 *
	 * @throws IllegalArgumentException where there is no such type
	 */
	public Class<?> getTemplateClass(String resourceKey) {
		return getDefinitionClass(resourceKey).orElseThrow(() -> new IllegalArgumentException("No object type " + resourceKey));
	}

	public ObjectTemplate getTemplate(Class<?> clazz) {
		var def = clazz.getAnnotation(ObjectDefinition.class);
		if (def == null) {
			throw new ObjectException("No object definition on " + clazz.getName());
		}
		classes().putIfAbsent(def.resourceKey(), clazz);
		var views = clazz.getAnnotation(ObjectViews.class);
		var fields = new ArrayList<ObjectTemplate.TemplateField>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (var field : c.getDeclaredFields()) {
				var options = field.getAnnotation(ObjectField.class);
				if (options != null && !Modifier.isStatic(field.getModifiers())) {
					fields.add(new ObjectTemplate.TemplateField(field, options,
							Arrays.asList(field.getAnnotationsByType(Validator.class))));
				}
			}
		}
		fields.sort(Comparator.comparingInt(f -> f.options().weight()));
		return new ObjectTemplate(def, clazz, views == null ? List.of() : Arrays.asList(views.value()), fields);
	}

	/**
	 * The template of that resource key: a temporary one, else that of its type.
	 */
	public ObjectTemplate get(String resourceKey) {
		var temporary = temporaryTemplates.get(resourceKey);
		if (temporary != null) {
			return temporary;
		}
		return getTemplate(getDefinitionClass(resourceKey)
				.orElseThrow(() -> new ObjectNotFoundException("No object type " + resourceKey)));
	}

	/**
	 * A template made by code, known by its resource key until the program stops.
	 */
	public void registerTemporaryTemplate(ObjectTemplate template) {
		temporaryTemplates.put(template.getResourceKey(), template);
	}

	public String getTemplateResourceKey(Class<?> clazz) {
		return getTemplate(clazz).getResourceKey();
	}

	/**
	 * The templates of the types that extend the type of that resource key.
	 */
	public List<ObjectTemplate> children(String resourceKey) {
		var list = new ArrayList<ObjectTemplate>();
		for (var clazz : List.copyOf(classes().values())) {
			for (var c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
				var def = c.getAnnotation(ObjectDefinition.class);
				if (def != null && def.resourceKey().equals(resourceKey)) {
					list.add(getTemplate(clazz));
					break;
				}
			}
		}
		return list;
	}

	/**
	 * A new object of the class with each @ObjectField default set where the field holds no value
	 * (a primitive always takes its default).
	 */
	public <T> T newObject(Class<T> clazz) {
		T object;
		try {
			var constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			object = constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ObjectException("Cannot create " + clazz.getName() + ": " + e.getMessage());
		}
		applyDefaults(object, true);
		return object;
	}

	/**
	 * Sets each @ObjectField default where the (non-primitive) field holds no value, as a database
	 * column default does when an object is first stored.
	 */
	public void fillMissingDefaults(Object object) {
		applyDefaults(object, false);
	}

	/**
	 * Sets what the object's form would send for each shown field a post left out that holds no
	 * value: false for a check box, an empty list, an empty text where the field is placed in a
	 * view of the form (a text kept out of views stays unset); an embedded object the post gives
	 * takes its defaults and the same.
	 */
	public void fillLeftOut(Object object, com.fasterxml.jackson.databind.JsonNode sent) {
		for (var f : getTemplate(object.getClass()).fields()) {
			var type = f.field().getType();
			if (f.options().type() == FieldType.OBJECT_EMBEDDED && sent.has(f.getName())) {
				var i = 0;
				for (var each : embedded(read(object, f.field()))) {
					applyDefaults(each, false);
					fillLeftOut(each, sent.get(f.getName()).isArray() ? sent.get(f.getName()).path(i++) : sent.get(f.getName()));
				}
			}
			if (f.options().hidden() || f.options().readOnly() || sent.has(f.getName()) || read(object, f.field()) != null) {
				continue;
			}
			var value = f.options().type() == FieldType.BOOL && type == Boolean.class ? Boolean.FALSE
					: type == String.class && (!f.options().view().isEmpty() || f.field().isAnnotationPresent(ObjectView.class)) && (f.options().type() == FieldType.TEXT || f.options().type() == FieldType.TEXT_AREA) ? ""
					: Set.class.isAssignableFrom(type) && type.isAssignableFrom(java.util.LinkedHashSet.class) ? new java.util.LinkedHashSet<>()
					: Collection.class.isAssignableFrom(type) && type.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : null;
			if (value != null) {
				org.springframework.util.ReflectionUtils.setField(f.field(), object, value);
			}
		}
	}

	/**
	 * Sets each @ObjectField default where the field holds no value (primitive fields only where
	 * asked, as they always hold one).
	 */
	private static void applyDefaults(Object object, boolean primitives) {
		for (var c = (Class<?>) object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (var field : c.getDeclaredFields()) {
				var options = field.getAnnotation(ObjectField.class);
				if (options != null && StringUtils.isNotEmpty(options.defaultValue())
						&& !Modifier.isStatic(field.getModifiers()) && (primitives || !field.getType().isPrimitive())) {
					setDefault(object, field, options.defaultValue());
				}
			}
		}
	}

	/**
	 * Throws ObjectException naming the first REQUIRED field with no value, or with the message of
	 * the first field whose value (each value of a collection) passes none of its other checks (the
	 * validator's i18n key where it names one); a field the form shows only while another holds a
	 * value (@ObjectDynamicField) is checked only then. CLASSES, IMAGE_*, OBJECT_TYPE and
	 * RESOURCE_KEY are hints for the form.
	 */
	public void validate(Object object) {
		var template = getTemplate(object.getClass());
		for (var f : template.fields()) {
			if (!shown(object, f.getName())) {
				continue;
			}
			var value = read(object, f.field());
			if (f.options().type() == FieldType.OBJECT_EMBEDDED) {
				embedded(value).forEach(this::validate);
			}
			for (var v : f.validators()) {
				if (Arrays.asList(v.type()).contains(ValidationType.REQUIRED)) {
					if (value == null || (value instanceof String s && StringUtils.isBlank(s))) {
						throw new ObjectException(f.getName() + " is required");
					}
				}
			}
			var checks = f.validators().stream().filter(v -> Arrays.stream(v.type()).anyMatch(CHECKED::contains)).toList();
			var values = value instanceof Collection<?> c ? c : java.util.Collections.singletonList(value);
			for (var each : values) {
				if (!checks.isEmpty() && each != null && StringUtils.isNotBlank(each.toString())
						&& checks.stream().noneMatch(v -> Arrays.stream(v.type()).anyMatch(t -> passes(t, v.value(), each.toString())))) {
					var v = checks.get(0);
					throw new ObjectException(StringUtils.isEmpty(v.i18n()) ? failure(f.getName(), v)
							: com.elvevik.api.app.App.bean(com.elvevik.api.i18n.I18nService.class).format(
									v.bundle().isEmpty() ? template.getBundle() : v.bundle(), java.util.Locale.getDefault(), v.i18n()));
				}
			}
		}
	}

	/**
	 * The objects of a type of their own that an embedded field holds.
	 */
	private static List<Object> embedded(Object value) {
		return (value instanceof Collection<?> c ? c.stream() : java.util.stream.Stream.ofNullable(value))
				.filter(o -> o != null && o.getClass().isAnnotationPresent(ObjectDefinition.class)).map(o -> (Object) o).toList();
	}

	private static final Set<ValidationType> CHECKED = java.util.EnumSet.of(ValidationType.RANGE, ValidationType.LENGTH,
			ValidationType.URL, ValidationType.HOSTNAME, ValidationType.IPV4, ValidationType.IPV6, ValidationType.EMAIL,
			ValidationType.REGEX, ValidationType.DOMAIN, ValidationType.PORT, ValidationType.CIDR_V4,
			ValidationType.CIDR_V6, ValidationType.EMPTY);

	private static final String IPV4 = "((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";

	private static final String HOSTNAME = "(?=.{1,253}$)[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*";

	private static boolean passes(ValidationType type, String rule, String value) {
		try {
			return switch (type) {
			case RANGE -> {
				var bounds = rule.split("-");
				var number = Double.parseDouble(value);
				yield number >= Double.parseDouble(bounds[0]) && number <= Double.parseDouble(bounds[1]);
			}
			case LENGTH -> value.length() <= Integer.parseInt(rule);
			case REGEX -> value.matches(rule);
			case URL -> value.matches("[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s/?#]+[^\\s]*");
			case HOSTNAME -> value.matches(HOSTNAME);
			case DOMAIN -> value.matches(HOSTNAME) && value.contains(".");
			case IPV4 -> value.matches(IPV4);
			case IPV6 -> ipv6(value);
			case CIDR_V4 -> value.matches(IPV4 + "/(3[0-2]|[12]?[0-9])");
			case CIDR_V6 -> value.contains("/") && ipv6(StringUtils.substringBefore(value, "/"))
					&& StringUtils.substringAfter(value, "/").matches("12[0-8]|1[01][0-9]|[1-9]?[0-9]");
			case EMAIL -> value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
			case PORT -> Integer.parseInt(value) >= 0 && Integer.parseInt(value) <= 65535;
			case EMPTY -> StringUtils.isBlank(value);
			default -> true;
			};
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static boolean ipv6(String value) {
		try {
			return value.contains(":") && value.matches("[0-9a-fA-F:.]+")
					&& java.net.InetAddress.getByName(value) instanceof java.net.Inet6Address;
		} catch (java.net.UnknownHostException e) {
			return false;
		}
	}

	private static String failure(String field, Validator v) {
		var type = v.type()[0];
		return switch (type) {
		case RANGE -> field + " must be from " + v.value().replace("-", " to ");
		case LENGTH -> field + " must be at most " + v.value() + " characters long";
		case REGEX -> field + " is not in the form asked for";
		default -> field + " is not a valid " + type.name().toLowerCase().replace('_', ' ');
		};
	}

	private static boolean shown(Object object, String name) {
		var conditions = new java.util.ArrayList<com.elvevik.api.templates.ObjectDynamicField>();
		for (var c = (Class<?>) object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (var d : c.getDeclaredAnnotationsByType(com.elvevik.api.templates.ObjectDynamicField.class)) {
				if (d.field().equals(name)) {
					conditions.add(d);
				}
			}
		}
		return conditions.isEmpty() || conditions.stream().anyMatch(d -> {
			var on = org.springframework.util.ReflectionUtils.findField(object.getClass(), d.dependsOn());
			var value = on == null ? null : read(object, on);
			return d.dependsValue().equals(value instanceof Enum<?> e ? e.name() : java.util.Objects.toString(value, null));
		});
	}

	private static Object read(Object object, Field field) {
		try {
			field.setAccessible(true);
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void setDefault(Object object, Field field, String value) {
		var type = field.getType();
		if (!type.isPrimitive() && read(object, field) != null) {
			return;
		}
		Object converted;
		try {
			if (type == String.class) {
				converted = value;
			} else if (type == Boolean.class || type == boolean.class) {
				converted = Boolean.valueOf(value);
			} else if (type == Integer.class || type == int.class) {
				converted = Integer.valueOf(value);
			} else if (type == Long.class || type == long.class) {
				converted = Long.valueOf(value);
			} else if (type == Double.class || type == double.class) {
				converted = Double.valueOf(value);
			} else if (type.isEnum()) {
				converted = StringUtils.isNumeric(value) ? type.getEnumConstants()[Integer.parseInt(value)]
						: Enum.valueOf((Class<Enum>) type, value);
			} else {
				log.warn("No default of type {} for {}", type.getName(), field);
				return;
			}
		} catch (RuntimeException e) {
			log.warn("Default {} does not fit {}", value, field);
			return;
		}
		try {
			field.setAccessible(true);
			field.set(object, converted);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
