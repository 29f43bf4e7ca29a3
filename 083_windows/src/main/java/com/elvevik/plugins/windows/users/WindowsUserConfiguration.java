/*
 * Holds the single stored Active Directory connector configuration: which connector to use, import
 * settings, and either secure-node references or SSH credentials. The dynamic field rules show
 * nodes only when connectorType is WINDOWS_CONNECT and the SSH fields only when it is SSH, which
 * matches the branch WindowsConnectionServiceImpl takes for each type. Import fields record the
 * domain controller, character encoding, groups to import and the last sync result. Password and
 * passphrase are flagged for automatic encryption.
 */
package com.elvevik.plugins.windows.users;

import com.elvevik.api.auth.AuthenticationConfig;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.api.templates.ObjectDynamicField;
import com.elvevik.api.templates.ObjectDynamicFields;
import com.elvevik.plugins.securenode.server.SecureNodeClient;

import java.util.Date;
import java.util.Set;

@ObjectDefinition(resourceKey = WindowsUserConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
@ObjectViews({
	// Weights order the tabs: the import view at 0 comes before the nodes and SSH views, which
	// share 100.
	@ObjectViewDefinition(value = WindowsUserConfiguration.IMPORT, weight = 0),
	@ObjectViewDefinition(value = WindowsUserConfiguration.NODES, weight = 100),
	@ObjectViewDefinition(value = WindowsUserConfiguration.SSH, weight = 100),
})
@ObjectDynamicFields({
	// dependsValue strings must match ADConnectorType constant names exactly; renaming a constant
	// would hide or show the wrong fields.
	@ObjectDynamicField(field = "nodes", dependsOn = "connectorType", dependsValue = "WINDOWS_CONNECT"),
	@ObjectDynamicField(field = "hostname", dependsOn = "connectorType", dependsValue = "SSH"),
	@ObjectDynamicField(field = "port", dependsOn = "connectorType", dependsValue = "SSH"),
	@ObjectDynamicField(field = "username", dependsOn = "connectorType", dependsValue = "SSH"),
	@ObjectDynamicField(field = "password", dependsOn = "connectorType", dependsValue = "SSH"),
	@ObjectDynamicField(field = "privateKey", dependsOn = "connectorType", dependsValue = "SSH"),
	@ObjectDynamicField(field = "passphrase", dependsOn = "connectorType", dependsValue = "SSH")
})
@LicensedFeature(value = WindowsUserConfiguration.RESOURCE_KEY, group = FeatureGroup.FREE)
@AuthenticationConfig(
		resourceKey = WindowsUserConfiguration.RESOURCE_KEY,		
		iconGroup = "fa-brands",
		icon = "fa-windows")
public class WindowsUserConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -400729133946923209L;

	public static final String RESOURCE_KEY = "windowsUserConfiguration";
	public static final String HOST = "hostView";
	public static final String IMPORT = "importView";
	public static final String NODES = "nodesView";
	public static final String SSH = "sshView";
	public static final String CREDENTIALS = "credentialsView";
	public static final String COMPUTERS = "computerView";
	public static final String CREDS_PROVIDER = "credsProviderView";
	
	// The field initializer and defaultValue both give WINDOWS_CONNECT; keep them equal so new and
	// form-created objects start alike.
	@ObjectField(defaultValue = "WINDOWS_CONNECT")
	ADConnectorType connectorType = ADConnectorType.WINDOWS_CONNECT;
	
	@ObjectField(type=FieldType.TEXT, view = IMPORT)
	@Validator(type = ValidationType.HOSTNAME)
	String domainController;
	
	// Defaults to ISO-8859-1 when no encoding is entered.
	@ObjectField(type=FieldType.TEXT, view = IMPORT, defaultValue = "ISO-8859-1")
	String characterEncoding;
	
	@ObjectField(type=FieldType.TEXT, view = IMPORT)
	Set<String> importGroups;

	// Hidden and paired with lastSyncTime, which the form shows read-only.
	@ObjectField(type=FieldType.TEXT, hidden = true, view = IMPORT)
	Set<String> lastSyncedGroups;

	@ObjectField(type=FieldType.TIMESTAMP, view = IMPORT, readOnly = true)
	Date lastSyncTime;
	
	// References secure node objects; getConnection returns the first of these whose client is
	// connected.
	@ObjectField(type=FieldType.OBJECT_REFERENCE, references = "secureNodes", view = NODES)
	Set<SecureNodeClient> nodes;

	// Used by getConnection as the SSH target host; the hostname, IPv4 and IPv6 validators sit
	// beside REQUIRED.
	@ObjectField(view = SSH)
	@Validators(value = {
		@Validator(type=ValidationType.HOSTNAME),			
		@Validator(type=ValidationType.REQUIRED),
		@Validator(type=ValidationType.IPV4),
		@Validator(type=ValidationType.IPV6)		
	})
	String hostname;
	
	// Passed directly to the SSH builder as the port; the form default is 22.
	@ObjectField(defaultValue = "22", view = SSH)
	@Validator(type = ValidationType.PORT)
	Integer port;
	
	// The SSH login name, defaulting to Administrator in the form.
	@ObjectField(view = SSH, defaultValue = "Administrator")
	String username;
	
	@ObjectField(type = FieldType.PASSWORD, view = SSH, options =  FieldOptions.AUTOMATIC_ENCRYPTION)
	String password;
	
	// Parsed together with passphrase into an identity only when non-blank; a wrong passphrase
	// makes getConnection throw an IOException.
	@ObjectField(type = FieldType.TEXT_AREA, view = SSH)
	String privateKey;
	
	// Stored with automatic encryption like password, and only read when a private key is present.
	@ObjectField(type = FieldType.PASSWORD, view = SSH, options = FieldOptions.AUTOMATIC_ENCRYPTION)
	String passphrase;
	

	
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	// Switching the type changes both which fields the form shows and which branch getConnection
	// takes.
	public void setConnectorType(ADConnectorType connectorType) {
		this.connectorType = connectorType;
	}

	public String getDomainController() {
		return domainController;
	}

	public void setDomainController(String domainController) {
		this.domainController = domainController;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	public Set<String> getImportGroups() {
		return importGroups;
	}

	public void setImportGroups(Set<String> importGroups) {
		this.importGroups = importGroups;
	}

	public ADConnectorType getConnectorType() {
		return connectorType;
	}

	public Set<SecureNodeClient> getNodes() {
		return nodes;
	}

	public void setNodes(Set<SecureNodeClient> nodes) {
		this.nodes = nodes;
	}

	public Set<String> getLastSyncedGroups() {
		return lastSyncedGroups;
	}

	public void setLastSyncedGroups(Set<String> lastSyncedGroups) {
		this.lastSyncedGroups = lastSyncedGroups;
	}

	public Date getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(Date lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
	
	
}
