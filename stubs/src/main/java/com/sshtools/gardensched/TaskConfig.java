/*
 * Stand-in for the maker's task scheduling library (gardensched): how a task is known (its key and
 * the bundle naming it) and what happens when it is started while already running.
 */
package com.sshtools.gardensched;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TaskConfig {

	String id() default "";

	String key() default "";

	String bundle() default "";

	ConflictResolution onConflict() default ConflictResolution.IGNORE;

	Affinity affinity() default Affinity.ANY;

	/**
	 * When true a queued run does not outlive a restart (the stand-in keeps none).
	 */
	boolean dontPersist() default false;
}
