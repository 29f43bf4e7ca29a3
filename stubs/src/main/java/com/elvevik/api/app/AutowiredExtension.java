/*
 * Stand-in for the platform that loads these plug-ins: a field given the bean of its type from
 * another plug-in, or left null where no plug-in offers one.
 */
package com.elvevik.api.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AutowiredExtension {
}
