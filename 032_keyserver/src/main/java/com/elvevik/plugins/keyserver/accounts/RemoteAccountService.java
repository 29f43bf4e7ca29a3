/*
 * Extends the generic object service with a device account lookup that can also register or
 * unregister.
 */
package com.elvevik.plugins.keyserver.accounts;

import com.elvevik.api.repository.UUIDObjectService;

public interface RemoteAccountService extends UUIDObjectService<RemoteAccount> {

	RemoteAccount getAccount(String deviceUUID, String account, String hostname, String remoteAddr);

}
