/*
 * Tenant-aware UUID object service for evaluation starters, implemented by EvaluationServiceImpl.
 */
package com.elvevik.plugins.licensing.conversations;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.tenant.TenantAware;

public interface EvaluationService extends TenantAware, AbstractUUIDObjectService<EvaluationConversationStarter> {

}
