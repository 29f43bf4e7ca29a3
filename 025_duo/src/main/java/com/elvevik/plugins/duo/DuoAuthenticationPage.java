/*
 * Drives the Duo step of a login by building a Duo Universal client from the stored
 * DuoConfiguration and putting Duo's authorization URL into the body's data-redirect-url
 * attribute. This happens both when the page is rendered and when its empty form is posted. The
 * client and a freshly generated state value are stored as attributes of the current
 * AuthenticationState. DuoController reads those attributes when Duo calls back, so redirectToDuo
 * must run in the same authentication state before that callback. canAuthenticate decides whether
 * the step is offered at all.
 */
package com.elvevik.plugins.duo;

import com.duosecurity.Client;
import com.duosecurity.exception.DuoException;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.NullForm;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.utils.Utils;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@PageDependencies(extensions = { "jquery" })
@Extension
public class DuoAuthenticationPage extends AuthenticationPage<NullForm> {

    public static final String DUO = "duo";
    public static final String AUTHENTICATOR_UUID = "1b3624b3-2481-40bb-9233-7a5ea6a7cb93";

    @Autowired
    private SingletonObjectDatabase<DuoConfiguration> config;

    @Autowired
    private DuoService duo;

    @Autowired
    private AuthenticationService authenticationService;

    public DuoAuthenticationPage() {
        super(NullForm.class);
    }

    @Override
    public String getUri() {
        return "duo-authentication";
    }

    @Override
    public String getBundle() {
        return DUO;
    }

    @Override
    public String getIcon() {
        return "fa-mobile-phone";
    }

    @Override
    protected void doGenerateContent(Document doc) throws FileNotFoundException {
         doc.selectFirst("body").dataset().put("redirect-url", redirectToDuo(authenticationService.getCurrentState()));
    }

    @Override
    protected boolean doForm(Document doc, AuthenticationState state, NullForm form) throws AccessDeniedException, FileNotFoundException {
        // Posting the form only issues a fresh redirect, which overwrites the client and state
        // stored by the previous call.
        doc.selectFirst("body").dataset().put("redirect-url", redirectToDuo(authenticationService.getCurrentState()));
        // Only Duo's answer to DuoController passes this step.
        return false;
    }

    @Override
    public boolean canAuthenticate(AuthenticationState state) {

        // With all three admin settings filled in, the step is offered only to users already known
        // to Duo; otherwise the enrolment flag, declared with default false, decides for every
        // user.
        if(duo.canCallAdminAPI()) {
            return duo.isPresentUser(state.getUser().getUsername());
        } else {
            return config.getObject(DuoConfiguration.class).getEnrolmentEnabled();
        }
    }

    @Override
    public String getAuthenticatorUUID() {
        return AUTHENTICATOR_UUID;
    }

    // Any DuoException from building, the health check, state generation or URL creation is
    // rethrown as IllegalStateException; because the health check comes first, nothing is stored
    // when Duo is unreachable.
    private String redirectToDuo(AuthenticationState state) {
        try {
            DuoConfiguration cfg = config.getObject(DuoConfiguration.class);
            String redirect = Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/api/duo/response";
            // Settings elvevik.duo.proxy (host:port) and elvevik.duo.caCerts (certificate pins)
            // send the client through a proxy and trust other certificates than Duo's.
            String proxy = System.getProperty("elvevik.duo.proxy");
            // A proxy value must be host:port, e.g. proxy.local:3128 gives host proxy.local and
            // port 3128; without a colon this throws ArrayIndexOutOfBoundsException, and a
            // non-numeric port throws NumberFormatException.
            Client.Builder builder = proxy == null
                    ? new Client.Builder(cfg.getIntegrationKey(), cfg.getSecretKey(), cfg.getApiHostname(), redirect)
                    : new Client.Builder(cfg.getIntegrationKey(), cfg.getSecretKey(), proxy.split(":")[0],
                            Integer.valueOf(proxy.split(":")[1]), cfg.getApiHostname(), redirect);
            if (System.getProperty("elvevik.duo.caCerts") != null) {
                builder.setCACerts(System.getProperty("elvevik.duo.caCerts").split(","));
            }
            Client duoClient = builder.build();
            duoClient.healthCheck();
            String s = duoClient.generateState();
            // The state and the client are stored so that the callback can compare the echoed
            // state and redeem the code with the same client.
            state.setAttribute("duoState", s);
            state.setAttribute("duoClient", duoClient);

            String url = duoClient.createAuthUrl(state.getUser().getUsername(), s);
            return Utils.urlDecode(url);
        } catch (DuoException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    protected boolean isRedirectInSession() {
        return false;
    }


}
