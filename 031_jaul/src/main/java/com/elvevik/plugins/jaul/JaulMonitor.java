/*
 * Reports update alerts, but only for the system tenant; every other tenant gets no alert. If the
 * service says an update is needed, the alert is informational, shows the available version and
 * offers start and defer actions. Otherwise a recorded check error becomes a warning with a
 * check-again action, and with no error there is no alert.
 */
package com.elvevik.plugins.jaul;

import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.Alert.Dismission;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;
import com.elvevik.plugins.jaul.ui.Update;
import com.elvevik.plugins.jaul.ui.UpdateCheck;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JaulMonitor implements Monitor {
	
	@Autowired
	private JaulService jaulService; 
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private PageCache pageCache;

	@Override
	public Optional<Alert> query() {
		if(tenantService.isSystemTenant()) {
			if(jaulService.isNeedsUpdating()) {
				// Dismission.NEVER keeps this alert showing until the update state changes it. If
				// no version is known, "Unknown" is passed as the content argument.
				return Optional.of(new Alert.Builder().
						type(AlertType.INFO).
						resourceKey("alert.updateAvailable").
						contentArguments(String.valueOf(jaulService.getAvailableVersion().orElse("Unknown"))).
						dismission(Dismission.NEVER).
						bundle("jaul").action("action.updateAvailable.start", "fa-play", () -> {
							// The action navigates by throwing PageRedirect to the cached Update
							// page rather than returning a value.
							throw new PageRedirect(pageCache.getPage(Update.class));
						}, "btn-success").
						action("action.updateAvailable.defer", () -> jaulService.deferUpdate()).
						build());
			}
			else {
				// When getError() is empty, map gives an empty Optional and no alert is raised.
				return jaulService.getError().map(err -> new Alert.Builder().
					type(AlertType.WARNING).
					resourceKey("alert.failedToCheckForUpdates").
					contentArguments(err).
					dismission(Dismission.UNTIL_STATE_CHANGE).
					bundle("jaul").action("alert.failedToCheckForUpdates.checkAgain", "fa-reload", () -> {
						throw new PageRedirect(pageCache.getPage(UpdateCheck.class));
					}, "btn-success").
					build());
			}
		}
		return Optional.empty();
	}

	@Override
	public Scope scope() {
		return Scope.SYSTEM;
	}

}
