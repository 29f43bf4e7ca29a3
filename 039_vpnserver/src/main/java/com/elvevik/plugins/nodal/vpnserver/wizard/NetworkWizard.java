/*
 * Multi-page wizard that creates a VPN network: it assembles the pages, and on finish turns their
 * form objects into a saved Network with a freshly generated key pair. The pages share a
 * WizardState. NetworkMainSection reserves a bind port in its RESERVED parameter and records the
 * agent in NODE; finish consumes that port, while the destroy handler releases any port still
 * recorded there. In on-premises mode the agent choice and test pages are left out, so no agent is
 * chosen and the pages fall back to the local platform.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.app.App;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.wizards.AbstractWizard;
import com.elvevik.api.ui.wizards.WizardSection;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.nodal.core.lib.util.Keys;
import com.elvevik.plugins.nodal.vpnserver.Network;
import com.elvevik.plugins.nodal.vpnserver.NetworkService;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;
import com.elvevik.utils.ObjectUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class NetworkWizard extends AbstractWizard {

	public static final String RESOURCE_KEY = "networkWizard";
	
	@Autowired
	private PageCache pageCache;

	@Autowired
	private App applicationService;
	
	@Autowired
	private NetworkService networkService;
	
	@Autowired
	private VPNNodeAgentService nodeAgentService;
	
	@Autowired
	private TenantAwareObjectDatabase<Network> networkDatabase;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	public Page getCompletePage() throws FileNotFoundException {
		return pageCache.resolvePage(NetworkComplete.class);
	}

	@Override
	protected Class<? extends WizardSection> getSectionClass() {
		return NetworkSection.class;
	}
	
	@Override
	public void finish(WizardState state) {
		
		// assertObject gives a typed NetworkMain from the state. The agent choice is optional and
		// is empty when that page was not part of the wizard or no agent was picked.
		var network = ObjectUtils.assertObject(state.getObject(NetworkMain.class), NetworkMain.class);
		var nag = state.getObjectOr(NodeAgentChoice.class).map(NodeAgentChoice::getNodeAgent);
		var external = state.getObject(NetworkExternalAccess.class);
		
		Network net = new Network();
		net.setIface(network.getIface());
		net.setName(network.getName());
		net.setCidr(network.getCidr());
		net.setPoolType(network.getPoolType());
		// With no chosen agent, null is stored as the network's agent.
		net.setNodeAgent(nag.orElse(null));
		net.setRangeStart(network.getRangeStart());
		net.setRangeEnd(network.getRangeEnd());
		// The port reserved by NetworkMainSection becomes the bind port; it is the same value that
		// onValidate copied into NetworkMain.port.
		Integer port = (Integer)state.getParameter(NetworkMainSection.RESERVED);
		net.setBindPort(port);
		
		// A new key pair is generated for each network, and both halves are stored Base64-encoded.
		var pair = Keys.genkey();
		net.setPrivateKey(pair.getBase64PrivateKey());
		net.setPublicKey(pair.getBase64PublicKey());
		
        net.setEnabled(true);
        
        /* No external port given, so use the bind port */
        net.setExternalAddress(external.getExternalAddress());
        // An external port below 1 falls back to the bind port; for example, 0 with a reserved
        // 40000 gives 40000.
        net.setExternalPort(external.getExternalPort() < 1 ? port : external.getExternalPort());
        
		networkService.saveOrUpdate(net);
		
		// RESERVED is removed after the save so that the destroy handler does not release a port
		// the new network now uses.
		state.removeParameter(NetworkMainSection.RESERVED);
		
		/* Done */
		throw new UriRedirect("/app/ui/search/networks");
	}

	/**
	 * Registers cleanup for when the wizard state is destroyed: the port test is reset, and the
	 * finally block still releases any port left in RESERVED if that reset throws. The port goes
	 * back to the agent held in NODE, which may differ from the current choice.
	 */
	protected void onGenerateState(WizardState state) {
		
		/* Release the port if this wizard is destroyed and the port was never actually used */
		state.onDestroyed(wiz -> {
			
			try {
				NodeAgentTestSection.resetPortTest();
			}
			finally {
				var resv = (Integer)state.getParameter(NetworkMainSection.RESERVED);
				if(resv!=null) {
					// Released on the agent it was reserved on, which may not be the one chosen now.
					networkService.releasePort(Optional.ofNullable((VPNNodeAgent)state.getParameter(NetworkMainSection.NODE)), resv);
				}
			}
		});
	}
	
	
	@Override
	protected WizardSection getStartSection() {
		// The start page has weight 0, below the 10000 of the agent choice page.
		return new NetworkSection(RESOURCE_KEY, RESOURCE_KEY, NetworkWizard.class, 0);
	}

	@Override
	protected Collection<? extends WizardSection> getDefaultSections() {
		ArrayList<WizardSection> results = new ArrayList<>();
		
		// The mode is read each time the sections are built. Any mode but ON_PREM puts the agent
		// choice first and the agent test last, around the main and external access pages.
		var mode = nodeAgentService.resolveMode();
		
		if(mode != VPNConfiguration.VPNMode.ON_PREM) {
			// The sections are created with new, so autowire is what injects their @Autowired
			// services.
			results.add(applicationService.autowire(new NodeAgentChoiceSection()));
		}
		
		results.add(applicationService.autowire(new NetworkMainSection()));
		results.add(applicationService.autowire(new NetworkExternalAccessSection()));
		
		if(mode != VPNConfiguration.VPNMode.ON_PREM) {
			results.add(applicationService.autowire(new NodeAgentTestSection()));
		}
		
		return results;
	}
}
