/*
 * Defines the stored record for one Secure Node: its unique name, the private key and passphrase
 * this server presents, two public keys, an address whitelist and a list of embedded routes. The
 * class annotations make it a collection object whose editor is split into four weighted views and
 * which cannot be created from the generic object screens. Its table shows a connectionStatus
 * column whose values come from SecureNodeService. SecureNodeInterfaceFactory looks these records
 * up by name when a node authenticates.
 */
package com.elvevik.plugins.securenode.server;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectView;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;

import java.util.Collection;

@ObjectDefinition(
		resourceKey = "secureNodes",
		defaultColumn = "name", 
		type = ObjectType.COLLECTION,
		creatable = false
)
@ObjectServiceBean(
		bean = SecureNodeService.class
)
@ObjectViews({
	@ObjectViewDefinition(
			value = "whitelistView",
			bundle = "secureNodes",
			weight = 999
	),
	@ObjectViewDefinition(
			value = "nodeView",
			bundle = "secureNodes",
			weight = 0
	),
	@ObjectViewDefinition(
			value = "keyView",
			bundle = "secureNodes",
			weight = 555
	),
	@ObjectViewDefinition(
			value = "routesView",
			bundle = "secureNodes",
			weight = 9999
	)
})
@PageMenu(
		i18n = "secureNodes.names",
		icon = "fa-chart-network",
		parent = "1ec79cb8-fc68-465c-b447-c6eca31ea2e8",
		withPermission = "secureNodes.read"
)
@TableView(
		defaultColumns = { "connectionStatus", "name" },
		otherColumns = @DynamicColumn(
				resourceKey = "connectionStatus",
				service = SecureNodeService.class
		)
)
public class SecureNodeClient extends AbstractUUIDEntity implements NamedDocument {
	
	private static final long serialVersionUID = 2727726068346679256L;
	// Must equal the resourceKey in the class annotation, because getResourceKey returns it and
	// SecureNodeRoute, SecureNodeDownload and SecureNodeDownloadPage use it as their bundle.
	public static final String RESOURCE_KEY = "secureNodes";
	
	// These view names must stay equal to the string literals in the ObjectViewDefinition
	// annotations above, because the field annotations refer to the views through these constants.
	public static final String VIEW_WHITELIST = "whitelistView";
	public static final String VIEW_KEY = "keyView";
	public static final String VIEW_NODE = "nodeView";
	public static final String VIEW_ROUTES = "routesView";
	
	public SecureNodeClient() {
		
	}

	// Unique, and used as the lookup key: the factory searches for the node whose name equals the
	// part of the SSH username before the at sign.
	@ObjectField(
			type = FieldType.TEXT,
			unique = true,
			nameField = true,
			searchable = true
	)
	@ObjectView(
			value = "nodeView",
			weight = 0
	)
	String name;
	
	// Text of the private key that the server presents for this node during mutual key
	// authentication.
	@ObjectField(
			type = FieldType.TEXT_AREA,
			meta = "rows=8"
	)
	@ObjectView(
			VIEW_KEY
	)
	String privateKey;
	
	// Stored with manual encryption, so the factory passes it through EncryptionService.decrypt
	// before using it to open privateKey.
	@ObjectField(
			type = FieldType.PASSWORD,
			manualEncryption = true
	)
	@ObjectView(
			VIEW_KEY
	)
	String passphrase;
	
	@ObjectField(
			type = FieldType.TEXT_AREA,
			meta = "rows=2"
	)
	@ObjectView(
			value = VIEW_NODE
	)
	String publicKey;
	
	// The factory's public-key lookup parses this field, not publicKey, and hands the result to
	// the mutual authenticator as this node's key.
	@ObjectField(
			type = FieldType.TEXT_AREA,
			meta = "rows=2"
	)
	@ObjectView(
			value = VIEW_NODE
	)
	String remoteKey;
	
	@ObjectField(
			type = FieldType.TEXT
	)
	@ObjectView(
			value = VIEW_WHITELIST,
			weight = 5555
	)
	Collection<String> allowedAddresses;
	
	
	// Routes are embedded SecureNodeRoute objects that are edited in the routes view.
	@ObjectField(
			type = FieldType.OBJECT_EMBEDDED,
			references = SecureNodeRoute.RESOURCE_KEY
	)
	@ObjectView(
			value = VIEW_ROUTES
	)
	Collection<SecureNodeRoute> routes;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getRemoteKey() {
		return remoteKey;
	}

	public void setRemoteKey(String remoteKey) {
		this.remoteKey = remoteKey;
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

	public Collection<String> getAllowedAddresses() {
		return allowedAddresses;
	}

	public void setAllowedAddresses(Collection<String> allowedAddresses) {
		this.allowedAddresses = allowedAddresses;
	}

	public Collection<SecureNodeRoute> getRoutes() {
		return routes;
	}

	public void setRoutes(Collection<SecureNodeRoute> routes) {
		this.routes = routes;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
}
