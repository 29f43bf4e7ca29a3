/*
 * Stand-in for the platform that loads these plug-ins: how objects of a definition are held, many
 * per tenant or one.
 */
package com.elvevik.api.entity;

public enum ObjectType {
	OBJECT, SINGLETON, COLLECTION
}
