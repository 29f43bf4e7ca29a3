/*
 * Stand-in for the platform that loads these plug-ins: the form of an object type (from its
 * template) written into a page, and the posted form bound back into an object of that type (a
 * collection of text as comma-separated values).
 */
package com.elvevik.api.ui.wizards;

import com.elvevik.api.app.App;
import com.elvevik.api.db.DocumentService;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectTemplate.TemplateField;
import com.elvevik.api.template.TemplateService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class WizardForms {

	public static final String OBJECT_RESOURCE_KEY = "objectResourceKey";

	private static TemplateService templates() {
		return App.bean(TemplateService.class);
	}

	private static Class<?> type(String resourceKey) {
		return templates().getDefinitionClass(resourceKey)
				.orElseThrow(() -> new ObjectException("No object type " + resourceKey));
	}

	/**
	 * Writes a labelled input for each field of the type, filled from current where it is of that
	 * type.
	 */
	public static void render(Element into, String resourceKey, Object current, String bundle) {
		var clazz = type(resourceKey);
		var object = clazz.isInstance(current) ? current : templates().newObject(clazz);
		into.appendElement("input").attr("type", "hidden").attr("name", OBJECT_RESOURCE_KEY).val(resourceKey);
		for (var f : templates().getTemplate(clazz).fields()) {
			if (!inForm(f)) {
				continue;
			}
			var value = read(object, f.field());
			var group = into.appendElement("div").addClass("mb-3");
			group.appendElement("label").attr("for", f.getName()).attr("jad:bundle", bundle).attr("jad:i18n", f.getName() + ".name");
			Element input;
			switch (f.options().type()) {
			case BOOL -> input = group.appendElement("input").attr("type", "checkbox").attr("value", "true");
			case TEXT_AREA -> input = group.appendElement("textarea").text(Objects.toString(value, ""));
			case FILE, IMAGE -> input = group.appendElement("input").attr("type", "file");
			case ENUM -> {
				input = group.appendElement("select");
				for (var c : f.field().getType().getEnumConstants()) {
					var option = input.appendElement("option").val(((Enum<?>) c).name()).text(((Enum<?>) c).name());
					if (c == value) {
						option.attr("selected", "selected");
					}
				}
			}
			case INTEGER -> input = group.appendElement("input").attr("type", "number");
			case DATE -> input = group.appendElement("input").attr("type", "date");
			default -> input = group.appendElement("input").attr("type", "text");
			}
			input.attr("id", f.getName()).attr("name", f.getName()).addClass("form-control");
			if (f.options().type() == FieldType.BOOL) {
				if (Boolean.TRUE.equals(value)) {
					input.attr("checked", "checked");
				}
			} else if (input.tagName().equals("input") && !input.attr("type").equals("file") && value != null) {
				input.val(value instanceof Date d ? d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString()
						: value instanceof Collection<?> c ? StringUtils.join(c, ", ") : value.toString());
			}
		}
	}

	/**
	 * The posted fields of the type set into a copy of current (where it is of that type) or into a
	 * new object. A file field left empty keeps the value it had.
	 */
	public static UUIDEntity bind(String resourceKey, Object current, HttpServletRequest request) {
		var clazz = type(resourceKey);
		var object = templates().newObject(clazz);
		if (clazz.isInstance(current)) {
			for (var c = (Class<?>) clazz; c != Object.class; c = c.getSuperclass()) {
				for (var field : c.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						write(object, field, read(current, field));
					}
				}
			}
		}
		for (var f : templates().getTemplate(clazz).fields()) {
			if (!inForm(f)) {
				continue;
			}
			if (f.options().type() == FieldType.FILE || f.options().type() == FieldType.IMAGE) {
				var file = file(request, f);
				if (file != null) {
					write(object, f.field(), file);
				}
				continue;
			}
			var raw = request.getParameter(f.getName());
			if (f.options().type() == FieldType.BOOL) {
				write(object, f.field(), "true".equals(raw));
			} else if (raw != null) {
				write(object, f.field(), convert(f.field(), raw));
			}
		}
		return (UUIDEntity) object;
	}

	/**
	 * Hidden and embedded fields have no input.
	 */
	private static boolean inForm(TemplateField f) {
		return !f.options().hidden() && f.options().type() != FieldType.OBJECT_EMBEDDED;
	}

	private static String file(HttpServletRequest request, TemplateField f) {
		if (!StringUtils.startsWith(request.getContentType(), "multipart/")) {
			return null;
		}
		try {
			var part = request.getPart(f.getName());
			if (part == null || part.getSize() == 0) {
				return null;
			}
			try (var in = part.getInputStream()) {
				return App.bean(DocumentService.class).encodeFileTypeValue(part.getSubmittedFileName(),
						part.getContentType(), part.getSize(), in.readAllBytes());
			}
		} catch (IOException | ServletException e) {
			throw new ObjectException(e.getMessage());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Field field, String raw) {
		var type = field.getType();
		if (type == String.class) {
			return raw;
		}
		if (StringUtils.isBlank(raw)) {
			return null;
		}
		try {
			if (type == Integer.class || type == int.class) {
				return Integer.valueOf(raw.trim());
			} else if (type == Long.class || type == long.class) {
				return Long.valueOf(raw.trim());
			} else if (type == Double.class || type == double.class) {
				return Double.valueOf(raw.trim());
			} else if (type.isEnum()) {
				return StringUtils.isNumeric(raw) ? type.getEnumConstants()[Integer.parseInt(raw)] : Enum.valueOf((Class<Enum>) type, raw);
			} else if (type == Date.class) {
				return Date.from(LocalDate.parse(raw).atStartOfDay(ZoneId.systemDefault()).toInstant());
			} else if (Collection.class.isAssignableFrom(type) && field.getGenericType() instanceof ParameterizedType p
					&& p.getActualTypeArguments()[0] == String.class) {
				var values = Arrays.stream(raw.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).toList();
				return Set.class.isAssignableFrom(type) ? new LinkedHashSet<>(values) : new ArrayList<>(values);
			}
		} catch (RuntimeException e) {
			throw new ObjectException(field.getName() + ": " + raw + " is not a valid value");
		}
		throw new ObjectException("Cannot bind " + field.getName());
	}

	private static Object read(Object object, Field field) {
		try {
			field.setAccessible(true);
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void write(Object object, Field field, Object value) {
		if (value == null && field.getType().isPrimitive()) {
			return;
		}
		try {
			field.setAccessible(true);
			field.set(object, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void validate(Object object) {
		templates().validate(object);
	}
}
