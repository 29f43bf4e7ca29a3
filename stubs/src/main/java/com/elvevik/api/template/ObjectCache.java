/*
 * Stand-in for the platform that loads these plug-ins: marks an object type as cached, with its
 * cache policy.
 */
package com.elvevik.api.template;

import com.elvevik.api.db.CachePolicy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ObjectCache {

	CachePolicy cachePolicy();
}
