package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.template.ValidationException;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.nodal.vpnserver.Driver;
import com.elvevik.plugins.nodal.vpnserver.NetworkService;
import com.elvevik.plugins.nodal.vpnserver.PoolType;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;
import com.elvevik.utils.ObjectUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Step for naming the network and choosing its pool; weight 11000 sits between agent choice
 * (10000) and external access (13000).
 */
public class NetworkMainSection extends NetworkSection {

	/**
	 * State parameter key for the reserved bind port, held as an Integer.
	 */
	public static final String RESERVED = "reserved";
	public static final String NODE = "node";

	@Autowired
	private NetworkService networkService;
	
	@Autowired
	private I18nService i18nService; 
	
	public NetworkMainSection() {
		super("networkWizard", 11000);
	}

	@Override
	public void beforeProcess(Document document, WizardState state) {
		
		var nagOr = state.getObjectOr(NodeAgentChoice.class);
		var nag = nagOr.map(NodeAgentChoice::getNodeAgent);
		
		// A port reserved on another agent (the user went back and chose again) is released there.
		var reserved = (Integer)state.getParameter(RESERVED);
		if(reserved != null && !Objects.equals(nag.orElse(null), state.getParameter(NODE))) {
			networkService.releasePort(Optional.ofNullable((VPNNodeAgent)state.getParameter(NODE)), reserved);
			state.removeParameter(RESERVED);
		}
		
		// beforeProcess runs on every display of this page, so a port is reserved only once per
		// agent, which NODE holds (absent for the local platform). It is released by the wizard's
		// destroy handler unless finish has already removed the parameter.
		if(state.getParameter(RESERVED) == null) {
			state.setParameter(RESERVED, 
					/* Reserve the port */
					networkService.reservePort(nag));
			nag.ifPresentOrElse(a -> state.setParameter(NODE, a), () -> state.removeParameter(NODE));
		}
	}
	
	@Override
	public void afterProcess(Document document, WizardState state) {
		
	}
	
	@Override
	protected void onValidate(UUIDEntity object, WizardState state) {

		// Relies on beforeProcess having stored RESERVED; the int unboxing below throws if it is
		// missing.
		NetworkMain network = (NetworkMain)object;

		var nag = state.getObjectOr(NodeAgentChoice.class).map(NodeAgentChoice::getNodeAgent);

		/* Make sure the name specified isn't already taken */
		if(!networkService.validateNetworkName(nag, network.getName())) {
			throw new ValidationException(i18nService.format(NetworkMain.RESOURCE_KEY, 
					Locale.getDefault(), "validation.nameInUse", new Object[] { network.getName() }));
		}
		
		/* Make sure the range specified isn't already taken */
		if(PoolType.RANGE.equals(network.getPoolType())) {
			if(!networkService.validateRange(nag, network.getRangeStart() + "-" + network.getRangeEnd())) {
				throw new ValidationException(i18nService.format(NetworkMain.RESOURCE_KEY, 
						Locale.getDefault(), "validation.rangeInUse", new Object[] { 
								network.getName(), network.getRangeStart(), network.getRangeEnd() 
						}));
			}
		}
		else if(PoolType.CIDR.equals(network.getPoolType())) {
			if(!networkService.validateRange(nag, network.getCidr())) {
				throw new ValidationException(i18nService.format(NetworkMain.RESOURCE_KEY, 
						Locale.getDefault(), "validation.cidrInUse", new Object[] { 
								network.getName(), network.getCidr() 
						}));
				
			}
		}
		
		
		/* Set the interface (name) */
		network.setIface(Driver.networkNameToIface(network.getName()));
		
		/* Copy the bind port in. Bind port is allocated earlier on this request */
		network.setPort((int)state.getParameter(RESERVED));		
		
		// Keeps the chosen agent in state, or removes any stored VPNNodeAgent entry when none is
		// chosen, so an earlier choice does not linger.
		nag.ifPresentOrElse(
				a -> state.setStateObject(VPNNodeAgent.class.getName(), a), 
				() -> state.removeObject(VPNNodeAgent.class.getName()));
	}
	
	@Override
	public void processReview(Document document, WizardState state) {

		renderObjectReview(document, state);
		
		var network = ObjectUtils.assertObject(state.getObject(this), NetworkMain.class);
		if(PoolType.RANGE.equals(network.getPoolType())) {
			// Keeps only the summary rows that belong to the selected pool type.
			document.getElementsByClass("summary-row-cidr").remove();
		}
		else if(PoolType.CIDR.equals(network.getPoolType())) {
			document.getElementsByClass("summary-row-rangeStart").remove();
			document.getElementsByClass("summary-row-rangeEnd").remove();
		}
	}
}
