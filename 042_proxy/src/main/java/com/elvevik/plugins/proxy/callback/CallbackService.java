/*
 * Central lookup for callbacks that extends the library's callback registration service and mutual
 * key authentication store. It looks up callbacks by UUID, and connected ones by memo, remote IP,
 * device or name. It also stores and deletes callback records and maps connections to devices and
 * origins. It also keeps the agent packages found by the last update check.
 */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.repository.UUIDDocument;
import com.elvevik.api.template.SortOrder;
import com.elvevik.plugins.proxy.ProxyCallback;
import com.sshtools.common.auth.MutualKeyAuthenticatonStore;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.server.callback.Callback;
import com.sshtools.server.callback.CallbackRegistrationService;

import java.util.Collection;

public interface CallbackService extends CallbackRegistrationService, MutualKeyAuthenticatonStore {
	
	<P extends Callback> P getCallbackByUUID(String uuid);

	/**
	 * CallbackClientController pages and counts this collection, so its iteration order fixes the
	 * table order.
	 */
	Collection<ProxyCallback> getCallbacks();

	/**
	 * CallbackDeviceConnector treats a null result from the device lookup as "not connected", so
	 * these lookups are expected to return null rather than throw when nothing matches.
	 */
	ProxyCallback getConnectedCallbackByMemo(String memo);

	ProxyCallback getConnectedCallbackByRemoteIp(String remoteIp);

	ProxyCallback getConnectedCallbackByDevice(CallbackDevice device);

	CallbackDevice getCallbackDeviceByUUID(String deviceId);

	ProxyCallback getConnectedCallbackByName(String name);
	
	void rename(CallbackDevice device, String oldName);

	void setupProxiedConnection(SshConnection con) throws AccessDeniedException;

	String saveOrUpdate(ProxyCallback callback);

	void deleteObject(ProxyCallback callback);

	ProxyCallback getObjectByUUID(String callbackUUID);

	void deleteAll();

	Iterable<ProxyCallback> allObjects();

	long countTable(SearchField... searchFields);

	ProxyCallback deleteObjectByUUID(String callbackUUID);

	Collection<? extends UUIDDocument> searchTable(int start, int length, SortOrder order, String sortBy,
			SearchField... searchFields);

	<T extends CallbackDevice> T getCallbackDeviceByName(String name, Class<T> callbackDeviceType);

	CallbackDevice setupCallbackDeviceConnection(String callbackUsername, SshConnection con);

	CallbackOrigin findOrigin(String remoteDeviceIp, SshConnection con);

	/**
	 * Reads the agent's update feed again and keeps the packages it offers.
	 */
	void check4Updates();

	/**
	 * The agent packages of the last update check.
	 */
	Collection<CallbackDownload> getDownloads();

}
