/*
 * Stand-in for the platform that loads these plug-ins: a page that takes a posted form as an
 * object of its form interface, whose getters (getX, isX) read the posted fields.
 */
package com.elvevik.api.ui;

import jakarta.servlet.http.HttpServletRequest;

import java.beans.Introspector;
import java.lang.reflect.Proxy;

import org.jsoup.nodes.Document;

public interface FormProcessor<T> {

	Class<T> getFormClass();

	/**
	 * Takes the posted form; it may throw a redirect.
	 */
	boolean processForm(Document document, T form) throws Exception;

	/**
	 * The posted form as the form interface: a field missing reads as null (false, 0).
	 */
	static <T> T bind(Class<T> formClass, HttpServletRequest request) {
		return formClass.cast(Proxy.newProxyInstance(formClass.getClassLoader(), new Class<?>[] { formClass },
				(proxy, method, args) -> {
					var name = method.getName();
					if (method.getDeclaringClass() == Object.class) {
						return switch (name) {
						case "hashCode" -> System.identityHashCode(proxy);
						case "equals" -> proxy == args[0];
						default -> formClass.getName();
						};
					}
					var field = Introspector.decapitalize(name.replaceFirst("^(get|is)", ""));
					var value = request.getParameter(field);
					var type = method.getReturnType();
					if (type == boolean.class || type == Boolean.class) {
						return value != null && !value.equals("false");
					} else if (type == int.class || type == Integer.class) {
						return value == null ? (type == int.class ? 0 : null) : Integer.valueOf(value);
					} else if (type == long.class || type == Long.class) {
						return value == null ? (type == long.class ? 0L : null) : Long.valueOf(value);
					}
					return value;
				}));
	}
}
