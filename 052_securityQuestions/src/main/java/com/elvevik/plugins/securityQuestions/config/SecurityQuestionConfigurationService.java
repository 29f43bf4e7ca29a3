/*
 * Typed service for the security question configuration; every operation is inherited.
 */
package com.elvevik.plugins.securityQuestions.config;

import com.elvevik.api.entity.AbstractUUIDObjectService;

public interface SecurityQuestionConfigurationService extends AbstractUUIDObjectService<SecurityQuestionConfiguration> {

}
