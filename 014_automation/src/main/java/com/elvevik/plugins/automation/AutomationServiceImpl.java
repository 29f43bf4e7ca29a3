/*
 * Spring service that gives the generic UUID object service implementation its resource class, so
 * it works on Automation records.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;

import org.springframework.stereotype.Service;

@Service
public class AutomationServiceImpl extends AbstractUUIDObjectServceImpl<Automation> implements AutomationService {

	@Override
	protected Class<Automation> getResourceClass() {
		return Automation.class;
	}

}
