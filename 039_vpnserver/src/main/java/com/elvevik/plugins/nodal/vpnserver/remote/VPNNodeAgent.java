/*
 * Stored, named record of a VPN node agent device, reached through the callback device resolver
 * and connector. Its annotations make the object read-only in the generated UI (no create or
 * update), allow multiple deletes and build the table from name plus the "connected" and
 * "remoteIp" dynamic columns supplied by VPNNodeAgentService. The annotations also generate and
 * broadcast events, register it as a free licensed feature and add a menu entry gated on
 * "callbacks.read". The static get, set and clear methods keep the current agent as a session
 * attribute keyed by this class, and do nothing or return empty when no session exists.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.session.Session;
import com.elvevik.api.template.BroadcastEvent;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.user.User;
import com.elvevik.plugins.devices.SSHDeviceConnector;
import com.elvevik.plugins.devices.SSHDeviceResolver;
import com.elvevik.plugins.proxy.callback.CallbackDevice;
import com.elvevik.plugins.proxy.callback.CallbackDeviceConnector;
import com.elvevik.plugins.proxy.callback.CallbackDeviceResolver;

import java.util.Optional;

@ObjectDefinition(resourceKey = VPNNodeAgent.RESOURCE_KEY, creatable = false, updatable = false)
@ObjectViewDefinition(VPNNodeAgent.CREDENTIALS_VIEW)
@TableView(defaultColumns = {"connected", "name", "remoteIp" }, otherColumns = {
		@DynamicColumn(resourceKey = "connected", service = VPNNodeAgentService.class),
		@DynamicColumn(resourceKey = "remoteIp", service = VPNNodeAgentService.class) },
		parentColumns=false,asChildColumns=false, multipleDelete = true)
@GenerateEventTemplates
@BroadcastEvent
@LicensedFeature(value = "VPNNodeAgents", group = FeatureGroup.FREE)
@PageMenu(feature = "networks", parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-circle-nodes", weight = 2000, withPermission = "callbacks.read")
public class VPNNodeAgent extends CallbackDevice implements NamedDocument {

	public static final String RESERVED_LOCAL = "local";

	private static final long serialVersionUID = 7063167650107238616L;
	
	public static final String RESOURCE_KEY = "vpnNodeAgents";
	public static final String CREDENTIALS_VIEW = "sshCredentialsView";
	
	// Fields tagged with CREDENTIALS_VIEW are shown in the "sshCredentialsView" view rather than
	// the default one.
	@ObjectField(type = FieldType.TEXT_AREA, view = CREDENTIALS_VIEW)
	private String publicKey;

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users", readOnly=true, searchable = true, view = CREDENTIALS_VIEW)
	private User user;

	@ObjectField(type = FieldType.TEXT, readOnly = true, view = CREDENTIALS_VIEW)
	private int ifacePort;
	
	@ObjectField(type = FieldType.TEXT, readOnly = true, view = CREDENTIALS_VIEW)
	private long saslUid;
	
	@ObjectField(type = FieldType.TEXT, view = CREDENTIALS_VIEW)
	private String deviceInfo;
	
	// The display name: required, unique across records, and the field used as the object's name.
	@ObjectField(unique = true, type = FieldType.TEXT, nameField = true, searchable = true)
	@Validator(type = ValidationType.REQUIRED)
	private String name;
	
	// Points device resolution and connection at the callback classes rather than direct SSH.
	public Class<? extends SSHDeviceResolver> getResolverType() {
		return CallbackDeviceResolver.class;
	}

	public Class<? extends SSHDeviceConnector> getConnectorType() {
		return CallbackDeviceConnector.class;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public int getIfacePort() {
		return ifacePort;
	}

	public void setIfacePort(int ifacePort) {
		this.ifacePort = ifacePort;
	}
	
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public long getSaslUid() {
		return saslUid;
	}

	public void setSaslUid(long saslUid) {
		this.saslUid = saslUid;
	}

	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	// Empty when there is no session or the attribute is absent, because Optional.map turns a null
	// result into an empty Optional.
	public static Optional<VPNNodeAgent> get() {
		return Session.getOr().map(s -> (VPNNodeAgent) s.getAttribute(VPNNodeAgent.class));
	}
	
	// Does nothing without a session; passing null stores null under the class key.
	public static void set(VPNNodeAgent device) {
		Session.getOr().ifPresent(s -> s.setAttribute(VPNNodeAgent.class, device));
	}
	
	public static void clear() {
		Session.getOr().ifPresent(s -> s.removeAttribute(VPNNodeAgent.class));
	}

	// No private key or passphrase is held on this record; both always return null.
	public String getPrivateKey() {
		return null;
	}

	public String getPrivateKeyPassphrase() {
		return null;
	}
}
