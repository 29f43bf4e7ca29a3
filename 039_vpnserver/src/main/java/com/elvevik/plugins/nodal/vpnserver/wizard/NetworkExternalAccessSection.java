/*
 * Wizard page for the external address and port. After rendering, it fills the field placeholders
 * with values discovered by the chosen node agent, or by the local platform when no agent was
 * chosen. In review it shows the port that will be used, and the discovered addresses when none
 * was typed. The agent comes from the NodeAgentChoice object in the shared WizardState, and the
 * placeholder port comes from the "reserved" parameter set earlier by NetworkMainSection.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.nodal.vpnserver.PlatformServiceSupplemental;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class NetworkExternalAccessSection extends NetworkSection {

	private static Logger LOG = LoggerFactory.getLogger(NetworkExternalAccessSection.class);
	
	@Autowired
	private VPNNodeAgentService nodeAgentService;
	
	public NetworkExternalAccessSection() {
		// Weight 13000, compared with 10000 for the agent choice section and 11000 for the main
		// network section.
		super(NetworkExternalAccess.RESOURCE_KEY, 13000);
	}

	@Override
	public void afterProcess(Document document, WizardState state) {
		var nag = state.getObjectOr(NodeAgentChoice.class).map(NodeAgentChoice::getNodeAgent);
		String[] addrs;
		if(nag.isPresent()) {
			LOG.info("REMOVEME Using remote NAG for {} ({})", nag.get().getName(), nag.get().getUuid());
			var anag = nodeAgentService.getAttachedNodeAgent(nag.get());
			if(anag.isPresent())
				LOG.info("REMOVEME ANAG = {} [] TENANT = {} [{}] ({} - {})", anag.get().getOrigin(), anag.get().hashCode(), anag.get().getOrigin().tenant().getName(), anag.get().getOrigin().tenant().getUuid(), anag.get().getDbusConnection().getAddress(), anag.get().getDbusConnection().hashCode());
			// An agent that is no longer attached yields an empty array, so the placeholder falls
			// back to the message below.
			addrs = anag.map(attached -> attached.getExternalAddresses()).orElse(new String[0]);
		}
		else {
			LOG.info("REMOVEME NOT ANAG Using local");
			addrs = nodeAgentService.localPlatformServiceSupplemental().getExternalAddresses();
		}
		
		String txt;
		// Only the first discovered address becomes the placeholder; with two addresses, the
		// second is not shown here.
		if(addrs.length > 0)
			txt = addrs[0];
		else
			txt = "Could not automatically determine address";
		
		document.getElementById("externalAddress").attr("placeholder", txt);
		
		var externalPortEl = document.getElementById("externalPort");
		// A stored 0 is cleared so that the field shows as empty and the placeholder, the reserved
		// bind port, is visible instead.
		if(externalPortEl.val().equals("0"))
			externalPortEl.val("");
		externalPortEl.attr("placeholder", String.valueOf((Integer)state.getParameter("reserved")));
	}

	@Override
	protected void onValidate(UUIDEntity object, WizardState state) {
		super.onValidate(object, state);
		// The earlier port test result is reset after the normal field validation, since the
		// external address or port may have changed.
		NodeAgentTestSection.resetPortTest();
	}

	@Override
	public void processReview(Document document, WizardState state) {
		renderObjectReview(document, state, true);
		
		// Shows the port computed by NodeAgentTestSection from the state and this object, not the
		// raw field value.
		document.getElementById("summary-value-externalPort").text(NodeAgentTestSection.calcExternalPort(state, state.getObject(NetworkExternalAccess.class))); 
		
		var externalAddrEl = document.getElementById("summary-value-externalAddress");
		
		/* No address entered, so show the addresses discovered by the (local or remote) agent */
		var nag = state.getObjectOr(NodeAgentChoice.class).map(NodeAgentChoice::getNodeAgent);		
		if(StringUtils.isBlank(externalAddrEl.text())) {
			// Unlike afterProcess, a chosen agent that is no longer attached raises
			// IllegalStateException here rather than giving an empty list. All addresses are
			// joined, so two give "a, b".
			PlatformServiceSupplemental ps = nag.isEmpty() ? 
					nodeAgentService.localPlatformServiceSupplemental() : 
					nodeAgentService.getAttachedNodeAgent(nag.get()).orElseThrow(() -> new IllegalStateException("Agent gone."));
			
			externalAddrEl.text(String.join(", ", ps.getExternalAddresses()));
		}
	}
}
