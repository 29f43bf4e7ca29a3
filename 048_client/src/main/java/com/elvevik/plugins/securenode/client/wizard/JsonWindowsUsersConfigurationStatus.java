/*
 * Status wrapper typed to a Windows user configuration, like JsonResourceStatus.
 */
package com.elvevik.plugins.securenode.client.wizard;

import com.hypersocket.json.ResourceStatus;

public class JsonWindowsUsersConfigurationStatus extends ResourceStatus<JsonWindowsUserConfiguration> {

}
