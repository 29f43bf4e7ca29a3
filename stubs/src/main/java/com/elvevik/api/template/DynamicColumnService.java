/*
 * Stand-in for the platform that loads these plug-ins: works out the cells of dynamic columns.
 */
package com.elvevik.api.template;

import com.elvevik.api.entity.AbstractObject;

import org.jsoup.nodes.Element;

public interface DynamicColumnService {

	Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate);
}
