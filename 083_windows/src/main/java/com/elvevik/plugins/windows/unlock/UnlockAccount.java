/*
 * Modal page served at unlock-account that is shown after authentication in the account unlock
 * flow. It acts as a post-authenticator page only for states whose policy has the accountUnlock
 * key, and it returns the largest int as its weight. Before rendering, it reads the current
 * authentication state and redirects to login unless the state is an unlock flow with required and
 * optional steps complete. Only then does the parent build the page.
 */
package com.elvevik.plugins.windows.unlock;

import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.PostAuthenticatorPage;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.ModalPage;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.api.user.User;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions =  { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions =  { "i18n" })
@ModalPage
public class UnlockAccount extends HtmlPage implements PostAuthenticatorPage {

    static Logger log = LoggerFactory.getLogger(UnlockAccount.class);

    @Autowired
    private AuthenticationService authenticationService;
    
    @Autowired
    private PageCache pageCache;
    
    public String getUri() {
        return "unlock-account";
    }

    @Override
    protected void generateContent(Document document) throws IOException {
        AuthenticationState state = authenticationService.getCurrentState();
        
        // A state from any other policy is sent back to the login page instead of rendering this
        // page.
        if(!state.getPolicy().getResourceKey().equals(AccountUnlockAuthenticationPolicy.RESOURCE_KEY)) {
            throw new PageRedirect(pageCache.resolvePage(Login.class));
        }
        
        // This is the same completion test as the controller's unlock endpoint, so the page
        // renders only when that endpoint would accept the call.
        if(!state.isRequiredAuthenticationComplete() || !state.isOptionalComplete()) {
            throw new PageRedirect(pageCache.resolvePage(Login.class));
        }
        
       super.generateContent(document);
    }
    
	public boolean requiresProcessing(AuthenticationPolicy policy, User user) {
	    return policy.getResourceKey().equals(AccountUnlockAuthenticationPolicy.RESOURCE_KEY);
	}
	
	// Integer.MAX_VALUE is the highest weight possible; where that places this page depends on how
	// the caller sorts weights.
	public Integer getWeight() {
		return Integer.MAX_VALUE;
	}
}
