/*
 * Stand-in for the platform that loads these plug-ins: a named object that can be assigned to
 * users and roles (the assignments are not kept by this stand-in).
 */
package com.elvevik.api.repository;

public abstract class NamedAssignableUUIDEntity extends NamedUUIDEntity {

	private static final long serialVersionUID = 1L;
}
