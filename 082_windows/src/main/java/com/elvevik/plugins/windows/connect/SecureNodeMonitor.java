/*
 * Turns the live state of all configured secure nodes into one alert. It counts stored nodes, then
 * counts how many currently report CONNECTED, and picks the alert type from the two numbers; with
 * no nodes at all no alert is raised. Every alert carries the same manage action.
 */
package com.elvevik.plugins.windows.connect;

import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.Alert.Dismission;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;
import com.elvevik.plugins.securenode.server.SecureNodeService;
import com.elvevik.plugins.securenode.server.SecureNodeStatus;

import java.util.Optional;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class SecureNodeMonitor implements Monitor {

	@Autowired
	private SecureNodeService nodeService;
	
	public Optional<Alert> query() {

		var availableNodes = nodeService.countTable();

		if(availableNodes > 0) {
			var connectedNodes = nodeService.streamAll().filter(n -> nodeService.getConnectionStatus(n) == SecureNodeStatus.CONNECTED).count();
			
			
			var bldr = new Alert.Builder()
					.action("alert.secureNodes.manage", "fa-wrench", () -> {
						// The action navigates by throwing UriRedirect to the Windows user
						// configuration page.
						throw new UriRedirect("/app/ui/config/windowsUserConfiguration");
					}, "btn-success");
			
			// No node connected is an error and repeats at each login; the node count is passed as
			// a content argument.
			if(connectedNodes == 0) {
				bldr.type(AlertType.ERROR)
				.dismission(Dismission.LOGIN)
				.resourceKey("zeroNodes.error")
				.bundle("secureNodes").contentArguments(availableNodes);
				return Optional.of(bldr.build());
			} else if(connectedNodes == 1 && availableNodes == 1) {
				bldr.type(AlertType.WARNING)
				.dismission(Dismission.UNTIL_STATE_CHANGE)
				.bundle("secureNodes")
				.resourceKey("oneNode.warning");
				return Optional.of(bldr.build());
			} else if(connectedNodes < availableNodes) {
				bldr.type(AlertType.WARNING)
				.dismission(Dismission.LOGIN)
				.bundle("secureNodes")
				.resourceKey("oneOrMoreNode.warning");
				return Optional.of(bldr.build());
			}  else {
				
				bldr.type(AlertType.SUCCESS)
					.dismission(Dismission.UNTIL_STATE_CHANGE)
					.bundle("secureNodes")
					.resourceKey("multipleNodes.success");
					
				return Optional.of(bldr.build());
			}
		} else {
			return Optional.empty();
		}
	}
}
