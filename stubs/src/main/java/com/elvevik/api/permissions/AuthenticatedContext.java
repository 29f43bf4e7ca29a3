/*
 * Stand-in for the platform that loads these plug-ins: marks a handler that runs in the context of
 * the signed-in user (system: in the system's context when there is none).
 */
package com.elvevik.api.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthenticatedContext {

	boolean system() default false;
	boolean user() default false;
}
