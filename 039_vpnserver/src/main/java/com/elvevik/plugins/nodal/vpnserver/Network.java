/*
 * A persisted VPN network stored under the networks key, with NetworkService as its object
 * service; its events are broadcast and it is licensed in the free feature group. Besides plain
 * fields, it derives a single pool description from either a CIDR or a start and end address.
 * Identity rests on the UUID alone, so two loaded copies of the same network are equal. A new
 * network starts enabled, masquerading and pooled by CIDR.
 */
package com.elvevik.plugins.nodal.vpnserver;

import java.util.Objects;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.template.BroadcastEvent;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;

/**
 * A VPN network: its interface, the pool its devices lease addresses from, its ports and keys,
 * the NAT it applies, and the node agent that runs it (none when it runs on this host).
 */
@ObjectDefinition(resourceKey = Network.RESOURCE_KEY)
@ObjectServiceBean(bean = NetworkService.class)
@GenerateEventTemplates
@BroadcastEvent
@LicensedFeature(value = "networks", group = FeatureGroup.FREE)
public class Network extends AbstractUUIDEntity implements NamedDocument {

	private static final long serialVersionUID = 3318624904512766521L;

	public static final String RESOURCE_KEY = "networks";

	/**
	 * The NAT choices a network can take; new networks get MASQUERADE.
	 */
	public enum NatType {
		MASQUERADE, SNAT, ROUTED
	}

	@ObjectField(type = FieldType.TEXT, nameField = true, searchable = true)
	@Validator(type = ValidationType.REQUIRED)
	private String name;

	@ObjectField(type = FieldType.TEXT, searchable = true)
	private String iface;

	/**
	 * The cloud edition refuses to save a network that has no agent set here.
	 */
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = VPNNodeAgent.RESOURCE_KEY)
	private VPNNodeAgent nodeAgent;

	@ObjectField(type = FieldType.BOOL)
	private boolean enabled = true;

	@ObjectField(type = FieldType.ENUM)
	private NatType natType = NatType.MASQUERADE;

	/**
	 * Decides which pool fields count: cidr for CIDR, rangeStart and rangeEnd for RANGE. The other
	 * fields are kept but getPoolRange ignores them.
	 */
	@ObjectField(type = FieldType.ENUM)
	private PoolType poolType = PoolType.CIDR;

	@ObjectField(type = FieldType.TEXT)
	private String cidr;

	@ObjectField(type = FieldType.TEXT)
	private String rangeStart;

	@ObjectField(type = FieldType.TEXT)
	private String rangeEnd;

	/**
	 * Zero means unset. The driver then sets no listen port, and the client endpoint uses this
	 * port only when externalPort is also zero.
	 */
	@ObjectField(type = FieldType.INTEGER)
	private int bindPort;

	@ObjectField(type = FieldType.INTEGER)
	private int externalPort;

	@ObjectField(type = FieldType.TEXT)
	private String externalAddress;

	/**
	 * Hidden in forms; a change to it is listed among the interface changes.
	 */
	@ObjectField(type = FieldType.PASSWORD, hidden = true)
	private String privateKey;

	/**
	 * Read-only in forms and only settable here; the class has no getter for it.
	 */
	@ObjectField(type = FieldType.TEXT, readOnly = true)
	private String publicKey;

	/**
	 * The pool as one range: the CIDR, or the first and last address of a range.
	 */
	public String getPoolRange() {
		return poolType == PoolType.RANGE ? rangeStart + "-" + rangeEnd : cidr;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIface() {
		return iface;
	}

	public void setIface(String iface) {
		this.iface = iface;
	}

	public VPNNodeAgent getNodeAgent() {
		return nodeAgent;
	}

	public void setNodeAgent(VPNNodeAgent nodeAgent) {
		this.nodeAgent = nodeAgent;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public NatType getNatType() {
		return natType;
	}

	public PoolType getPoolType() {
		return poolType;
	}

	public void setPoolType(PoolType poolType) {
		this.poolType = poolType;
	}

	public String getCidr() {
		return cidr;
	}

	public void setCidr(String cidr) {
		this.cidr = cidr;
	}

	public String getRangeStart() {
		return rangeStart;
	}

	public void setRangeStart(String rangeStart) {
		this.rangeStart = rangeStart;
	}

	public String getRangeEnd() {
		return rangeEnd;
	}

	public void setRangeEnd(String rangeEnd) {
		this.rangeEnd = rangeEnd;
	}

	public int getBindPort() {
		return bindPort;
	}

	public void setBindPort(int bindPort) {
		this.bindPort = bindPort;
	}

	public int getExternalPort() {
		return externalPort;
	}

	public void setExternalPort(int externalPort) {
		this.externalPort = externalPort;
	}

	public String getExternalAddress() {
		return externalAddress;
	}

	public void setExternalAddress(String externalAddress) {
		this.externalAddress = externalAddress;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	public boolean equals(Object obj) {
		// A network whose UUID is null equals only itself. Networks with UUIDs match on UUID
		// alone, whatever their other fields hold.
		return obj == this || (obj instanceof Network n && getUuid() != null && getUuid().equals(n.getUuid()));
	}

	@Override
	public int hashCode() {
		// Hashes the UUID only, in step with equals; a null UUID hashes to 0.
		return Objects.hashCode(getUuid());
	}
}
