/*
 * Stand-in for the platform that loads these plug-ins: the base of objects held once per tenant
 * (settings), read and saved through SingletonObjectDatabase.
 */
package com.elvevik.api.repository;

public abstract class SingletonUUIDEntity extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;
}
