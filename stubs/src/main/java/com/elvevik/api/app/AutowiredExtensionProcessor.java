/*
 * Stand-in for the platform that loads these plug-ins: fills the @AutowiredExtension fields of
 * beans and of objects wired through App.wire.
 */
package com.elvevik.api.app;

import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.core.ResolvableType;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
public class AutowiredExtensionProcessor implements InstantiationAwareBeanPostProcessor, BeanFactoryAware {

	private BeanFactory beanFactory;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	@Override
	public PropertyValues postProcessProperties(PropertyValues pvs, Object bean, String beanName) {
		ReflectionUtils.doWithFields(bean.getClass(), field -> {
			var value = beanFactory.getBeanProvider(ResolvableType.forField(field, bean.getClass())).getIfAvailable();
			ReflectionUtils.makeAccessible(field);
			field.set(bean, value);
		}, field -> field.isAnnotationPresent(AutowiredExtension.class));
		return pvs;
	}
}
