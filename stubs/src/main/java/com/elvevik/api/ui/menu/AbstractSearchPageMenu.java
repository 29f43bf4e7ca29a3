/*
 * Stand-in for the platform that loads these plug-ins: a menu entry opening the search page of an
 * object type, /app/ui/search/{resourceKey}, named by the key <resourceKey>.names of its bundle.
 */
package com.elvevik.api.ui.menu;

public abstract class AbstractSearchPageMenu implements ApplicationMenu {

	private final String resourceKey;
	private final String bundle;
	private final String icon;
	private final String parent;
	private final int weight;
	private final String uuid;

	protected AbstractSearchPageMenu(String resourceKey, String bundle, String icon, String parent, int weight,
			String uuid) {
		this.resourceKey = resourceKey;
		this.bundle = bundle;
		this.icon = icon;
		this.parent = parent;
		this.weight = weight;
		this.uuid = uuid;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	@Override
	public String getBundle() {
		return bundle;
	}

	@Override
	public String getI18n() {
		return resourceKey + ".names";
	}

	@Override
	public String getPath() {
		return "/app/ui/search/" + resourceKey;
	}

	@Override
	public String getIcon() {
		return icon;
	}

	@Override
	public String getParent() {
		return parent;
	}

	@Override
	public Integer weight() {
		return weight;
	}
}
