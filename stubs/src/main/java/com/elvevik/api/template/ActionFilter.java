/*
 * Stand-in for the platform that loads these plug-ins: decides whether a row action is shown for
 * an object.
 */
package com.elvevik.api.template;

import com.elvevik.api.entity.AbstractObject;

public interface ActionFilter {

	boolean showAction(AbstractObject object);
}
