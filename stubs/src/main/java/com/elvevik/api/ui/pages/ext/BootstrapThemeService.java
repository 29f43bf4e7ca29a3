/*
 * Stand-in for the platform that loads these plug-ins: the themes of all theme sets, the theme
 * chosen by the "theme" cookie, and the theme in force.
 */
package com.elvevik.api.ui.pages.ext;

import com.elvevik.api.app.App;
import com.elvevik.api.servlet.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BootstrapThemeService {

	public static final String THEME_COOKIE = "theme";

	public List<Theme> getThemes() {
		var themes = new ArrayList<Theme>(Arrays.asList(BootstrapTheme.values()));
		App.beans(BootstrapThemeSet.class).forEach(s -> Arrays.stream(s.getThemes()).forEach(t -> themes.add((Theme) t)));
		return themes;
	}

	/**
	 * The theme named by the request's theme cookie, else the given default.
	 */
	public Theme getThemeFromCookie(Theme defaultTheme) {
		if (Request.isAvailable() && Request.get().getCookies() != null) {
			for (var c : Request.get().getCookies()) {
				if (THEME_COOKIE.equals(c.getName())) {
					for (var t : getThemes()) {
						if (t.name().equalsIgnoreCase(c.getValue())) {
							return t;
						}
					}
				}
			}
		}
		return defaultTheme;
	}

	/**
	 * The answer of the resolver of greatest weight that names a theme other than DEFAULT, else
	 * DEFAULT.
	 */
	public Theme getTheme() {
		return App.beans(BootstrapThemeResolver.class).stream()
				.sorted(Comparator.comparing(BootstrapThemeResolver::weight).reversed())
				.map(BootstrapThemeResolver::getTheme).filter(t -> t != null && !t.name().equals("DEFAULT"))
				.findFirst().orElse(BootstrapTheme.DEFAULT);
	}
}
