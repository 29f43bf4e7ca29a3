/*
 * Stand-in for the platform that loads these plug-ins: the set-up wizard, at /app/ui/wizards/setup.
 * It gathers the SetupSection beans by weight (those marked system in the system tenant alone). At
 * the first start, once every tenant has started, the system tenant's hidden steps are finished
 * without being shown (a step that fails is logged); a run of the wizard shows the steps that are
 * not hidden, and its finish finishes the hidden steps not finished at start.
 */
package com.elvevik.api.setup;

import com.elvevik.api.app.App;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.wizards.AbstractWizard;
import com.elvevik.api.ui.wizards.WizardSection;
import com.elvevik.api.ui.wizards.WizardState;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetupWizard extends AbstractWizard implements TenantAware {

	static Logger log = LoggerFactory.getLogger(SetupWizard.class);

	public static final String RESOURCE_KEY = "setup";

	@Autowired
	private TenantService tenantService;

	private final Set<SetupSection> finishedAtStart = ConcurrentHashMap.newKeySet();

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	protected Class<? extends WizardSection> getSectionClass() {
		return SetupSection.class;
	}

	@Override
	protected Collection<? extends WizardSection> getDefaultSections() {
		return List.of();
	}

	/**
	 * The steps of the current tenant, by weight.
	 */
	public List<SetupSection> getSteps() {
		return App.beans(SetupSection.class).stream().filter(s -> !s.isSystem() || tenantService.isSystemTenant())
				.sorted(Comparator.comparing(SetupSection::getWeight)).toList();
	}

	@Override
	protected void init(WizardState state) {
		state.getSections().removeIf(s -> !getSteps().contains(s) || s.isHidden() || finishedAtStart(s));
	}

	private boolean finishedAtStart(WizardSection step) {
		return tenantService.isSystemTenant() && finishedAtStart.contains(step);
	}

	@Override
	public void finish(WizardState state) {
		for (var step : getSteps()) {
			if (step.isHidden() && !finishedAtStart(step)) {
				step.finish(state);
			}
		}
	}

	@Override
	public void tenantStarted(Tenant tenant) {
		if (!tenant.isSystem()) {
			return;
		}
		var state = new WizardState(RESOURCE_KEY);
		for (var step : getSteps()) {
			if (step.isHidden()) {
				try {
					step.finish(state);
					finishedAtStart.add(step);
					log.info("Set-up step {} finished", step.getClass().getName());
				} catch (RuntimeException e) {
					log.warn("Set-up step {} failed: {}", step.getClass().getName(), e.getMessage());
				}
			}
		}
	}

	@Override
	public Integer getOrder() {
		return Integer.MAX_VALUE;
	}
}
