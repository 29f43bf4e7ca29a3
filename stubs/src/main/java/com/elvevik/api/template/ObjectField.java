/*
 * Stand-in for the platform that loads these plug-ins: a field of an object type, with its form
 * details and its default (applied to new objects).
 */
package com.elvevik.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectField {

	FieldType type() default FieldType.TEXT;

	String view() default "";

	String defaultValue() default "";

	int weight() default 0;

	FieldRenderer renderer() default FieldRenderer.DEFAULT;

	FieldOptions[] options() default {};

	/**
	 * The resource key of the objects an OBJECT_REFERENCE field points at.
	 */
	String[] references() default {};

	boolean summarise() default false;

	/**
	 * Hints for the form, e.g. "url=..." where a field's choices come from.
	 */
	String meta() default "";

	boolean hidden() default false;

	boolean readOnly() default false;

	/**
	 * Offered to searches (the AI search lists these fields).
	 */
	boolean searchable() default false;

	boolean unique() default false;

	/**
	 * The bundle of the field's label, where not the object's.
	 */
	String bundle() default "";

	/**
	 * The field that names the object.
	 */
	boolean nameField() default false;

	/**
	 * Kept as its owner stored it; readers pass it through EncryptionService.decrypt.
	 */
	boolean manualEncryption() default false;

	boolean automaticEncryption() default false;

	boolean textIndex() default false;
}
