/*
 * Service contract for Automation objects that adds nothing to the generic UUID object service.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.entity.AbstractUUIDObjectService;

public interface AutomationService extends AbstractUUIDObjectService<Automation> {

}
