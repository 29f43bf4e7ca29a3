/*
 * Stand-in for the platform that loads these plug-ins: columns whose values are unique in an object type (the
 * in-memory stand-in keeps no indexes).
 */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface UniqueIndex {

	String[] columns();
}
