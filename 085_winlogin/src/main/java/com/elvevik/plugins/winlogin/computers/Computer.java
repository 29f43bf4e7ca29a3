/*
 * Represents one registered computer as a named, UUID-keyed collection object. It holds the
 * computer's public key, a numeric computer id, a hidden version hash and the users assigned to
 * it. Its definition makes it updatable but not creatable, so new records come from the
 * registration endpoint in ComputerController. The assigned users decide what the controller's
 * user endpoints return to that computer.
 */
package com.elvevik.plugins.winlogin.computers;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.ExcludeView;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.user.User;

import java.util.Collection;
import java.util.HashSet;

@ObjectDefinition(resourceKey = Computer.RESOURCE_KEY, type = ObjectType.COLLECTION, creatable = false, updatable = true)
@TableView(defaultColumns = {"name", "created"})
@ObjectServiceBean(bean = ComputerService.class)
@GenerateEventTemplates
@LicensedFeature(group = FeatureGroup.FREE, value = Computer.RESOURCE_KEY)
@PageMenu(
		i18n = "computers.names", 
		icon = "fa-computer",
		parent = "1ec79cb8-fc68-465c-b447-c6eca31ea2e8", 
		withPermission = "computers.read", 
		feature = Computer.RESOURCE_KEY
)
public class Computer extends NamedUUIDEntity {

	private static final long serialVersionUID = -604310535954428692L;
	
	// A computer created from a name alone starts with computer id 0.
	public Computer(String name) {
		setName(name);
		setComputerId(0l);
	}
	
	// The registration endpoint uses this form, which leaves computerId null until something
	// assigns it.
	public Computer() {
	}
	
	public static final String RESOURCE_KEY = "computers";	
	
	// View name that puts the users field on its own tab.
	public static final String USERS_VIEW = "userTab";
	
	@ObjectField(type = FieldType.TEXT, readOnly = true)
	String publicKey;
	
	@ObjectField(type = FieldType.LONG, readOnly = true)
	Long computerId;
	
	@ObjectField(type = FieldType.TEXT, readOnly = true, hidden = true)
	String versionHash;
	
    // Shown on the users tab and excluded from the table view.
    @ExcludeView(values = FieldView.TABLE)
    @ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users", view = USERS_VIEW)
	Collection<User> users = new HashSet<>();

	public long getId() {
		// Maps a null computerId to 0. For example, a computer built with the no-argument
		// constructor returns 0 here while getComputerId returns null.
		return computerId == null ? 0l : computerId;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
	
	public Long getComputerId() {
		return computerId;
	}

	public void setComputerId(Long computerId) {
		this.computerId = computerId;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getVersionHash() {
		return versionHash;
	}

	public void setVersionHash(String versionHash) {
		this.versionHash = versionHash;
	}

	public Collection<User> getUsers() {
		return users;
	}

	public void setUsers(Collection<User> users) {
		this.users = users;
	}

	
}
