/*
 * Lists three update phases: continuous, early access and stable.
 */
package com.elvevik.plugins.features;

public enum UpdatePhase {
	CONTINUOUS, EARLY_ACCESS, STABLE
}
