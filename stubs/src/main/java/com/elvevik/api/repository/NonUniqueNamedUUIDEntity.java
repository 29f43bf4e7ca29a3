/*
 * Stand-in for the platform that loads these plug-ins: a stored object with a name that others of
 * its type may share.
 */
package com.elvevik.api.repository;

public abstract class NonUniqueNamedUUIDEntity extends NamedUUIDEntity {

	private static final long serialVersionUID = 1L;
}
