/*
 * Base page where a user enters a one-time code from a CodeAuthenticationProvider supplied by the
 * subclass. Rendering issues a code the first time, unless a stored code already exists or the
 * user is a FakeUser. It also points the form at this page's URI and fills in the provider's
 * bundle and icon. On submit, the form either resends a code and redirects back to the current
 * page, or checks the entered code. Any failure of that check makes the form return false.
 */
package com.elvevik.plugins.authentication.code.ui;

import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.AuthenticatorPage;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.session.Session;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;
import com.elvevik.api.user.FakeUser;
import com.elvevik.api.user.User;
import com.elvevik.plugins.authentication.code.CodeAuthenticationProvider;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class CodeAuthenticationPage extends AuthenticationPage<CodeForm> implements AuthenticatorPage {

    @Autowired
    private PageCache pageCache;

    @Autowired
    private BootstrapThemeService themeService;

    public CodeAuthenticationPage() {
        super(CodeForm.class);
    }

    public String getHtmlResource() {
        return "/com/elvevik/plugins/authentication/code/ui/CodeAuthenticationPage.html";
    }

    public String getCssResource() {
        return "/com/elvevik/plugins/authentication/code/ui/CodeAuthenticationPage.css";
    }

    public String getJsResource() {
        return "/com/elvevik/plugins/authentication/code/ui/CodeAuthenticationPage.js";
    }

    abstract protected CodeAuthenticationProvider getProvider();

    @Override
    protected void doGenerateContent(Document doc) throws FileNotFoundException {
        AuthenticationState state = authenticationService.getCurrentState();
        // The check keeps a reload from replacing a pending code. A FakeUser never gets a code.
        if(!getProvider().hasAuthenticationCode(state.getUser())
                && !(state.getUser() instanceof FakeUser)) {
            getProvider().generateAuthenticationCode(state.getUser());
        }

        doc.selectFirst("form").attr("action", getUri());
        doc.selectFirst("#action").attr("jad:bundle", getProvider().getBundle());
        doc.selectFirst("#icon").addClass(getProvider().getIconGroup() + " " + getProvider().getIcon());
        // On a dark theme the code field gets light text so it stays readable.
        if(themeService.getTheme().isDark()) {
            doc.selectFirst("#code").addClass("text-light");
        }

        super.doGenerateContent(doc);
    }

    @Override
    protected boolean doForm(Document document, AuthenticationState authenticationState, CodeForm form) throws AccessDeniedException, FileNotFoundException {
        // A FakeUser always fails the form, whatever code is sent.
        if (authenticationState.getUser() instanceof FakeUser) {
            return false;
        }

        if (form.getResend()) {
            // Removing the old code first makes sendAuthenticationCode find none, so it generates
            // and sends a new one.
            getProvider().resetAuthentication(getUser());
            getProvider().sendAuthenticationCode(getUser());
            Feedback.success("userInterface", "resentCode.txt");
            // Thrown rather than returned, so this request ends in a redirect back to the resolved
            // current page.
            throw new PageRedirect(pageCache.resolvePage(authenticationService.getCurrentPage()));
        }
        try {
            getProvider().assertAuthenticationCode(getUser(), form.getCode());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private User getUser() throws FileNotFoundException {

        // When a session exists, its current user is used. Otherwise the user comes from the
        // ongoing authentication state.
        return Session.getOr().isPresent() ? sessionUtils.getCurrentUser() : authenticationService.getCurrentState().getUser();
    }
}
