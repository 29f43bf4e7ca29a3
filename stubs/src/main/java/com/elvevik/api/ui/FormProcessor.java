/*
 * Stand-in for the platform that loads these plug-ins: a page that takes a posted form. The form
 * is an interface of getters, each answering the request parameter of its property name
 * (getFilterUUID: "filterUUID"); HtmlPage calls processForm when the page is posted.
 */
package com.elvevik.api.ui;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;

public interface FormProcessor<F> {

	Class<F> getFormClass();

	boolean processForm(Document document, F form) throws Exception;

	/**
	 * The request's parameters as a form of the given class.
	 */
	static <F> F bind(Class<F> formClass, HttpServletRequest request) {
		return formClass.cast(Proxy.newProxyInstance(formClass.getClassLoader(), new Class<?>[] { formClass },
				(proxy, method, args) -> {
					var name = method.getName();
					if (method.getDeclaringClass() == Object.class) {
						return name.equals("toString") ? formClass.getSimpleName() : name.equals("hashCode")
								? System.identityHashCode(proxy) : proxy == args[0];
					}
					var property = StringUtils.uncapitalize(StringUtils.removeStart(StringUtils.removeStart(name, "get"), "is"));
					var value = request.getParameter(property);
					if (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class) {
						return Boolean.parseBoolean(value) || "on".equals(value);
					}
					return value;
				}));
	}
}
