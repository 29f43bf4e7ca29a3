/*
 * Raises a warning alert when any stored network has no started VPN in the local state service,
 * passing the count of such networks as the content argument; otherwise it returns empty. The
 * alert's action walks all networks again. It starts inactive enabled ones, enables and saves
 * inactive disabled ones, and posts success feedback for each. It then always throws TableRedirect
 * to the networks table.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.TableRedirect;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetworkMonitor implements Monitor {

	@Autowired
	private NetworkStateService networkStateService;

	@Autowired
	private NetworkService networkService;

	@Override
	public Optional<Alert> query() {
		// An AtomicInteger is used because the forEach lambda cannot assign to a local int.
		AtomicInteger disabled = new AtomicInteger();
		networkService.allObjects(new SearchField[0]).forEach(nif -> {
			if(!networkStateService.isActive(nif)) {
				disabled.incrementAndGet();
			}
		});
		
		if(disabled.get() > 0) {
			return Optional.of(new Alert.Builder().
					type(AlertType.WARNING).
					resourceKey("alert.interfaceDown").icon("fa-network").
					contentArguments(String.valueOf(disabled.get())).
					dismission(Alert.Dismission.RESTART).
					bundle("networks").
					action("action.interfaceDown.start", "fa-play", () -> {
						// Activity is rechecked when the action runs, so a network that came up
						// after query() is left alone.
						for(var nif : networkService.allObjects(new SearchField[0])) {
							if(!networkStateService.isActive(nif)) {
								if(nif.isEnabled()) {
									networkService.startNetwork(nif);
								} else {
									/* A disabled network is enabled and saved rather than started directly */
									nif.setEnabled(true);
									networkService.saveOrUpdate(nif);
								}
								Feedback.success("networks", "success.networkStarted", nif.getName());
							}
						}
						// The exception is thrown even when no network needed starting, so the
						// user always lands on the networks table.
						throw new TableRedirect("networks");
					}, "btn-success").
					build());
		}

		return Optional.empty();
	}
	
}
