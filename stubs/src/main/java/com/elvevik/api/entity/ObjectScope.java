/*
 * Stand-in for the platform that loads these plug-ins: who sees the objects of a definition.
 */
package com.elvevik.api.entity;

public enum ObjectScope {
	GLOBAL, PERSONAL, ASSIGNED
}
