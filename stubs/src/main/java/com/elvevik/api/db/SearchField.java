/*
 * Stand-in for the platform that loads these plug-ins: a condition on stored objects, evaluated on
 * the objects themselves. A column may name a nested field ("customer.uuid"), read through its
 * getter or the field itself.
 */
package com.elvevik.api.db;

import com.elvevik.api.template.SearchTransformer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SearchField {

	private enum Op {
		EQ, GT, LTE, AND, OR, LT, GTE, LIKE, IN, NOT, REGEX
	}

	/**
	 * The kinds of condition: LIKE matches text containing the value (ignoring case and any %), IN
	 * a value among those given (an array).
	 */
	public enum Type {
		EQUALS, LIKE, IN, GT, LT, GTE, LTE, NOT, AND, OR
	}

	private final Op op;
	private final String column;
	private final Object value;
	private final SearchField[] fields;

	private SearchField(Op op, String column, Object value, SearchField[] fields) {
		this.op = op;
		this.column = column;
		this.value = value;
		this.fields = fields;
	}

	public SearchField(Type type, String column, Object... values) {
		this(type == Type.EQUALS ? Op.EQ : Op.valueOf(type.name()), column, values.length == 1 ? values[0] : values, null);
	}

	public SearchField(Type type, SearchField... fields) {
		this(Op.valueOf(type.name()), null, null, fields);
	}

	public static SearchField eq(String column, Object value) {
		return new SearchField(Op.EQ, column, value, null);
	}

	/**
	 * The column's value is one of the values.
	 */
	public static SearchField in(String column, Collection<?> values) {
		return new SearchField(Op.IN, column, values, null);
	}

	/**
	 * The column holds a collection that has the value.
	 */
	public static SearchField in(String column, Object value) {
		return new SearchField(Op.IN, column, value, null);
	}

	/**
	 * The column's value is one of the values.
	 */
	public static SearchField in(String column, Object... values) {
		return in(column, java.util.Arrays.asList(values));
	}

	/**
	 * The column's text holds a match of the regular expression, ignoring case (a blank pattern
	 * matches every object).
	 */
	public static SearchField like(String column, String pattern) {
		return new SearchField(Op.REGEX, column, pattern, null);
	}

	public static SearchField gt(String column, Object value) {
		return new SearchField(Op.GT, column, value, null);
	}

	public static SearchField lt(String column, Object value) {
		return new SearchField(Op.LT, column, value, null);
	}

	public static SearchField not(String column, Object value) {
		return new SearchField(Op.NOT, column, value, null);
	}

	public static SearchField gte(String column, Object value) {
		return new SearchField(Op.GTE, column, value, null);
	}

	public static SearchField lte(String column, Object value) {
		return new SearchField(Op.LTE, column, value, null);
	}

	public static SearchField and(SearchField... fields) {
		return new SearchField(Op.AND, null, null, fields);
	}

	public static SearchField or(SearchField... fields) {
		return new SearchField(Op.OR, null, null, fields);
	}

	/**
	 * True where the object meets every condition (none given: true).
	 */
	/**
	 * The objects of the stream that match every field.
	 */
	public static <T> java.util.stream.Stream<T> filter(java.util.stream.Stream<T> objects, SearchField... fields) {
		return objects.filter(o -> matchesAll(o, fields));
	}

	public static boolean matchesAll(Object object, SearchField... fields) {
		return Arrays.stream(fields).allMatch(f -> f.matches(object));
	}

	public boolean matches(Object object) {
		switch (op) {
		case AND:
			return matchesAll(object, fields);
		case OR:
			return Arrays.stream(fields).anyMatch(f -> f.matches(object));
		case EQ:
			return same(read(object, column), value);
		case GT:
			return compare(read(object, column), value) > 0;
		case LT:
			var lt = compare(read(object, column), value);
			return lt != Integer.MIN_VALUE && lt < 0;
		case GTE:
			return compare(read(object, column), value) >= 0;
		case NOT:
			return !same(read(object, column), value);
		case LIKE:
			var text = read(object, column);
			return text != null && value != null && StringUtils.containsIgnoreCase(text.toString(),
					value.toString().replace("%", ""));
		case REGEX:
			var found = read(object, column);
			return StringUtils.isBlank((String) value) || found != null
					&& java.util.regex.Pattern.compile((String) value, java.util.regex.Pattern.CASE_INSENSITIVE).matcher(found.toString()).find();
		case IN:
			var v = read(object, column);
			if (value instanceof Collection<?> values) {
				return v instanceof Collection<?> held ? held.stream().anyMatch(h -> values.stream().anyMatch(x -> same(h, x)))
						: values.stream().anyMatch(x -> same(v, x));
			}
			if (v instanceof Collection<?> held) {
				return held.stream().anyMatch(x -> same(x, value));
			}
			return (value instanceof Object[] values ? Arrays.stream(values) : java.util.stream.Stream.of(value))
					.anyMatch(x -> same(v, x));
		default:
			var c = compare(read(object, column), value);
			return c != Integer.MIN_VALUE && c <= 0;
		}
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof Number x && b instanceof Number y) {
			return Double.compare(x.doubleValue(), y.doubleValue()) == 0;
		}
		if (a instanceof Enum<?> e && b instanceof String s) {
			return e.name().equals(s);
		}
		if (a instanceof Date x && b instanceof Date y) {
			return x.getTime() == y.getTime();
		}
		return Objects.equals(a, b);
	}

	/**
	 * Integer.MIN_VALUE where the two cannot be compared (a null, or unlike types).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return Integer.MIN_VALUE;
		}
		if (a instanceof Number x && b instanceof Number y) {
			return Integer.signum(Double.compare(x.doubleValue(), y.doubleValue()));
		}
		if (a instanceof Date x && b instanceof Date y) {
			return Integer.signum(Long.compare(x.getTime(), y.getTime()));
		}
		if (a instanceof Comparable c && a.getClass().isInstance(b)) {
			return Integer.signum(c.compareTo(b));
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * The same conditions with each value turned by the transformer.
	 */
	public SearchField transform(SearchTransformer transformer) {
		if (fields != null) {
			return new SearchField(op, null, null, Arrays.stream(fields).map(f -> f.transform(transformer))
					.toArray(SearchField[]::new));
		}
		if (op == Op.IN && value instanceof Collection<?>) {
			return new SearchField(op, column, ((Collection<?>) value).stream().map(x -> transformer.transform(column, x))
					.toList(), null);
		}
		return new SearchField(op, column, transformer.transform(column, value), null);
	}

	/**
	 * The value at the path (null where a step is null).
	 */
	public static Object value(Object object, String path) {
		return read(object, path);
	}

	static Object read(Object object, String path) {
		var value = object;
		for (var name : path.split("\\.")) {
			if (value == null) {
				return null;
			}
			value = value instanceof Collection<?> many
					? many.stream().map(o -> o == null ? null : readProperty(o, name)).toList()
					: readProperty(value, name);
		}
		return value;
	}

	private static Object readProperty(Object object, String name) {
		var suffix = StringUtils.capitalize(name);
		for (var prefix : new String[] { "get", "is" }) {
			try {
				Method m = object.getClass().getMethod(prefix + suffix);
				return m.invoke(object);
			} catch (NoSuchMethodException e) {
				// try the next form
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot read " + name + " of " + object.getClass().getName(), e);
			}
		}
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getName());
	}
}
