/*
 * Empty interface with no methods declared.
 */
package com.elvevik.plugins.proxy.callback;

public interface CallbackDeviceInfoRenderer {

}
