/*
 * Stand-in for the platform that loads these plug-ins: the editions a licensed feature belongs to.
 * Editions are cumulative in this order: an edition holds the features of every edition before it.
 */
package com.elvevik.api.permissions;

public enum FeatureGroup {
	UNLICENSED, FREE, FOUNDATION, PROFESSIONAL, PROFESSIONAL_PLUS, ENTERPRISE, UNLIMITED
}
