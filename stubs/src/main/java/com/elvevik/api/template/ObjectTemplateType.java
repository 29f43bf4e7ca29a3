/*
 * Stand-in for the platform that loads these plug-ins: where a template comes from.
 */
package com.elvevik.api.template;

public enum ObjectTemplateType {
	SYSTEM
}
