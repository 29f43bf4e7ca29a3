/*
 * Stand-in for the platform that loads these plug-ins: ApplicationService over the program's one
 * Spring context, also reachable statically.
 */
package com.elvevik.api.app;

import org.springframework.stereotype.Service;

@Service
public class ApplicationServiceImpl implements ApplicationService {

	private static ApplicationServiceImpl instance;

	public ApplicationServiceImpl() {
		instance = this;
	}

	public static ApplicationServiceImpl getInstance() {
		return instance;
	}

	@Override
	public <T> T autowire(T object) {
		return App.wire(object);
	}

	public <T> java.util.Collection<T> getBeans(Class<T> clazz) {
		return App.beans(clazz);
	}

	@Override
	public <T> T getBean(Class<T> clazz) {
		return App.bean(clazz);
	}
}
