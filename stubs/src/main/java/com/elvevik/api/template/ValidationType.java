/*
 * Stand-in for the platform that loads these plug-ins: the kinds of field checks. REQUIRED is
 * enforced on save; the others are hints for the form.
 */
package com.elvevik.api.template;

public enum ValidationType {
	REQUIRED, CLASSES, EMAIL, IMAGE_HEIGHT, IMAGE_WIDTH, RESOURCE_KEY, RANGE, LENGTH, URL, OBJECT_TYPE
}
