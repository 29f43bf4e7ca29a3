package com.elvevik.plugins.securenode.client.wizard;

import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.tenant.Registration;

/**
 * Reads the server's registration reply; its ResourceStatus comes from com.elvevik.api.json, not
 * com.hypersocket.json.
 */
public class JsonRegistrationStatus extends ResourceStatus<Registration> {

}
