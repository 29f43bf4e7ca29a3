/*
 * Stand-in for the platform that loads these plug-ins: the base of every stored object.
 */
package com.elvevik.api.entity;

import java.io.Serializable;

public abstract class AbstractObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract String getUuid();

	public abstract String getResourceKey();
}
