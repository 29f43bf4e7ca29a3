/*
 * Stand-in for the platform that loads these plug-ins: the application context, for objects the
 * plug-ins create themselves.
 */
package com.elvevik.api.app;

public interface ApplicationService {

	/**
	 * Injects the object's @Autowired (and @AutowiredExtension) fields and returns it.
	 */
	<T> T autowire(T object);

	/**
	 * @throws org.springframework.beans.factory.NoSuchBeanDefinitionException where there is none
	 */
	<T> T getBean(Class<T> clazz);

	<T> java.util.Collection<T> getBeans(Class<T> clazz);

	/**
	 * The current tenant's settings object of that type.
	 */
	@SuppressWarnings("unchecked")
	static <T> T getConfig(Class<T> clazz) {
		return (T) App.bean(com.elvevik.api.db.SingletonObjectDatabase.class).getObject(clazz);
	}
}
