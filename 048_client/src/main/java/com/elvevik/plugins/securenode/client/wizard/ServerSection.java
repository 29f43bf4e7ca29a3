package com.elvevik.plugins.securenode.client.wizard;

import com.elvevik.api.setup.ObjectSection;

/**
 * Wizard step that asks for the server to register with; NodeSection reads its Server object.
 */
public class ServerSection extends ObjectSection {

	public ServerSection() {
		super("nodeSetup", Server.RESOURCE_KEY, 1000);
	}
}
