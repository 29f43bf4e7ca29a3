/*
 * Stand-in for the platform that loads these plug-ins: the permission keys an object type or service
 * declares.
 */
package com.elvevik.api.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Permissions {

	String[] keys();
}
