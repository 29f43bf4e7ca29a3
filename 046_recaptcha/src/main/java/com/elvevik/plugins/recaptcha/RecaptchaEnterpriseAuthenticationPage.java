/*
 * Renders and checks a reCAPTCHA Enterprise step in the login flow. doGenerateContent reads the
 * stored singleton configuration and loads the enterprise script in score or challenge form. It
 * extends the response's content security policy for the script hosts, writes the site key, type
 * and expected action onto body for the client script, and strips the template section for the
 * unused mode. doForm sends the posted response token to RecaptchaEnterpriseService and accepts
 * the step only when the token is valid and its score reaches the minimum. canAuthenticate defers
 * to the provider's configuration check.
 */
package com.elvevik.plugins.recaptcha;

import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.user.User;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(
    extensions = "bootstrap-only"
)
public class RecaptchaEnterpriseAuthenticationPage extends AuthenticationPage<RecaptchaEnterpriseAuthenticationPage.RecaptchaForm> {

    /**
     * Bundle name returned by getBundle and also used for the Feedback message keys in doForm.
     */
    public static final String BUNDLE = "recaptchaEnterprise";

    @Autowired
    private RecaptchaEnterpriseService recaptchaService;

    @Autowired
    private RecaptchaEnterpriseAuthenticationProvider provider;

    @Autowired
    private SingletonObjectDatabase<RecaptchaEnterpriseConfiguration> configDatabase;

    public RecaptchaEnterpriseAuthenticationPage() {
        super(RecaptchaForm.class);
    }

    @Override
    public String getUri() {
        return "recaptcha-enterprise-authentication";
    }

    @Override
    public String getBundle() {
        return BUNDLE;
    }

    @Override
    public String getIcon() {
        return "fa-shield-halved";
    }

    @Override
    public String getIconGroup() {
        return "fa-solid";
    }

    @Override
    protected void doGenerateContent(Document doc) throws FileNotFoundException {
        RecaptchaEnterpriseConfiguration cfg = configDatabase.getObject(RecaptchaEnterpriseConfiguration.class);

        // Enterprise script host and CSP
        if (cfg.getType() == RecaptchaType.SCORE) {
            // SCORE mode loads the script with the site key as its render parameter. CHALLENGE
            // mode loads it plain and puts the site key on #challengeDiv as data-sitekey for the
            // widget.
            PageHelper.appendHeadScript(doc, "https://www.recaptcha.net/recaptcha/enterprise.js?render=" + cfg.getSiteKey());
        } else {
            PageHelper.appendHeadScript(doc, "https://www.recaptcha.net/recaptcha/enterprise.js");
            doc.selectFirst("#challengeDiv").dataset().put("sitekey", cfg.getSiteKey());
        }
        // The script, its frames and its network calls come from two hosts, so each of script-src,
        // frame-src and connect-src is extended for both.
        sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "https://www.recaptcha.net/");
        sessionUtils.addContentSecurityPolicy(Request.response(), "frame-src", "https://www.recaptcha.net/");
        sessionUtils.addContentSecurityPolicy(Request.response(), "connect-src", "https://www.recaptcha.net/");
        sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "https://www.gstatic.com");
        sessionUtils.addContentSecurityPolicy(Request.response(), "frame-src", "https://www.gstatic.com");
        sessionUtils.addContentSecurityPolicy(Request.response(), "connect-src", "https://www.gstatic.com");

        // Params for client JS
        if (cfg == null || cfg.getSiteKey() == null || cfg.getSiteKey().isBlank()) {
            throw new IllegalStateException("reCAPTCHA Enterprise is not configured");
        }

        // jsoup dataset keys become data-site-key, data-type and data-expected-action on body. The
        // type is the enum name, SCORE or CHALLENGE, and the server sends its configured action in
        // the assessment.
        doc.selectFirst("body").dataset().put("site-key", cfg.getSiteKey());
        doc.selectFirst("body").dataset().put("type", cfg.getType().name());
        doc.selectFirst("body").dataset().put("expected-action", cfg.getExpectedAction());

        // The template holds markup for both modes, marked by class. The first element carrying
        // the other mode's class is removed, so only the matching section is sent.
        if (cfg.getType() == RecaptchaType.SCORE) {
            doc.selectFirst(".CHALLENGE").remove();
        } else {
            doc.selectFirst(".SCORE").remove();
        }

        super.doGenerateContent(doc);
    }

    @Override
    protected boolean doForm(Document document,
                             AuthenticationState state,
                             RecaptchaForm form) throws AccessDeniedException, FileNotFoundException {

        // The token is read straight from the g-recaptcha-response request parameter, not from the
        // bound RecaptchaForm.
        String token = Request.get().getParameter("g-recaptcha-response");

        // Client IP and User-Agent are forwarded into the assessment event. A blank token comes
        // back invalid without any remote call.
        RecaptchaEnterpriseService.AssessmentResult result =
                recaptchaService.assessToken(token, Request.getRemoteAddress(),
                        Request.get().getHeader("User-Agent"));

        // Validity is checked first so a rejected token reports invalidToken. Since passed implies
        // valid, the second check only fires for valid tokens scoring below the minimum.
        if (!result.isTokenValid()) {
            Feedback.error(BUNDLE, "invalidToken.text");
            return false;
        }
        if (!result.isPassed()) {
            Feedback.error(BUNDLE, "lowScore.text");
            return false;
        }

        // Success
        return true;
    }

    @Override
    public boolean canAuthenticate(AuthenticationState state) {
        // Available only when the reCAPTCHA configuration is complete
        return provider.hasSufficientCredentials(resolveUser(state));
    }

    @Override
    public String getAuthenticatorUUID() {
        return RecaptchaEnterpriseAuthenticationProvider.AUTHENTICATOR_UUID;
    }

    private User resolveUser(AuthenticationState state) {
        return state.getUser();
    }

    /**
     * Form type handed to the base class; doForm takes the token from the request parameter rather
     * than from getToken.
     */
    public interface RecaptchaForm {
        String getToken();
    }
}
