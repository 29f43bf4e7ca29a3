/*
 * Stand-in for the platform that loads these plug-ins: messages for the user, shown on the next page
 * that has an element with id "feedback" (i18n keys of a bundle, with arguments).
 */
package com.elvevik.api.ui;

import com.elvevik.api.servlet.Request;

import java.util.ArrayList;
import java.util.List;

public class Feedback {

	public static final String ATTR = Feedback.class.getName();

	public record Message(String type, String bundle, String key, Object[] args) {
	}

	public static void info(String bundle, String key, Object... args) {
		add("info", bundle, key, args);
	}

	public static void success(String bundle, String key, Object... args) {
		add("success", bundle, key, args);
	}

	public static void warning(String bundle, String key, Object... args) {
		add("warning", bundle, key, args);
	}

	/**
	 * An error shown as written (no bundle).
	 */
	public static void error(String text) {
		add("danger", "", text);
	}

	public static void error(String bundle, String key, Object... args) {
		add("danger", bundle, key, args);
	}

	@SuppressWarnings("unchecked")
	private static void add(String type, String bundle, String key, Object... args) {
		if (!Request.isAvailable()) {
			return;
		}
		var session = Request.get().getSession();
		var list = (List<Message>) session.getAttribute(ATTR);
		if (list == null) {
			list = new ArrayList<>();
			session.setAttribute(ATTR, list);
		}
		list.add(new Message(type, bundle, key, args));
	}

	/**
	 * The waiting messages, left in the session.
	 */
	@SuppressWarnings("unchecked")
	public static List<Message> waiting() {
		if (!Request.isAvailable() || Request.get().getSession(false) == null) {
			return List.of();
		}
		var list = (List<Message>) Request.get().getSession(false).getAttribute(ATTR);
		return list == null ? List.of() : list;
	}

	/**
	 * The waiting messages, removed from the session.
	 */
	@SuppressWarnings("unchecked")
	public static List<Message> take() {
		if (!Request.isAvailable() || Request.get().getSession(false) == null) {
			return List.of();
		}
		var session = Request.get().getSession(false);
		var list = (List<Message>) session.getAttribute(ATTR);
		session.removeAttribute(ATTR);
		return list == null ? List.of() : list;
	}
}
