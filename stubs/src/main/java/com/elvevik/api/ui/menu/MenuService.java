/*
 * Stand-in for the platform that loads these plug-ins: the menu entries the current user may see
 * (ApplicationMenu beans and @PageMenu beans), written as links into a page's #menu element.
 */
package com.elvevik.api.ui.menu;

import com.elvevik.api.app.App;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.ui.Html;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Service;

@Service
public class MenuService {

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private TemplateService templateService;

	/**
	 * An entry declared on a page, or on an object type (resourceKey), whose search page and names it
	 * then defaults to.
	 */
	record AnnotatedMenu(PageMenu m, String resourceKey) implements ApplicationMenu {

		AnnotatedMenu(PageMenu m) {
			this(m, null);
		}

		public String getUuid() {
			return StringUtils.defaultIfBlank(m.uuid(), m.path());
		}

		public String getBundle() {
			return StringUtils.defaultIfBlank(m.bundle(), resourceKey);
		}

		public String getI18n() {
			return StringUtils.defaultIfBlank(m.i18n(), resourceKey + ".names");
		}

		public String getPath() {
			return StringUtils.defaultIfBlank(m.path(), "/app/ui/search/" + resourceKey);
		}

		public String getIcon() {
			return m.icon();
		}

		public String getParent() {
			return StringUtils.defaultIfBlank(m.parent(), null);
		}

		public Collection<String> getPermissions() {
			return java.util.Arrays.stream(m.withPermission()).filter(StringUtils::isNotBlank).toList();
		}

		public Integer weight() {
			return m.weight();
		}
	}

	public List<ApplicationMenu> getMenus() {
		var all = new ArrayList<ApplicationMenu>(App.beans(ApplicationMenu.class));
		for (var bean : App.context().getBeansWithAnnotation(PageMenu.class).values()) {
			all.add(new AnnotatedMenu(AnnotationUtils.findAnnotation(bean.getClass(), PageMenu.class)));
		}
		for (var type : templateService.getDefinitionClasses()) {
			var key = type.getAnnotation(ObjectDefinition.class).resourceKey();
			for (var m : type.getAnnotationsByType(PageMenu.class)) {
				all.add(new AnnotatedMenu(m, key));
			}
		}
		for (var bean : App.context().getBeansWithAnnotation(PageMenus.class).values()) {
			for (var m : AnnotationUtils.findAnnotation(bean.getClass(), PageMenus.class).value()) {
				all.add(new AnnotatedMenu(m));
			}
		}
		var extenders = App.beans(ApplicationMenuExtender.class);
		return all.stream().filter(m -> m.isEnabled() && m.isVisible() && permitted(m))
				.filter(m -> extenders.stream().noneMatch(e -> e.isExtending(m) && !e.isVisible(m)))
				.sorted(Comparator.comparing(ApplicationMenu::weight)).toList();
	}

	private boolean permitted(ApplicationMenu menu) {
		if (menu instanceof AnnotatedMenu a) {
			if (StringUtils.isNotBlank(a.m().feature()) && !App.beans(com.elvevik.api.tenant.FeatureEnablementService.class)
					.stream().allMatch(f -> f.isEnabled(a.m().feature()))) {
				return false;
			}
			for (var p : a.m().withoutPermission()) {
				if (StringUtils.isBlank(p)) {
					continue;
				}
				try {
					permissionService.assertPermission(p);
					return false;
				} catch (AccessDeniedException e) {
					// shown to those without it
				}
			}
		}
		try {
			for (var p : menu.getPermissions()) {
				permissionService.assertPermission(p);
			}
			return true;
		} catch (AccessDeniedException e) {
			return false;
		}
	}

	public void render(Document document) {
		var nav = document.getElementById("menu");
		if (nav == null) {
			return;
		}
		var ul = nav.appendElement("ul");
		for (var m : getMenus()) {
			ul.appendElement("li").appendChild(Html.a(m.getPath()).attr("id", "menu-" + m.getUuid())
					.appendChild(Html.i18n(m.getBundle(), m.getI18n())));
		}
	}
}
