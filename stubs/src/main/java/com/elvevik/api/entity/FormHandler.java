/*
 * Stand-in for the platform that loads these plug-ins: takes the object of a posted form and
 * answers where to go next (or throws a redirect).
 */
package com.elvevik.api.entity;

import com.elvevik.api.repository.UUIDEntity;

public interface FormHandler {

	String getResourceKey();

	<T extends UUIDEntity> String saveObject(T object);
}
