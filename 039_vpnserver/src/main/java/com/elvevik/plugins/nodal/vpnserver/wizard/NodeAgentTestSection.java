package com.elvevik.plugins.nodal.vpnserver.wizard;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

/**
 * Last step outside on-premise mode: the chosen node agent listens on the network's port and the
 * step shows whether a test packet came through to it from outside.
 */
public class NodeAgentTestSection extends NetworkSection {

	public static final String RESOURCE_KEY = "nodeAgentTest";

	/** The reply of each wizard's last port test, absent while none has come. */
	private static final Map<WizardState, String> lastReplies = Collections.synchronizedMap(new WeakHashMap<>());

	@Autowired
	private VPNNodeAgentService nodeAgentService;

	public NodeAgentTestSection() {
		super(NetworkWizard.RESOURCE_KEY, RESOURCE_KEY, (String) null, 14000);
	}

	public static void resetPortTest() {
		lastReplies.clear();
	}

	/** The external port clients will use: the one given, or the port reserved for the network. */
	public static String calcExternalPort(WizardState state, NetworkExternalAccess external) {
		var port = external.getExternalPort();
		if (port == null || port < 1)
			port = (Integer) state.getParameter(NetworkMainSection.RESERVED);
		return port == null ? "" : String.valueOf(port);
	}

	@Override
	public void afterProcess(Document document, WizardState state) {
		var nag = state.getObjectOr(NodeAgentChoice.class).map(NodeAgentChoice::getNodeAgent);
		var supplemental = nodeAgentService.supplementalFor(nag);
		var port = (Integer) state.getParameter(NetworkMainSection.RESERVED);
		var el = document.getElementById("portTestResult");
		var lastReply = lastReplies.get(state);
		try {
			if (port != null && lastReply == null) {
				if (!supplemental.isPortTestRunning())
					supplemental.startPortTest(port);
				try {
					lastReply = supplemental.awaitTestReply();
					lastReplies.put(state, lastReply);
				} finally {
					supplemental.stopPortTest();
				}
			}
		} catch (UnsupportedOperationException uoe) {
			/* This server's own platform cannot test its ports */
			if (el != null)
				el.attr("jad:bundle", NetworkWizard.RESOURCE_KEY).attr("jad:i18n", "nodeAgentTest.unsupported");
			return;
		}
		if (el != null)
			el.text(lastReply == null ? "" : lastReply);
	}
}
