/*
 * Spring service for AIContext that reuses the generic UUID object service base, which needs only
 * the entity class that getResourceClass returns.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;

import org.springframework.stereotype.Service;

@Service
public class AIContextServiceImpl extends AbstractUUIDObjectServceImpl<AIContext>
		implements AIContextService {

	@Override
	protected Class<AIContext> getResourceClass() {
		return AIContext.class;
	}
}
