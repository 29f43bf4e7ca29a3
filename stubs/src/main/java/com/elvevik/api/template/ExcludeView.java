/*
 * Stand-in for the platform that loads these plug-ins: the forms a field is left out of.
 */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcludeView {

	FieldView[] values();
}
