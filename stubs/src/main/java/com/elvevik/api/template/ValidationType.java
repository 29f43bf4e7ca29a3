/*
 * Stand-in for the platform that loads these plug-ins: the kinds of field checks. REQUIRED is
 * enforced on save; the others are hints for the form.
 */
package com.elvevik.api.template;

public enum ValidationType {
	REQUIRED, CLASSES, IMAGE_HEIGHT, IMAGE_WIDTH, RANGE, LENGTH, URL, OBJECT_TYPE, HOSTNAME, IPV4, IPV6, RESOURCE_KEY, EMAIL, REGEX, DOMAIN, PORT, CIDR_V4, CIDR_V6, EMPTY
}
