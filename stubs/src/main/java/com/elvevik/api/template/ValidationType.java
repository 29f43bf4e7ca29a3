/*
 * Stand-in for the platform that loads these plug-ins: the kinds of field checks. CLASSES, IMAGE_*,
 * OBJECT_TYPE and RESOURCE_KEY are hints for the form; the others are enforced on save.
 */
package com.elvevik.api.template;

public enum ValidationType {
	REQUIRED, CLASSES, IMAGE_HEIGHT, IMAGE_WIDTH, RANGE, LENGTH, URL, OBJECT_TYPE, HOSTNAME, IPV4, IPV6, RESOURCE_KEY, EMAIL, REGEX, DOMAIN, PORT, CIDR_V4, CIDR_V6, EMPTY
}
