/*
 * Talks to the Duo Admin API with the admin settings from DuoConfiguration and keeps the local
 * DuoDevice records. userByUsername is the lookup that isPresentUser, isPresentUserAndActive and
 * disableUserByUsername build on. Any failure in it, including I/O and JSON errors, surfaces as
 * IllegalStateException. At startup the class links DuoAuthenticationProvider to
 * DuoAuthenticationPage.
 */
package com.elvevik.plugins.duo;

import com.duosecurity.client.Admin;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.auth.AuthenticationProvider;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.user.User;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DuoServiceImpl implements DuoService, StartupAware {

    private static Logger log = LoggerFactory.getLogger(DuoServiceImpl.class);

    @Autowired
    private SingletonObjectDatabase<DuoConfiguration> config;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private PersonalObjectDatabase<DuoDevice> duoDatabase;

    /**
     * A single Jackson mapper, shared by all lookups, parses Admin API responses into
     * DuoUserResult.
     */
    ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public boolean isPresentUserAndActive(String username) {

        DuoUserResult userResult = userByUsername(username);
        // Only the first entry is examined; its username must match exactly, including case, and
        // its status must be the string active.
        if (userResult != null && userResult.getResponse() != null && !userResult.getResponse().isEmpty()) {
            DuoUser duoUser = userResult.getResponse().get(0);
            return duoUser.getUsername() != null && duoUser.getUsername().equals(username) && "active".equals(duoUser.getStatus());
        }
        return false;
    }

    @Override
    public boolean isPresentUser(String username) {
        DuoUserResult userResult = userByUsername(username);
        if (userResult != null && userResult.getResponse() != null && !userResult.getResponse().isEmpty()) {
            DuoUser duoUser = userResult.getResponse().get(0);
            // This is the same check without the status, so a Duo user with any status counts as
            // present.
            return duoUser.getUsername() != null && duoUser.getUsername().equals(username);
        }
        return false;
    }

    @Override
    public DuoUserResult userByUsername(String username) {

        try {
            DuoConfiguration cfg = config.getObject(DuoConfiguration.class);
            log.info("Fetching Duo user for username {} for hostname {}", username, cfg.getAdminAPIHostname());
            Admin.AdminBuilder builder = new Admin.AdminBuilder("GET", cfg.getAdminAPIHostname(), "/admin/v1/users");
            // The settings of DuoAuthenticationPage's client apply here too.
            if (System.getProperty("elvevik.duo.caCerts") != null) {
                builder.useCustomCertificates(System.getProperty("elvevik.duo.caCerts").split(","));
            }
            Admin adminClient = builder.build();
            // Certificates go to the builder, but the proxy is set on the built client; the same
            // host:port format applies, e.g. proxy.local:3128.
            if (System.getProperty("elvevik.duo.proxy") != null) {
                String[] proxy = System.getProperty("elvevik.duo.proxy").split(":");
                adminClient.setProxy(proxy[0], Integer.parseInt(proxy[1]));
            }
            // The user list is filtered by username, with offset 0 and limit 1, so at most one
            // record comes back.
            adminClient.addParam("username", username);
            adminClient.addParam("offset", "0");
            adminClient.addParam("limit", "1");
            adminClient.signRequest(cfg.getAdminIntegrationKey(), cfg.getAdminSecretKey());
            // execute the request
            byte[] body = adminClient.executeHttpRequest().body().bytes();
            return objectMapper.readValue(body, DuoUserResult.class);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }

    }

    @Override
    public void disableUserByUsername(String username) {

        try {
            DuoConfiguration cfg = config.getObject(DuoConfiguration.class);
            log.info("Disabling Duo user for username {} for hostname {}", username, cfg.getAdminAPIHostname());

            // The lookup supplies the Duo user id needed in the update path; an empty result
            // raises DuoUserNotPresent, which the catch below rewraps as IllegalStateException.
            DuoUserResult duoUserResult = userByUsername(username);
            if (duoUserResult == null || duoUserResult.getResponse() == null || duoUserResult.getResponse().isEmpty()) {
                throw new DuoUserNotPresent(String.format("Username not found by %s", username));
            }

            // The Admin API modifies a user by POST to /admin/v1/users/[user_id].
            Admin adminClient = new Admin.AdminBuilder("POST", cfg.getAdminAPIHostname(),
                    "/admin/v1/users/" + duoUserResult.getResponse().get(0).getUserId()).build();
            adminClient.addParam("status", "disabled");
            adminClient.addParam("username", username);
            adminClient.signRequest(cfg.getAdminIntegrationKey(), cfg.getAdminSecretKey());
            Response response = adminClient.executeHttpRequest();
            response.close();

            // A non-2xx status becomes an IllegalStateException, which the catch below wraps once
            // more.
            if (!response.isSuccessful()) {
                throw new IllegalStateException(String.format("Disable user call failed for user %s", username));
            }

        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }

    }

    @Override
    public boolean canCallAdminAPI() {

        DuoConfiguration cfg = config.getObject(DuoConfiguration.class);
        // isNoneEmpty is true only when all three values are non-null and non-empty, e.g. a
        // hostname and an integration key with a blank secret give false.
        return StringUtils.isNoneEmpty(cfg.getAdminAPIHostname(), cfg.getAdminSecretKey(),
                cfg.getAdminIntegrationKey());

    }

    /**
     * Thrown when the lookup finds no Duo user for a name; from disableUserByUsername it reaches
     * callers wrapped in IllegalStateException.
     */
    public static class DuoUserNotPresent extends RuntimeException {

        private static final long serialVersionUID = -3990993698461988954L;

        public DuoUserNotPresent(String msg) {
            super(msg);

        }
    }

    @Override
    public void onApplicationStartup() {
        // Fetches the provider bean from the application context and registers it together with
        // DuoAuthenticationPage.
        authenticationService.registerAuthenticationPage(
                (AuthenticationProvider) ApplicationServiceImpl.getInstance().getBean(DuoAuthenticationProvider.class),
                DuoAuthenticationPage.class);
    }

    @Override
    public void registerUserDevice(User user) {
        // A device is created only when the user has none, so repeat logins do not add records;
        // its name is the display name plus "'s Duo", e.g. Admin becomes Admin's Duo.
        if (duoDatabase.getPersonalObjectCount(DuoDevice.class, user,
                SearchField.eq("resourceKey", DuoDevice.RESOURCE_KEY)) == 0) {
            DuoDevice device = new DuoDevice();
            device.setName(user.getDisplayName() + "'s Duo");
            device.setOwner(user);
            duoDatabase.saveOrUpdate(device);
        }
    }
}
