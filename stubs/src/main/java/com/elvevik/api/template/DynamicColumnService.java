/*
 * Stand-in for the platform that loads these plug-ins: a service giving the values of dynamic table
 * columns.
 */
package com.elvevik.api.template;

public interface DynamicColumnService {
}
