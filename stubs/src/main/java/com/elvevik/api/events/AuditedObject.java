/*
 * Stand-in for the platform that loads these plug-ins: marks an event type whose events are kept
 * as records of the current tenant when published.
 */
package com.elvevik.api.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditedObject {
}
