/*
 * Stand-in for the platform that loads these plug-ins: static access to the application context.
 */
package com.elvevik.api.app;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.stereotype.Component;

@Component
public class App implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	public static ApplicationContext context() {
		return context;
	}

	public static <T> T bean(Class<T> clazz) {
		return context.getBean(clazz);
	}

	public <T> T getBean(Class<T> clazz) {
		return context.getBean(clazz);
	}

	public <T> Collection<T> getBeans(Class<T> clazz) {
		return beans(clazz);
	}

	public static <T> Collection<T> beans(Class<T> clazz) {
		var list = new ArrayList<>(context.getBeansOfType(clazz).values());
		AnnotationAwareOrderComparator.sort(list);
		return list;
	}

	/**
	 * Wires the object and runs its initialisation (@PostConstruct).
	 */
	public <T> T autowire(T object) {
		wire(object);
		context.getAutowireCapableBeanFactory().initializeBean(object, object.getClass().getName());
		return object;
	}

	public static <T> T wire(T object) {
		context.getAutowireCapableBeanFactory().autowireBean(object);
		return object;
	}
}
