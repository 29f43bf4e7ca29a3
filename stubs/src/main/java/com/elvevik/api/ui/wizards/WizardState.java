/*
 * Stand-in for the platform that loads these plug-ins: one run of a wizard in one HTTP session: its
 * steps, the current step, and the objects the steps hold.
 */
package com.elvevik.api.ui.wizards;

import com.elvevik.api.app.App;
import com.elvevik.api.repository.UUIDEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class WizardState {

	private static final ThreadLocal<WizardState> current = new ThreadLocal<>();

	private final String resourceKey;
	private final List<WizardSection> sections = new ArrayList<>();
	private final Map<String, Object> objects = new LinkedHashMap<>();
	private final Map<String, Object> parameters = new java.util.concurrent.ConcurrentHashMap<>();
	private final List<java.util.function.Consumer<WizardState>> onDestroyed = new java.util.concurrent.CopyOnWriteArrayList<>();
	private int index;
	private boolean review;
	private boolean finished;
	private final List<java.util.function.Consumer<WizardState>> completions = new ArrayList<>();
	private String uuid;

	public WizardState(String resourceKey) {
		this.resourceKey = resourceKey;
	}

	static WizardState current() {
		return current.get();
	}

	static void setCurrent(WizardState state) {
		current.set(state);
	}

	/**
	 * Runs when the run is finished, before the wizard's own finishing work; an exception stops it.
	 */
	public void onComplete(java.util.function.Consumer<WizardState> completion) {
		completions.add(completion);
	}

	void complete() {
		completions.forEach(c -> c.accept(this));
	}

	public String getResourceKey() {
		return resourceKey;
	}

	/**
	 * The UUID the run was opened for (the last part of its address), or null.
	 */
	public String getUuid() {
		return uuid;
	}

	void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public List<WizardSection> getSections() {
		return sections;
	}

	/**
	 * Puts a step into the run, after the current one, in weight order among those that follow.
	 */
	public void insertSection(WizardSection section) {
		int at = index + 1;
		while (at < sections.size() && sections.get(at).getWeight() <= section.getWeight()) {
			at++;
		}
		sections.add(at, section);
	}

	/**
	 * A value a step keeps for the run (not a step's object).
	 */
	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public void removeParameter(String name) {
		parameters.remove(name);
	}

	public void removeObject(String key) {
		objects.remove(key);
	}

	/**
	 * Runs when the run is dropped, finished or not.
	 */
	public void onDestroyed(java.util.function.Consumer<WizardState> task) {
		onDestroyed.add(task);
	}

	void destroy() {
		onDestroyed.forEach(t -> t.accept(this));
		onDestroyed.clear();
	}

	public void setStateObject(String key, Object object) {
		objects.put(key, object);
	}

	/**
	 * Keeps an object under its resource key.
	 */
	public void saveObject(UUIDEntity object) {
		objects.put(object.getResourceKey(), object);
	}

	public void setObject(WizardSection section, Object object) {
		objects.put(section.getResourceKey(), object);
	}

	public <T> Optional<T> getObjectOr(Class<T> clazz) {
		return Optional.ofNullable(getObject(clazz));
	}

	/**
	 * Keeps the object as the one the current step shows and edits.
	 */
	public void setCurrentObject(Object object) {
		objects.put(object instanceof UUIDEntity e ? e.getResourceKey() : object.getClass().getName(), object);
	}

	/**
	 * Puts a step into the run after the current one.
	 */
	public void insertNextPage(WizardSection section) {
		insertSection(section);
	}

	public Object getObject(WizardSection section) {
		return objects.get(section.getName());
	}

	/**
	 * The object the current step holds, or null.
	 */
	public UUIDEntity getCurrentObject() {
		return objects.get(getCurrentSection().getName()) instanceof UUIDEntity e ? e : null;
	}

	/**
	 * The number of the current step, from 1.
	 */
	public int getDisplayStep() {
		return index + 1;
	}

	/**
	 * Puts a step (wired) into the run as insertSection does; with replace, a following step of
	 * the same name goes.
	 */
	public void insertNextPage(WizardSection section, boolean replace) {
		App.wire(section);
		for (int i = index + 1; replace && i < sections.size(); i++) {
			if (sections.get(i).getName().equals(section.getName())) {
				sections.remove(i--);
			}
		}
		insertSection(section);
	}

	/**
	 * The last kept object of that class, or null.
	 */
	public <T> T getObject(Class<T> clazz) {
		T found = null;
		for (var o : objects.values()) {
			if (clazz.isInstance(o)) {
				found = clazz.cast(o);
			}
		}
		return found;
	}

	public WizardSection getCurrentSection() {
		return sections.get(index);
	}

	int getIndex() {
		return index;
	}

	void setIndex(int index) {
		this.index = index;
	}

	public boolean isReview() {
		return review;
	}

	void setReview(boolean review) {
		this.review = review;
	}

	public boolean isFinished() {
		return finished;
	}

	void setFinished(boolean finished) {
		this.finished = finished;
	}
}
