/*
 * Stand-in for the platform that loads these plug-ins: marks an entity whose events every node of
 * a cluster hears. This program runs as one node, so its events reach every listener already.
 */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BroadcastEvent {
}
