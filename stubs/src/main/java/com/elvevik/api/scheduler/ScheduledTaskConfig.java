/*
 * Stand-in for the platform that loads these plug-ins: the cron (six fields, Spring's form) of a
 * scheduled task.
 */
package com.elvevik.api.scheduler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ScheduledTaskConfig {

	String value();

	boolean systemOnly() default false;
}
