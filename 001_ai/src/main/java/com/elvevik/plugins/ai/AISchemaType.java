/*
 * JSON value types that an AISchema node can declare; AIService maps Gemini schema types onto
 * these by enum name.
 */
package com.elvevik.plugins.ai;

public enum AISchemaType {
	
    STRING, NUMBER, INTEGER, BOOLEAN, OBJECT, ARRAY

}
