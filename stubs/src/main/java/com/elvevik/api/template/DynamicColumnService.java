/*
 * Stand-in for the platform that loads these plug-ins: draws the cells of a table column that is no
 * field of the objects.
 */
package com.elvevik.api.template;

import com.elvevik.api.entity.AbstractObject;

import org.jsoup.nodes.Element;

public interface DynamicColumnService {

	Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate);
}
