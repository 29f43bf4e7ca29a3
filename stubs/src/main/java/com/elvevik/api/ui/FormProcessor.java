/*
 * Stand-in for the platform that loads these plug-ins: a page that takes a posted form as an object
 * of its form interface, each getter giving the request parameter of its property name. HtmlPage
 * hands a posted form to it, then draws the page as usual.
 */
package com.elvevik.api.ui;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.lang.reflect.Proxy;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;

public interface FormProcessor<T> {

	Class<T> getFormClass();

	/**
	 * @return whether the form was taken in full
	 */
	boolean processForm(Document document, T form) throws Exception;

	/**
	 * Binds the request's parameters to the form interface and hands it to the page.
	 */
	static <T> void process(FormProcessor<T> page, Document document, HttpServletRequest request) throws IOException {
		var clazz = page.getFormClass();
		var form = clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "toString": return clazz.getSimpleName();
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == args[0];
			default: break;
			}
			return request.getParameter(StringUtils.uncapitalize(method.getName().replaceFirst("^(get|is)", "")));
		}));
		try {
			page.processForm(document, form);
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
