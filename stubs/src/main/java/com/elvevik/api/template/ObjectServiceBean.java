/*
 * Stand-in for the platform that loads these plug-ins: names the service bean through which the
 * objects API reads and writes objects of a type.
 */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectServiceBean {

	Class<?> bean();
}
