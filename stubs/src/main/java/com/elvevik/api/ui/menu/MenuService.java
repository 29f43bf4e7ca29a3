/*
 * Stand-in for the platform that loads these plug-ins: the menu entries the current user may see
 * (ApplicationMenu beans and @PageMenu beans), written as links into a page's #menu element.
 */
package com.elvevik.api.ui.menu;

import com.elvevik.api.app.App;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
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

	record AnnotatedMenu(PageMenu m) implements ApplicationMenu {

		public String getUuid() {
			return StringUtils.defaultIfBlank(m.uuid(), m.path());
		}

		public String getBundle() {
			return m.bundle();
		}

		public String getI18n() {
			return m.i18n();
		}

		public String getPath() {
			return m.path();
		}

		public String getIcon() {
			return m.icon();
		}

		public String getParent() {
			return StringUtils.defaultIfBlank(m.parent(), null);
		}

		public Collection<String> getPermissions() {
			return StringUtils.isBlank(m.withPermission()) ? List.of() : List.of(m.withPermission());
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
		var extenders = App.beans(ApplicationMenuExtender.class);
		return all.stream().filter(m -> m.isEnabled() && m.isVisible() && permitted(m))
				.filter(m -> extenders.stream().noneMatch(e -> e.isExtending(m) && !e.isVisible(m)))
				.sorted(Comparator.comparing(ApplicationMenu::weight)).toList();
	}

	private boolean permitted(ApplicationMenu menu) {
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
