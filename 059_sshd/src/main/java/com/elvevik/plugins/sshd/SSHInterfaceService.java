/*
 * Stores and loads SSH interfaces. Its implementation also starts and stops their listeners.
 */
package com.elvevik.plugins.sshd;

import com.elvevik.api.entity.AbstractUUIDObjectService;

public interface SSHInterfaceService extends AbstractUUIDObjectService<SSHInterface> {

}
