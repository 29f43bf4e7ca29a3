/*
 * Stand-in for the platform that loads these plug-ins: marks a class as an object type the
 * platform stores and serves under /app/api/objects/{resourceKey}.
 */
package com.elvevik.api.template;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectDefinition {

	String resourceKey();

	ObjectType type() default ObjectType.OBJECT;

	ObjectScope scope() default ObjectScope.GLOBAL;

	String bundle() default "";

	boolean creatable() default true;

	boolean updatable() default true;

	boolean deletable() default true;

	/**
	 * Held in the system tenant, whatever tenant asks.
	 */
	boolean system() default false;

	/**
	 * The column tables sort by first.
	 */
	String defaultColumn() default "";

	ObjectTemplateCapability[] capabilities() default {};

	/**
	 * False where signed-in users read the objects without a permission.
	 */
	boolean requiresPermission() default true;

	/**
	 * Other resource keys the objects are known by.
	 */
	String[] aliases() default {};
}
