/*
 * Device service adding a per-user device check and a lookup of a user's key by its id.
 */
package com.elvevik.plugins.yubikey;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.user.User;

public interface YubikeyService extends AbstractUUIDObjectService<YubikeyDevice> {

	boolean hasDevice(User user);

	YubikeyDevice getYubikey(String id, User user);

}
