/*
 * Stand-in for the maker's SSH library (com.sshtools.server.callback): keeps the agents that
 * connected in.
 */
package com.sshtools.server.callback;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.vsession.commands.ssh.SshClientOptionResolver;

import java.util.Collection;

public interface CallbackRegistrationService extends SshClientOptionResolver {

	<C extends Callback> C registerCallbackClient(SshConnection con, String memo);

	void unregisterCallbackClient(String uuid);

	boolean isRegistered(String uuid);

	<P extends Callback> P getCallbackByUUID(String uuid);

	Collection<? extends Callback> getCallbacks();
}
