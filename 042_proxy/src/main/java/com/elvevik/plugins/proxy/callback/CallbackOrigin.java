/*
 * Immutable record of where a callback came from: the user, the device and the tenant.
 */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.tenant.Tenant;

public record CallbackOrigin(String username, CallbackDevice device, Tenant tenant) {

}
