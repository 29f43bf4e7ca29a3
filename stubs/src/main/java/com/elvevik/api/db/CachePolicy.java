/*
 * Stand-in for the platform that loads these plug-ins: how cached objects of a type are kept. The
 * stand-in's databases hold every object in memory, so the policy changes nothing.
 */
package com.elvevik.api.db;

public enum CachePolicy {
	CLEAR_OBJECT
}
