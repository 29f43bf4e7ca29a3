/*
 * Contract for resolving the SSH access policy for a server and username, given either a Server or
 * its fingerprint, and for listing the candidate policies.
 */
package com.elvevik.plugins.sshteam.policy;

import com.elvevik.plugins.sshteam.servers.Server;

public interface ServerAccessPolicyService {
    
    static final String MANAGE_PERMANENT_DEVICE_PERMISSION = "ManagePermanentDeviceAuthorization";
    
	ServerAccessPolicy resolvePolicy(Server server, String username);

    ServerAccessPolicy resolvePolicy(String serverFingerprint, String username);

	Iterable<ServerAccessPolicy> accessPolicies(Server server, String username);
}
