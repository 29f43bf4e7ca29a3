/*
 * Stand-in for the platform that loads these plug-ins: what a type's pages may offer besides the
 * standard actions.
 */
package com.elvevik.api.template;

public enum ObjectTemplateCapability {
	DISABLE_COPY
}
