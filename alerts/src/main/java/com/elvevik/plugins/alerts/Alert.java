package com.elvevik.plugins.alerts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jsoup.nodes.Element;

/**
 * What a monitor raises: a message (the key resourceKey of bundle, with its content arguments; its
 * title is "{resourceKey}.title"), an optional accessory element, actions the user may run, and
 * how a dismissal hides it. Made with the Builder.
 */
public final class Alert {

	/**
	 * How long a dismissed alert stays hidden. An alert with none given cannot be dismissed.
	 */
	public enum Dismission {
		/** It cannot be dismissed. */
		NEVER,
		/** Hidden until the program restarts. */
		RESTART,
		/** Hidden until the user next signs in. */
		LOGIN,
		/** Hidden while the monitor raises the same alert (type, key and arguments). */
		UNTIL_STATE_CHANGE,
		/** Hidden until the program's version changes. */
		UPGRADE,
		/** Hidden for good. */
		FOREVER
	}

	/**
	 * A button of the alert: its label is the key resourceKey of the alert's bundle. Running it may
	 * throw a redirect to where the user is sent.
	 */
	public record Action(String resourceKey, String icon, Task action, String cssClass) {
	}

	/**
	 * What a button does; it may fail.
	 */
	public interface Task {
		void run() throws Exception;
	}

	public static final class Builder {

		private String bundle;
		private String resourceKey;
		private AlertType type = AlertType.INFO;
		private String icon;
		private String iconGroup = "fa-solid";
		private final Set<Dismission> dismission = new LinkedHashSet<>();
		private final List<Object> contentArguments = new ArrayList<>();
		private Element accessory;
		private final List<Action> actions = new ArrayList<>();

		public Builder bundle(String bundle) {
			this.bundle = bundle;
			return this;
		}

		public Builder resourceKey(String resourceKey) {
			this.resourceKey = resourceKey;
			return this;
		}

		public Builder type(AlertType type) {
			this.type = type;
			return this;
		}

		public Builder icon(String icon) {
			this.icon = icon;
			return this;
		}

		public Builder iconGroup(String iconGroup) {
			this.iconGroup = iconGroup;
			return this;
		}

		public Builder dismission(Dismission... dismission) {
			this.dismission.addAll(Arrays.asList(dismission));
			return this;
		}

		public Builder contentArguments(Object... contentArguments) {
			this.contentArguments.addAll(Arrays.asList(contentArguments));
			return this;
		}

		public Builder accessory(Element accessory) {
			this.accessory = accessory;
			return this;
		}

		public Builder action(String resourceKey, String icon, Task action, String cssClass) {
			actions.add(new Action(resourceKey, icon, action, cssClass));
			return this;
		}

		/**
		 * An action with no icon, styled as a plain secondary button.
		 */
		public Builder action(String resourceKey, Task action) {
			return action(resourceKey, null, action, "btn-secondary");
		}

		public Alert build() {
			if (bundle == null || resourceKey == null) {
				throw new IllegalStateException("An alert needs a bundle and a resource key.");
			}
			return new Alert(this);
		}
	}

	private final String bundle;
	private final String resourceKey;
	private final AlertType type;
	private final String icon;
	private final String iconGroup;
	private final Set<Dismission> dismission;
	private final List<Object> contentArguments;
	private final Element accessory;
	private final List<Action> actions;

	private Alert(Builder b) {
		bundle = b.bundle;
		resourceKey = b.resourceKey;
		type = b.type;
		icon = b.icon;
		iconGroup = b.iconGroup;
		dismission = Collections.unmodifiableSet(new LinkedHashSet<>(b.dismission));
		contentArguments = Collections.unmodifiableList(new ArrayList<>(b.contentArguments));
		accessory = b.accessory;
		actions = List.copyOf(b.actions);
	}

	public String bundle() {
		return bundle;
	}

	public String resourceKey() {
		return resourceKey;
	}

	public AlertType type() {
		return type;
	}

	public String icon() {
		return icon;
	}

	public String iconGroup() {
		return iconGroup;
	}

	public Set<Dismission> dismission() {
		return dismission;
	}

	public List<Object> contentArguments() {
		return contentArguments;
	}

	public Optional<Element> accessory() {
		return Optional.ofNullable(accessory);
	}

	public List<Action> actions() {
		return actions;
	}

	/**
	 * No monitor gives a title of its own: the title is "{resourceKey}.title" of the bundle.
	 */
	public Optional<String> title() {
		return Optional.empty();
	}

	/**
	 * The arguments of the title from the bundle: none.
	 */
	public List<Object> titleArgs() {
		return List.of();
	}

	/**
	 * True where a dismissal can hide it: a dismission other than NEVER is given.
	 */
	public boolean isDismissable() {
		return dismission.stream().anyMatch(d -> d != Dismission.NEVER);
	}
}
