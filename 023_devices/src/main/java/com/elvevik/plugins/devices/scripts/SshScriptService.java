/*
 * Service contract for scripts: the usual UUID object operations plus starting a run.
 */
package com.elvevik.plugins.devices.scripts;

import com.elvevik.api.entity.AbstractUUIDObjectService;

public interface SshScriptService extends AbstractUUIDObjectService<SshScript> {

	void scriptStarted(SshScript script);

	void executeScript(SshScript script);

}
