/*
 * Defines a secure node client as a stored collection entity through annotations. It is served by
 * SecureNodeService and cannot be created from the object UI. Its fields are spread across node,
 * key and whitelist views, and a routes view is also declared. The table shows a dynamic
 * connection status column, supplied by the same service, beside the name. Each field's view is
 * chosen by a literal string that must equal one of the VIEW_ constants.
 */
package com.elvevik.plugins.windows.connect;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableView;

import java.util.Collection;

@ObjectDefinition(resourceKey = SecureNodeClient.RESOURCE_KEY, 
	defaultColumn= "name", type=ObjectType.COLLECTION, creatable = false)
@ObjectServiceBean(bean=SecureNodeService.class)
@ObjectViews({
	// View weights: node 0, key 555, whitelist 999, routes 9999. Renaming a VIEW_ constant value
	// without changing the literals in the field annotations below would separate those fields
	// from their view.
	@ObjectViewDefinition(value = SecureNodeClient.VIEW_WHITELIST, bundle="secureNodes", weight=999),
	@ObjectViewDefinition(value = SecureNodeClient.VIEW_NODE, bundle="secureNodes", weight=0),
	@ObjectViewDefinition(value = SecureNodeClient.VIEW_KEY, bundle="secureNodes", weight=555),
	@ObjectViewDefinition(value = SecureNodeClient.VIEW_ROUTES, bundle="secureNodes", weight=9999)
})
@TableView(defaultColumns = {"connectionStatus", "name" },
		otherColumns = @DynamicColumn(resourceKey = "connectionStatus", service = SecureNodeService.class))
public class SecureNodeClient extends AbstractUUIDEntity implements NamedDocument {

	private static final long serialVersionUID = 2727726068346679256L;

	public static final String RESOURCE_KEY = "secureNodes";
	public static final String VIEW_WHITELIST = "whitelistView";
	public static final String VIEW_KEY = "keyView";
	public static final String VIEW_NODE = "nodeView";
	public static final String VIEW_ROUTES = "routesView";

	// The only unique field. It is also the name field and the default column named in the class
	// annotation.
	@ObjectField(type=FieldType.TEXT, unique = true, nameField = true, searchable = true, view = {"nodeView"}, weight=0)
	private String name;
	
	// Shown as an eight-row text area in the key view.
	@ObjectField(type=FieldType.TEXT_AREA, meta = "rows=8", view = {"keyView"})
	private String privateKey;
	
	// A password-type field with the manual-encryption option and the set-password renderer,
	// placed in the key view with the private key.
	@ObjectField(type=FieldType.PASSWORD, options = { FieldOptions.MANUAL_ENCRYPTION }, view = {"keyView"}, renderer = FieldRenderer.SET_PASSWORD)
	private String passphrase;
	
	// The public key and remote key each take a two-row text area in the node view.
	@ObjectField(type=FieldType.TEXT_AREA, meta = "rows=2", view = {"nodeView"})
	private String publicKey;
	
	@ObjectField(type=FieldType.TEXT_AREA, meta = "rows=2", view = {"nodeView"})
	private String remoteKey;
	
	// A collection of strings declared with the TEXT field type. At weight 5555 it falls in the
	// whitelist view.
	@ObjectField(type=FieldType.TEXT, view = {"whitelistView"}, weight = 5555)
	private Collection<String> allowedAddresses;
	
	@Override
	public String getResourceKey() {
		// Returns the same key that the class-level ObjectDefinition uses.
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

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
}
