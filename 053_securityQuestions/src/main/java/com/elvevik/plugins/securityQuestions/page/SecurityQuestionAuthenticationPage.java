/*
 * Login step that asks a user a random subset of the configured security questions and checks the
 * answers. canAuthenticate first clears stored answers for questions no longer configured, then
 * reports whether every configured question is answered. doGenerateContent picks minimumToAnswer
 * questions at random into the page's select. doForm checks the answer count and hands the form to
 * the service for matching. Because the pick is redrawn on each render, the questions shown can
 * differ between renders.
 */
package com.elvevik.plugins.securityQuestions.page;

import com.elvevik.api.app.I18N;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.user.User;
import com.elvevik.plugins.securityQuestions.SecurityQuestionService;
import com.elvevik.plugins.securityQuestions.exception.SecurityQuestionValidationException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class SecurityQuestionAuthenticationPage extends AbstractSecurityQuestionPage {
	
	private static Logger log = LoggerFactory.getLogger(SecurityQuestionAuthenticationPage.class);
	
	public SecurityQuestionAuthenticationPage() {
		super(SecurityQuestionForm.class);
	}

	@Override
	public String getUri() {
		return "security-question-authentication";
	}

	@Override
	public String getAuthenticatorUUID() {
		return "20758173-m5cb-4o34-9f7d-q2v1d38160sm";
	}

	@Override
	public String getBundle() {
		return "securityQuestionAuthentication";
	}
	
	// Each render draws a fresh random subset and appends it to whatever options the select
	// already holds. Each option's value is the encoded key and its text is the map's value.
	// Hiding span#action_setup leaves only the answer action visible in the shared template.
	@Override
	protected void doGenerateContent(Document doc) throws FileNotFoundException {
		
		Element select = doc.selectFirst("select#question-component");
        
        if (select == null) {
            throw new IllegalStateException("Could not find the <select> element.");
        }
        
        SecurityQuestionService.QuestionConfigurationInfo configuredSecurityQuestionInfo = 
        		securityQuestionService.configuredSecurityQuestionInfo();
        
        Set<String> configuredSecurityQuestions = 
        		pickRandom(configuredSecurityQuestionInfo.questions(), configuredSecurityQuestionInfo.minimumToAnswer());
        
        Map<String, String> encodedQuestionsMap = 
        		securityQuestionService.encodedConfiguredQuestions(configuredSecurityQuestions);
        
        encodedQuestionsMap.forEach((k,v) -> {
        	select.appendChild(new Element("option")
        			.attr("value", k)
        			.text(v));
        });
        
        var spanAction = doc.selectFirst("span#action_setup");
		spanAction.addClass("d-none");
		
	}

	@Override
	protected boolean doForm(Document document, AuthenticationState state, SecurityQuestionForm form) 
			throws AccessDeniedException, FileNotFoundException {
		
		User user = state.getUser();
		
		try {
			SecurityQuestionService.QuestionConfigurationInfo configuredSecurityQuestionInfo = 
	        		securityQuestionService.configuredSecurityQuestionInfo();
			
			Integer minimumToAnswer = configuredSecurityQuestionInfo.minimumToAnswer();
			
			// Only the count is checked here, against the current minimum. With minimumToAnswer 2,
			// a form with three answers or with none is denied before any matching.
			if(Objects.isNull(form) 
					|| Objects.isNull(form.getAnswers())
					|| form.getAnswers().length != minimumToAnswer) {
				throw new AccessDeniedException(
						I18N.getResource("securityQuestionAuthentication",
								AbstractSecurityQuestionPage.SECURITY_QUESTION_AUTHENTICATION_ANSWER_ALL));
			}
			
			// Whether the answers are correct is decided by the service. It receives the same
			// configuration info that was used for the count check above.
			return securityQuestionService
					.answersMatchConfiguredQuestions(user, configuredSecurityQuestionInfo, form);
			
		}catch(SecurityQuestionValidationException e) {
			// A validation failure regenerates the question choices into the same document before
			// denying. Other exceptions are denied without that step, keeping the original
			// message.
			log.error("Problem in setuping up security questions for user {}.", user.getUsername(), e);	
			doGenerateContent(document);
			throw new AccessDeniedException(e.getMessage(), e);
		}catch(Exception e) {
			log.error("Problem in setuping up security questions for user {}.", user.getUsername(), e);	
			throw new AccessDeniedException(e.getMessage(), e);
		}
		
	}

	// This method has a side effect: on every call, stored answers for questions dropped from the
	// configuration are cleared. The clearing happens before allConfiguredAnswered is evaluated.
	@Override
	public boolean canAuthenticate(AuthenticationState state) {
		
		User user = state.getUser();
		
		Set<String> configuredSecurityQuestions = securityQuestionService.configuredSecurityQuestions();
		
		SecurityQuestionService.QuestionStoreStatistics questionStoreStatistics =
				securityQuestionService.questionStoreStatistics(user, configuredSecurityQuestions);
		
		Set<String> extraInStore = questionStoreStatistics.extraInStore();
		
		log.info("Extra in store count found for user {} as {}", user.getUsername(), extraInStore.size());
		securityQuestionService.clearUserQuestions(user, extraInStore);
		
		return securityQuestionService.allConfiguredAnswered(user, configuredSecurityQuestions);
		
	}
	
	// Shuffles a copy, so the source set is not reordered, and returns the first count elements.
	// With five questions and a count of 2, the result is two distinct questions. A count larger
	// than the source throws, a count of 0 returns an empty set, and a negative count fails in
	// subList. The result is a HashSet, so the shuffled order is not kept.
	public static Set<String> pickRandom(Set<String> source, int count) {
	    if (source.size() < count) {
	        throw new IllegalArgumentException(
	            "Source set must contain at least " + count + " elements");
	    }

	    List<String> shuffled = new ArrayList<>(source);
	    Collections.shuffle(shuffled, ThreadLocalRandom.current());

	    return new HashSet<>(shuffled.subList(0, count));
	}

}
