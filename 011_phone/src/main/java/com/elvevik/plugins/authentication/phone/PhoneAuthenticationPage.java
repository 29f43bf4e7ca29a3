/*
 * Renders the page where a user receives a code by phone call and then enters it. The page first
 * settles which number to call: the number already chosen in the session, otherwise the mobile
 * phone, otherwise the user's single other telephone. If none of these settles it, the user is
 * redirected to enter a number, pick one, or go back to login. The chosen number is saved in the
 * session under a per-user key, and the provider reads that key when it places the call. Once the
 * base code form validates, the page can also save the number to the user's profile.
 */
package com.elvevik.plugins.authentication.phone;

import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.Session;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.api.user.FakeUser;
import com.elvevik.api.user.User;
import com.elvevik.plugins.authentication.code.CodeAuthenticationProvider;
import com.elvevik.plugins.authentication.code.ui.CodeAuthenticationPage;
import com.elvevik.plugins.authentication.code.ui.CodeForm;
import com.elvevik.plugins.verification.phone.EnterPhonePage;
import com.elvevik.plugins.verification.phone.PhoneUtils;
import com.elvevik.plugins.verification.phone.SelectPhonePage;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class PhoneAuthenticationPage extends CodeAuthenticationPage {

    @Autowired
    private PhoneAuthenticationProvider provider;

    @Autowired
    private PageCache pageCache;

    @Autowired
    private CacheService cacheService;

    @Autowired
    private PermissionService permissionService;

    @Override
    protected void doGenerateContent(Document doc) throws FileNotFoundException {
        // Without a user on the authentication state there is nothing to call, so the user is sent
        // to the login page.
        var state = authenticationService.getCurrentState();
        if(Objects.isNull(state.getUser())) {
            throw new PageRedirect(pageCache.getPage(Login.class));
        }

        // The session key includes the user's UUID, so a number chosen for one user is never
        // reused for another user in the same session.
        var phone = (String)Request.get().getSession().getAttribute("selectedTelephoneNumber-" + state.getUser().getUuid());
        if(StringUtils.isBlank(phone)) {
            // Under a temporary policy with an active session, the user is asked to type a number
            // instead of the profile being used.
            if(state.getPolicy().isTemporary() && Session.getOr().isPresent()) {
                throw new PageRedirect(pageCache.resolvePage(EnterPhonePage.class));
            } else {
                if (state.getUser() instanceof FakeUser) {
                    // Keep the same fake number for an unknown username across attempts
                    var timeout = TimeUnit.DAYS.toMillis(7);
                    // Unknown usernames get a generated number that is cached under the attempted
                    // username for 7 days (604,800,000 ms), so repeated attempts show the same
                    // masked number.
                    Map<String, String> cached = cacheService.getCacheOrCreate("fakePhones", String.class, String.class, timeout);
                    phone = cached.get(state.getAttemptedUsername());
                    if(Objects.isNull(phone)) {
                        phone = PhoneUtils.generateFakeTelephone(state);
                        cached.put(state.getAttemptedUsername(), phone);
                    }
                } else {
                    phone = state.getUser().getMobilePhone();
                }
            }
        }

        // Fallback to the other telephones: with none, an error is shown and the user returns to
        // login; with exactly one, it is used directly; with two or more, the user must pick one
        // on the select page.
        if(StringUtils.isBlank(phone)) {

            if(state.getUser().getOtherTelephone().isEmpty()) {
                Feedback.error("phoneConfiguration", "noPhone.error");
                throw new PageRedirect(pageCache.resolvePage(Login.class));
            }
            if(state.getUser().getOtherTelephone().size() == 1) {
                phone =  state.getUser().getOtherTelephone().iterator().next();
            } else {
                throw new PageRedirect(pageCache.resolvePage(SelectPhonePage.class));
            }

        }

        // For example, a mobile number plus two other telephones gives 3, so a link to choose an
        // alternative number is added under the actions.
        var phones = countPhones(state.getUser());
        if(phones > 1) {
            doc.selectFirst("#actions").appendChild(
                    Html.a("/app/ui/select-phone")
                            .addClass("text-decoration-none")
                            .appendChild(new Element("sup")
                                    .appendChild(Html.i18n("phoneConfiguration", "useAlternativePhone.text"))));
        }

        // Written back even when it was already taken from the session, so the provider's lookup
        // under the same key finds the number resolved here.
        Request.get().getSession().setAttribute("selectedTelephoneNumber-" + state.getUser().getUuid(),
                phone);

        // The page shows only a masked form of the number, passed as the first argument of the
        // #action element's text.
        doc.selectFirst("#action").attr("jad:arg0",
                PhoneUtils.maskTelephoneNumber(phone));

        super.doGenerateContent(doc);
    }

    // Counts the other telephones, plus one if the mobile phone is not blank.
    private int countPhones(User user) {
        var cnt = user.getOtherTelephone().size();
        if(StringUtils.isNotBlank(user.getMobilePhone())) {
            cnt++;
        }
        return cnt;
    }

    // Acts only after the base form accepts the code. If the enrollment flags addTelephone or
    // setDefaultTelephone are set in the session, it saves the verified number to the user as the
    // system, and makes it the default only when setDefaultTelephone is true.
    @Override
    protected boolean doForm(Document document, AuthenticationState state, CodeForm form) throws AccessDeniedException, FileNotFoundException {
        if(super.doForm(document, state, form)) {

            var phone = (String)Request.get().getSession().getAttribute("selectedTelephoneNumber-" + state.getUser().getUuid());
            var add = (Boolean)Request.get().getSession().getAttribute("addTelephone");
            var setDefault = (Boolean)Request.get().getSession().getAttribute("setDefaultTelephone");
            if(Boolean.TRUE.equals(add) || Boolean.TRUE.equals(setDefault)) {
                permissionService.asSystem(() -> {
                    userService.configureTelephone(state.getUser(), phone, Boolean.TRUE.equals(setDefault));
                    return null;
                });
            }
            return true;
        }
        return false;
    }

    @Override
    public String getUri() {
        return "phone-authentication";
    }

    @Override
    public String getIcon() {
        return "fa-phone";
    }

    @Override
    protected CodeAuthenticationProvider getProvider() {
        return provider;
    }

    @Override
    public String getBundle() {
        return PhoneAuthenticationProvider.PHONE_AUTHENTICATION;
    }

    // Authentication is offered only when the user has a non-blank mobile phone or at least one
    // other telephone.
    @Override
    public boolean canAuthenticate(AuthenticationState state) {
        return StringUtils.isNotBlank(state.getUser().getMobilePhone()) ||
                !state.getUser().getOtherTelephone().isEmpty();
    }

    @Override
    public String getAuthenticatorUUID() {
        return PhoneAuthenticationProvider.AUTHENTICATOR_UUID;
    }

    @Override
    protected boolean isRedirectInSession() {
        return false;
    }
}
