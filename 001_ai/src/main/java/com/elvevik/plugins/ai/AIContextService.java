/*
 * Typed object service for AIContext entities, with every operation inherited from the generic
 * UUID object service.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.entity.AbstractUUIDObjectService;

public interface AIContextService extends AbstractUUIDObjectService<AIContext> {
}
