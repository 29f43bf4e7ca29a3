/*
 * Stand-in for the platform that loads these plug-ins: the page beans, by class and by URI. A page
 * with @RequestPage answers at its path pattern, the others at getUri().
 */
package com.elvevik.api.ui;

import com.elvevik.api.app.App;

import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

@Component
public class PageCache {

	private final AntPathMatcher matcher = new AntPathMatcher();

	public record Match(Page page, Map<String, String> variables) {
	}

	/**
	 * @throws FileNotFoundException where no such page is in the program
	 */
	public <T extends Page> T resolvePage(Class<T> clazz) throws FileNotFoundException {
		try {
			return App.bean(clazz);
		} catch (BeansException e) {
			throw new FileNotFoundException("No page " + clazz.getName());
		}
	}

	public <T extends Page> T getPage(Class<T> clazz) {
		return App.bean(clazz);
	}

	public Optional<Match> findPage(String uri) {
		for (var page : App.beans(Page.class)) {
			var rp = AnnotationUtils.findAnnotation(page.getClass(), RequestPage.class);
			for (var path : rp == null ? new String[0] : rp.path()) {
				if (matcher.match(path, uri)) {
					return Optional.of(new Match(page, matcher.extractUriTemplateVariables(path, uri)));
				}
			}
			if (uri.equals(page.getUri())) {
				return Optional.of(new Match(page, new LinkedHashMap<>()));
			}
		}
		return Optional.empty();
	}

	@Value("${elvevik.home:dashboard}")
	private String home;

	/**
	 * The class of the home page (setting elvevik.home, a page URI).
	 */
	public Class<? extends Page> getHomeClass() {
		return findPage(home).orElseThrow(() -> new IllegalStateException("No home page " + home)).page().getClass();
	}
}
