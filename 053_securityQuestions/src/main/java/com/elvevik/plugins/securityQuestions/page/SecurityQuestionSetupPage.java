/*
 * Post-authentication step in which a user answers the configured security questions they have not
 * yet answered. requiresProcessing reports work to do while any configured question lacks a stored
 * answer. doGenerateContent offers only those missing questions. doForm requires exactly one
 * answer per missing question, decodes the form into a map and saves it. The missing set is
 * recomputed from the service each time it is needed.
 */
package com.elvevik.plugins.securityQuestions.page;

import com.elvevik.api.app.I18N;
import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.PostAuthenticatorPage;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.user.User;
import com.elvevik.plugins.securityQuestions.SecurityQuestionService;
import com.elvevik.plugins.securityQuestions.exception.SecurityQuestionValidationException;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class SecurityQuestionSetupPage extends AbstractSecurityQuestionPage implements PostAuthenticatorPage {

	private static Logger log = LoggerFactory.getLogger(SecurityQuestionSetupPage.class);
	
	public SecurityQuestionSetupPage() {
		super(SecurityQuestionForm.class);
	}

	@Override
	public String getUri() {
		return "security-question-setup";
	}

	@Override
	public String getAuthenticatorUUID() {
		return "20758173-m5cb-4o34-9f7d-q2v1d38160sm";
	}

	@Override
	public String getBundle() {
		return "securityQuestionAuthentication";
	}
	
	@Override
	protected void doGenerateContent(Document doc) throws FileNotFoundException {
		
		Element select = doc.selectFirst("select#question-component");
        
        if (select == null) {
            throw new AccessDeniedException("Could not find the <select> element.");
        }

        Set<String> missingInStore = getMissingSecurityQuestions();
        
        Map<String, String> encodedQuestionsMap = 
        		securityQuestionService.encodedConfiguredQuestions(missingInStore);
        
        encodedQuestionsMap.forEach((k,v) -> {
        	select.appendChild(new Element("option")
        			.attr("value", k)
        			.text(v));
        });
        
        var spanAction = doc.selectFirst("span#action_answer");
		spanAction.addClass("d-none");
		
	}

	@Override
	protected boolean doForm(Document document, AuthenticationState state, SecurityQuestionForm form) 
			throws AccessDeniedException, FileNotFoundException {
		
		User user = state.getUser();
		
		try {
			
			// Recomputed at submit time rather than taken from the rendered page, so both the
			// required count and the set passed to saveUserQuestions follow the current
			// configuration and store.
			Set<String> missingInStore = getMissingSecurityQuestions();
										
			// For example, with three configured questions of which one is already stored, exactly
			// two answers are required.
			if(Objects.isNull(form) || Objects.isNull(form.getAnswers())
					|| form.getAnswers().length != missingInStore.size()) {
				throw new AccessDeniedException(
						I18N.getResource("securityQuestionAuthentication",
								AbstractSecurityQuestionPage.SECURITY_QUESTION_AUTHENTICATION_ANSWER_ALL));
			}
				
			Map<String, String> decodedConfiguredQuestionsAnsweredMap = 
					securityQuestionService.decodedConfiguredQuestionsAnsweredMap(form);
			
			securityQuestionService.saveUserQuestions(user, missingInStore, decodedConfiguredQuestionsAnsweredMap);
			
			log.info("Missing in store count found for user {} as {}", user.getUsername(), missingInStore.size());
			
			return true;
		} catch (SecurityQuestionValidationException e) {
			// As on the authentication page, a validation failure re-renders the choices before
			// denying. Other exceptions propagate unchanged, because there is no general catch
			// here.
			log.error("Problem in setuping up security questions for user {}.", user.getUsername(), e);
			doGenerateContent(document);
			throw new AccessDeniedException(e.getMessage(), e);
		}
		
	}

	// Returns true unconditionally; whether setup is needed is expressed through
	// requiresProcessing.
	@Override
	public boolean canAuthenticate(AuthenticationState state) {
		return true;
	}

	@Override
	public boolean requiresProcessing(AuthenticationPolicy policy, User user) {
		Set<String> configuredSecurityQuestions = 
				securityQuestionService.configuredSecurityQuestions();
		return !securityQuestionService.allConfiguredAnswered(user, configuredSecurityQuestions);
	}
	
	// Uses the inherited getAuthenticatingUser rather than an AuthenticationState. As a result,
	// content generation and form handling derive the missing set for the same user.
	private Set<String> getMissingSecurityQuestions(){
		Set<String> configuredSecurityQuestions =  securityQuestionService.configuredSecurityQuestions();
		
		SecurityQuestionService.QuestionStoreStatistics questionStoreStatistics =
				securityQuestionService.questionStoreStatistics(getAuthenticatingUser(), configuredSecurityQuestions);
		
		return questionStoreStatistics.missingInStore();
	}

}
