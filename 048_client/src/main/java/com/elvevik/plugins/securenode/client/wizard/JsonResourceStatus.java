/*
 * Typed status wrapper whose resource is a Windows user configuration.
 */
package com.elvevik.plugins.securenode.client.wizard;

import com.hypersocket.json.ResourceStatus;

public class JsonResourceStatus extends ResourceStatus<JsonWindowsUserConfiguration> {
}
