/*
 * Stores remote accounts and also prepares each tenant's authentication key. initializeTenant
 * generates a key when the schema is new or the stored key is blank; initializeSystem runs the
 * same step for the current tenant. getAccount looks an account up by device and account name, and
 * request parameters can turn that lookup into a delete or a create. saveOrUpdate checks write
 * permission before every save.
 */
package com.elvevik.plugins.keyserver.accounts;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.stats.ResourceService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.plugins.keyserver.KeyServerTenantConfiguration;
import com.elvevik.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RemoteAccountServiceImpl extends AbstractUUIDObjectServceImpl<RemoteAccount> implements RemoteAccountService, TenantAware, ResourceService {

	@Autowired
	private SingletonObjectDatabase<KeyServerTenantConfiguration> config; 
	
	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		
		KeyServerTenantConfiguration cfg = config.getObject(KeyServerTenantConfiguration.class);
		
		// A new schema always gets a fresh key. An existing schema keeps its key unless it is
		// blank, so restarts leave it unchanged.
		if(newSchema || StringUtils.isBlank(cfg.getAuthenticationKey())) {
			cfg.setAuthenticationKey(Utils.generateRandomAlphaNumericString(16));
			config.saveObject(cfg);
		}
	}

	@Override
	public void initializeSystem(boolean newSchema) {
		initializeTenant(getCurrentTenant(), newSchema);
	}

	@Override
	public RemoteAccount getAccount(String deviceUUID, String account, String hostname, String remoteAddr) {
		
		try {	
			
			var acc = objectDatabase.get(RemoteAccount.class, 
					SearchField.and(SearchField.eq("deviceUUID", deviceUUID), 
							SearchField.eq("account", account)));
			
			// An "unregister=1" request parameter removes an existing account
			if(Request.isAvailable()) {
				// Here unregistering takes priority over returning the record. After the write
				// check the caller receives null, the same as for an unknown account.
				if("1".equals(Request.get().getParameter("unregister"))) {
					assertWrite(RemoteAccount.RESOURCE_KEY);
					objectDatabase.delete(acc);
					return null;
				}
			}
			
			return acc;
		} catch(ObjectNotFoundException e) {
			
			// A "register=1" request parameter creates the account when it is not known yet
			if(Request.isAvailable()) {
				if("1".equals(Request.get().getParameter("register"))) {
					
					var acc = new RemoteAccount();
					acc.setAccount(account);
					acc.setHostname(hostname);
					acc.setIpAddress(remoteAddr);
					acc.setDeviceUUID(deviceUUID);
					// This goes through the overriding saveOrUpdate, so the write permission is
					// checked here as well.
					saveOrUpdate(acc);
					
					return acc;
				}
			}
			
			return null;
		}
	}

	@Override
	public String saveOrUpdate(RemoteAccount account) {
		assertWrite(RemoteAccount.RESOURCE_KEY);
		
		super.saveOrUpdate(account);
		
		return account.getUuid();
	}

	@Override
	protected Class<RemoteAccount> getResourceClass() {
		return RemoteAccount.class;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String getResourceKey() {
		return RemoteAccount.RESOURCE_KEY;
	}

	@Override
	public long getTotalResources() {
		// An empty filter array counts every remote account.
		return objectDatabase.count(RemoteAccount.class, new SearchField[] {});
	}

	

}
