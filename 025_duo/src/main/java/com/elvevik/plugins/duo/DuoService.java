/*
 * Lists the Duo user lookups and changes made through the Admin API, plus local device
 * registration after a successful Duo login.
 */
package com.elvevik.plugins.duo;

import com.elvevik.api.user.User;

public interface DuoService {

    boolean isPresentUserAndActive(String username);

    boolean isPresentUser(String username);

    DuoUserResult userByUsername(String username);

    void disableUserByUsername(String username);

    boolean canCallAdminAPI();

    void registerUserDevice(User user);


 }
