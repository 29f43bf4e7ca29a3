/*
 * Form object holding the node agent the network will run on, drawn as a dropdown of references to
 * "vpnNodeAgents". NodeAgentChoiceSection pre-selects and validates it. Other pages read it from
 * the wizard state and treat a missing object or a null agent as the local platform.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;

@ObjectDefinition(resourceKey = NodeAgentChoice.RESOURCE_KEY,
				type = ObjectType.OBJECT, bundle = NetworkWizard.RESOURCE_KEY)
public class NodeAgentChoice extends AbstractUUIDEntity {

	private static final long serialVersionUID = -4869719558843794602L;

	public static final String RESOURCE_KEY = "nodeAgentChoice";
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, 
			references = "vpnNodeAgents",
			renderer = FieldRenderer.DROPDOWN_MENU)
	private VPNNodeAgent nodeAgent;

	public VPNNodeAgent getNodeAgent() {
		return nodeAgent;
	}

	public void setNodeAgent(VPNNodeAgent nodeAgent) {
		this.nodeAgent = nodeAgent;
	}
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
