/*
 * Stores one mobile device a user has enrolled for push authorization: its public key, encrypted
 * push token, platform and activation flag. Records are personal to their owner and cannot be
 * created or edited through the generic object UI, only deleted. The table offers an activate row
 * action for inactive apps only. FirebaseServiceImpl reads the push token and public key when it
 * sends a request.
 */
package com.elvevik.plugins.sshteam.apps;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.repository.PersonalNamedUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.ui.menu.PageMenus;

@ObjectDefinition(resourceKey = MobileApp.RESOURCE_KEY, scope = ObjectScope.PERSONAL, creatable = false, updatable = false, deletable = true)
@TableView(defaultColumns =  { "name",  "platform", "lastModified" })
@TableAction(bundle = MobileApp.RESOURCE_KEY, icon = "", resourceKey = "activate.app", url = "/ssh/mobile/activate/{uuid}", target = TableAction.Target.ROW, filter = ActivatedFilter.class)
@PageMenus({
	// Two menu entries: one for users holding mobileApps.read, and one linking to the search page
	// for users without it.
	@PageMenu(icon = "fa-mobile-retro", withPermission = "mobileApps.read", parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7"),
    @PageMenu(bundle = MobileApp.RESOURCE_KEY, i18n = "mobileApps.names", icon = "fa-mobile-retro", parent = "390a4865-e96a-4382-929f-ab0db0591fe7", withoutPermission = "mobileApps.read", path = "/app/ui/search/mobileApps")
})
public class MobileApp extends PersonalNamedUUIDEntity {

	public static final String RESOURCE_KEY = "mobileApps";
	
	// Sent to the device as targetPublicKey in each authorization request.
	@ObjectField(type = FieldType.TEXT, hidden = true)
	String publicKey;
	
	// Marked for automatic encryption by the framework; FirebaseServiceImpl uses it as the message
	// token.
	@ObjectField(type = FieldType.TEXT, hidden = true, options = FieldOptions.AUTOMATIC_ENCRYPTION)
	String pushToken;
	
	@ObjectField(type = FieldType.TEXT)
	String platform;
	
	// Read-only in forms. Only an explicit FALSE shows the activate action, so a null value hides
	// it too.
	@ObjectField(type = FieldType.BOOL, readOnly = true)
	Boolean active;

	private static final long serialVersionUID = -8734224550445543886L;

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

	public String getPushToken() {
		return pushToken;
	}

	public void setPushToken(String pushToken) {
		this.pushToken = pushToken;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}
