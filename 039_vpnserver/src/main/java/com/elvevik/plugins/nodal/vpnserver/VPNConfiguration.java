/*
 * Singleton system object for the VPN server's settings, so one stored instance holds them. Its
 * fields are: whether all server LAN interfaces are used, an explicit interface list, an interface
 * pattern, the gateway address and interface, and a hidden last web IP. The nested VPNMode enum
 * lists the modes a product may allow.
 */
package com.elvevik.plugins.nodal.vpnserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * The VPN server's settings: the LAN interfaces networks are NATed over, the default gateway set
 * at start-up, and the last external address the web service gave.
 */
@ObjectDefinition(resourceKey = VPNConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON, system = true)
@GenerateEventTemplates(VPNConfiguration.RESOURCE_KEY)
public class VPNConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 2385170925553318412L;

	public static final String RESOURCE_KEY = "vpnConfiguration";

	/**
	 * No field here holds a mode; the mode in force is worked out from the product's set of modes.
	 */
	public enum VPNMode {
		CLOUD, HYBRID, ON_PREM
	}

	@ObjectField(type = FieldType.BOOL)
	private boolean allServerLANInterfaces = true;

	@ObjectField(type = FieldType.TEXT)
	private List<String> serverLANInterfaces = new ArrayList<>();

	@ObjectField(type = FieldType.TEXT)
	private String lanInterfacesPattern;

	@ObjectField(type = FieldType.TEXT)
	private String gatewayAddress;

	@ObjectField(type = FieldType.TEXT)
	private String gatewayInterface;

	@ObjectField(type = FieldType.TEXT, hidden = true)
	private String lastWebIp;

	public boolean isAllServerLANInterfaces() {
		return allServerLANInterfaces;
	}

	public void setAllServerLANInterfaces(boolean allServerLANInterfaces) {
		this.allServerLANInterfaces = allServerLANInterfaces;
	}

	public List<String> getServerLANInterfaces() {
		return serverLANInterfaces;
	}

	public void setServerLANInterfaces(Collection<String> serverLANInterfaces) {
		// The setter copies into a new ArrayList, so later changes to the caller's collection are
		// not seen, but the getter hands out the live list.
		this.serverLANInterfaces = new ArrayList<>(serverLANInterfaces);
	}

	public String getLanInterfacesPattern() {
		return lanInterfacesPattern;
	}

	public String getGatewayAddress() {
		return gatewayAddress;
	}

	public String getGatewayInterface() {
		return gatewayInterface;
	}

	public String getLastWebIp() {
		return lastWebIp;
	}

	public void setLastWebIp(String lastWebIp) {
		this.lastWebIp = lastWebIp;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
