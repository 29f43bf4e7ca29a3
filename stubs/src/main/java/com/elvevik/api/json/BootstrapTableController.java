/*
 * Stand-in for the platform that loads these plug-ins: the base of controllers serving tables of
 * objects of one type.
 */
package com.elvevik.api.json;

import com.elvevik.api.permissions.AuthenticatedController;

public abstract class BootstrapTableController<T> extends AuthenticatedController {
}
