/*
 * Stand-in for the platform that loads these plug-ins: names the licensed feature a class belongs
 * to. Read by the feature-enablement implementation; the stand-in grants nothing.
 */
package com.elvevik.api.permissions;

import com.elvevik.api.product.ProductService.ProductId;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Repeatable(LicensedFeatures.class)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LicensedFeature {

	String value();

	FeatureGroup group();

	ProductId[] includeProducts() default {};

	ProductId[] excludeProducts() default {};
}
