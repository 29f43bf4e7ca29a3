/*
 * Stand-in for the platform that loads these plug-ins: the page beans, by class and by URI.
 */
package com.elvevik.api.ui;

import com.elvevik.api.app.App;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class PageCache {

	public Page resolvePage(Class<? extends Page> clazz) {
		return App.bean(clazz);
	}

	public Optional<Page> getPage(String uri) {
		return App.beans(Page.class).stream().filter(p -> uri.equals(p.getUri())).findFirst();
	}
}
