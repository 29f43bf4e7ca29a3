/*
 * Stand-in for the platform that loads these plug-ins: resources and annotated classes of the
 * program's one class loader.
 */
package com.elvevik.api.db;

import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

@Service
public class ClassLoaderService {

	public ClassLoader getClassLoader() {
		return getClass().getClassLoader();
	}

	/**
	 * The resource of that name (a leading "/" is ignored), or null.
	 */
	public URL getResource(String name) {
		return getClass().getClassLoader().getResource(StringUtils.removeStart(name, "/"));
	}

	/**
	 * Every class under com.elvevik.plugins that carries the annotation.
	 */
	public Collection<Class<?>> resolveAnnotatedClasses(Class<? extends Annotation> annotation) {
		var scanner = new ClassPathScanningCandidateComponentProvider(false) {
			@Override
			protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
				return beanDefinition.getMetadata().isIndependent();
			}
		};
		scanner.addIncludeFilter(new AnnotationTypeFilter(annotation, false));
		var repeated = annotation.getAnnotation(java.lang.annotation.Repeatable.class);
		if (repeated != null) {
			scanner.addIncludeFilter(new AnnotationTypeFilter(repeated.value(), false));
		}
		var classes = new ArrayList<Class<?>>();
		for (var def : scanner.findCandidateComponents("com.elvevik.plugins")) {
			classes.add(ClassUtils.resolveClassName(def.getBeanClassName(), getClass().getClassLoader()));
		}
		return classes;
	}
}
