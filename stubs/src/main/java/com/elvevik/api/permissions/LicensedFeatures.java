/*
 * Stand-in for the platform that loads these plug-ins: several licensed-feature entries of one
 * class.
 */
package com.elvevik.api.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LicensedFeatures {

	LicensedFeature[] value();
}
