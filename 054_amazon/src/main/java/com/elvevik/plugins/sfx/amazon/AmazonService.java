/*
 * Read access to the host's instance ID and whether it is known.
 */
package com.elvevik.plugins.sfx.amazon;

public interface AmazonService {

	boolean hasInstanceId();

	String getInstanceId();
}
