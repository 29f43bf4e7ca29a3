/*
 * Stand-in for the platform that loads these plug-ins: the columns an object type shows in tables.
 */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TableView {

	String[] defaultColumns();

	DynamicColumn[] otherColumns() default {};

	boolean parentColumns() default true;

	boolean asChildColumns() default true;

	boolean multipleDelete() default false;

	String sortField() default "";

	SortOrder sortOrder() default SortOrder.ASC;
}
