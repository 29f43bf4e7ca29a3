/*
 * Callback that changes a DeployedInstance in place before updateInstance saves it.
 */
package com.elvevik.plugins.licensing.instances;

@FunctionalInterface
public interface DeployedInstanceServiceUpdater {
	void update(DeployedInstance instance);
}
