/*
 * Agent selection page, hidden in on-premises mode. Before display it creates the choice object if
 * needed and pre-selects the first agent that is attached and reports OK. Validation refuses a
 * missing agent in cloud mode, and refuses any chosen agent that is offline or not ready.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.template.ValidationException;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public class NodeAgentChoiceSection extends NetworkSection {
	
	@Autowired
	private VPNNodeAgentService nodeAgentService;
	
	@AutowiredExtension
	private SSHDeviceService sshDeviceService;
	
	public NodeAgentChoiceSection() {
		super("networkWizard", 10000);
	}
	
	@Override
	public boolean isHidden() {
		return nodeAgentService.resolveMode() == VPNConfiguration.VPNMode.ON_PREM;
	}

	@Override
	public void beforeProcess(Document document, WizardState state) {
		// The choice object is created and stored once, so returning to this page keeps the
		// earlier selection.
		var agent = state.getObjectOr(NodeAgentChoice.class).orElse(null);
		if(agent == null) {
			state.setObject(this, agent = new NodeAgentChoice());
		}
		
		/* Choose the first good agent in list */
		if(agent.getNodeAgent() == null) {
			var agents = sshDeviceService.streamAllOfType(VPNNodeAgent.class)
					.filter(nag -> {
						var a = nodeAgentService.getAttachedNodeAgent(nag);
						return a.isPresent() && a.get().isOK();
					})
					.toList();
			
			if(!agents.isEmpty()) {
				agent.setNodeAgent(agents.get(0));
			}
		}
	}
	
	@Override
	protected void onValidate(UUIDEntity object, WizardState state) {
		
		// The port test is reset on every validation of this page before the checks run, so a
		// rejected choice also clears it.
		NodeAgentTestSection.resetPortTest();
		
		var agent = (NodeAgentChoice)object;
		
		var nag = agent.getNodeAgent();
		
		// Outside cloud mode a null agent is accepted, and the later pages fall back to the local
		// platform.
		if(nag == null && nodeAgentService.resolveMode() == VPNConfiguration.VPNMode.CLOUD) {
			throw new ValidationException(NetworkWizard.RESOURCE_KEY, "error.nodeAgentRequired");
		}
		
		if(nag!=null) {
			// Exceptions thrown inside the lambdas propagate out of ifPresentOrElse, so an
			// attached agent that is not OK and a detached agent give different errors.
			nodeAgentService.getAttachedNodeAgent(nag).ifPresentOrElse(attached -> {
				if(!attached.isOK()) { 
					throw new ValidationException(NetworkWizard.RESOURCE_KEY, "error.nodeAgentNotReady");
				}
			}, () -> {
				/* Agent is offline */
				throw new ValidationException(NetworkWizard.RESOURCE_KEY, "error.nodeAgentOffline");
			});
		}
	}
	
	@Override
	public void processReview(Document document, WizardState state) {
		super.processReview(document, state);
		renderObjectReview(document, state);
	}
	
}
