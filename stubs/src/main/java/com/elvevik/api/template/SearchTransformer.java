/*
 * Stand-in for the platform that loads these plug-ins: turns a searched value into the form the
 * objects hold (the object databases apply it to each condition on the type).
 */
package com.elvevik.api.template;

public interface SearchTransformer {

	Object transform(String column, Object value);
}
