/*
 * Stand-in for the platform that loads these plug-ins: how a per-tenant task may be run from the
 * user interface.
 */
package com.elvevik.api.scheduler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TenantTaskConfig {

	boolean logging() default false;

	boolean allowTenantRunNow() default false;

	boolean allowRunNow() default false;
}
