/*
 * Adds password-reset elements to the login page's HTML. isExtending limits this to Login pages,
 * and generateContent reads the current authentication state and the stored reset configuration to
 * decide what to add. On the user login policy it inserts a forgot-password link after the actions
 * element. On the reset policy it shows the policy message block and relabels the button.
 */
package com.elvevik.plugins.authentication.policies.reset;

import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.pages.auth.Login;

import java.io.FileNotFoundException;

import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class LoginPageExtender implements HtmlPageExtender {
    @Autowired
    private AuthenticationPolicyService policyService; 
    
    @Autowired
    private AuthenticationService authenticationService; 
    
    @Autowired
    private SingletonObjectDatabase<PasswordResetConfiguration> resetConfig;

    @Override
    public boolean isExtending(Page page, String uri) {
        // Compares the exact class, so subclasses of Login are not extended.
        return page.getClass().equals(Login.class);
    }

    @Override
    public void generateContent(Document doc, Page htmlPage) throws FileNotFoundException {

        AuthenticationState state = authenticationService.getCurrentState();
        PasswordResetConfiguration cfg = resetConfig.getObject(PasswordResetConfiguration.class);
        
        // All three conditions must hold for the link: the state is on userLoginPolicy, a reset
        // policy exists, and the configuration is enabled.
        if(state.getPolicy().getResourceKey().equals("userLoginPolicy") && hasPasswordResetPolicy(state) && cfg.getEnabled()) {
            // A null or empty configured URL falls back to /start-password-reset, and the link
            // text is an i18n entry inside a sup element.
            doc.selectFirst("#actions").after(Html.a(StringUtils.defaultIfEmpty(cfg.getUrl(), "/start-password-reset")).addClass("text-decoration-none").appendChild(new Element("sup").appendChild(Html.i18n("authenticationPolicy", "forgotPassword.text"))));
        }
        
        // The reset policy gets the description and the start button label instead of the link.
        if(state.getPolicy().getResourceKey().equals("passwordResetPolicy")) {
            doc.selectFirst("#policyMessage").appendChild(Html.i18n("authenticationPolicy", "forgotPassword.desc"));
            doc.selectFirst("#policyDiv").removeClass("d-none");
            doc.selectFirst("#buttonName").attr("jad:bundle", "default").attr("jad:i18n", "start.name");
        }
    }
    
    /**
     * Asks the policy service whether a policy with the passwordResetPolicy key exists.
     */
    private boolean hasPasswordResetPolicy(AuthenticationState state) {
        return policyService.hasPolicy("passwordResetPolicy");
    }
}
