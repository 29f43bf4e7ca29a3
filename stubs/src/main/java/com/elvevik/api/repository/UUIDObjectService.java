/*
 * Stand-in for the platform that loads these plug-ins: a service over the stored objects of one type.
 */
package com.elvevik.api.repository;

import com.elvevik.api.entity.AbstractUUIDObjectService;

public interface UUIDObjectService<T> extends AbstractUUIDObjectService<T> {
}
