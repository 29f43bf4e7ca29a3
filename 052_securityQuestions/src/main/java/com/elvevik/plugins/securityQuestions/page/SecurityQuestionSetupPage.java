/*
 * Runs a post-login page where a user sets up answers to security questions. On render it works
 * out which configured questions are missing from the user's store and adds them as options to the
 * question select. It remembers the offered keys and writes the required answer count onto the
 * form. On submit it recomputes the same state and rejects a form whose answer count differs. It
 * then calls assertOnlyOfferedQuestions, saves the decoded answers for the missing questions and
 * clears the remembered offer.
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
@PageDependencies(extensions = {"jquery", "bootstrap", "fontawesome", "elvevik-utils"})
@PageProcessors(extensions = {"i18n"})
public class SecurityQuestionSetupPage extends AbstractSecurityQuestionPage implements PostAuthenticatorPage {
    private static Logger log = LoggerFactory.getLogger(SecurityQuestionSetupPage.class);

    /**
     * Default Security question setup page.
     */
    public SecurityQuestionSetupPage() {
        super(SecurityQuestionForm.class);
    }

    @Override
    public String getUri() {
        return "security-question-setup";
    }

    public String getAuthenticatorUUID() {
        return "20758173-m5cb-4o34-9f7d-q2v1d38160sm";
    }

    public String getBundle() {
        return "securityQuestionAuthentication";
    }

    protected void doGenerateContent(Document doc) throws FileNotFoundException {
        var select = doc.selectFirst("select#question-component");
        if(Objects.isNull(select)) {
            // A page without the question select is refused outright rather than rendered with no
            // choices.
            throw new AccessDeniedException("Could not find the <select> element.");
        }

        SetupState setupState = getSetupState();
        var missingInStore = setupState.missingInStore();

        var encodedQuestionsMap = securityQuestionService.encodedConfiguredQuestions(missingInStore);
        // Each map entry becomes one option, with the key as its value and the mapped text as its
        // label, in the map's iteration order.
        encodedQuestionsMap.forEach((k, v) -> select.appendChild(new Element("option").attr("value", k).text(v)));
        // The keys shown here are stored so that doForm can check the submitted questions against
        // this exact offer.
        rememberOfferedQuestions(encodedQuestionsMap.keySet());

        var form = doc.selectFirst("form#securityQuestionForm");
        if(Objects.isNull(form)) {
            throw new AccessDeniedException("Could not find the <form> element.");
        }
        // The count comes from getSetupState, so it matches the check doForm applies to the number
        // of submitted answers.
        form.attr("data-required-answers", String.valueOf(setupState.requiredToAnswer()));
        var spanAction = doc.selectFirst("span#action_answer");
        spanAction.addClass("d-none");
    }

    @Override
    protected boolean doForm(Document document, AuthenticationState state, SecurityQuestionForm form) throws AccessDeniedException, FileNotFoundException {
        var user = state.getUser();
        try
        {
            // The state is rebuilt on submit from the current store instead of being carried over
            // from the render.
            SetupState setupState = getSetupState();
            Set<String> missingInStore = setupState.missingInStore();
            var requiredToAnswer = setupState.requiredToAnswer();

            // A null form, null answers or a wrong count all give the same localized error. For
            // example, if two answers are required and three are sent, the form is rejected.
            if(Objects.isNull(form) || Objects.isNull(form.getAnswers()) || form.getAnswers().length != requiredToAnswer) {
                throw new AccessDeniedException(I18N.getResource("securityQuestionAuthentication", "securityQuestionAuthentication.answer.all"));
            }
            assertOnlyOfferedQuestions(form);
            // Save the decoded answers and update the user's security question set.
            var decodedConfiguredQuestionsAnsweredMap = securityQuestionService.decodedConfiguredQuestionsAnsweredMap(form);
            securityQuestionService.saveUserQuestions(user, missingInStore, decodedConfiguredQuestionsAnsweredMap);
            // The offer is cleared only after a successful save.
            clearOfferedQuestions();
            log.info("Security question setup required {} answers for user {} and submitted {}.",
                    requiredToAnswer, user.getUsername(), decodedConfiguredQuestionsAnsweredMap.size());
            return true;
        } catch(SecurityQuestionValidationException sqe) {
            log.error("Problem setting up security questions for user {}.", user.getUsername(), sqe);
            // The page is rebuilt with fresh options before the error is thrown, which also
            // replaces the remembered offer.
            doGenerateContent(document);
            throw new AccessDeniedException(sqe.getMessage(),sqe);
        }
    }

    // Any authentication state is accepted.
    public boolean canAuthenticate(AuthenticationState state) {
        return true;
    }

    public boolean requiresProcessing(AuthenticationPolicy policy, User user) {
        // A null policy or a policy that is not a login policy never triggers this page.
        if(Objects.nonNull(policy) && policy.isLoginPolicy()) {
            Set<String> configuredSecurityQuestions = securityQuestionService.configuredSecurityQuestions();
            return !securityQuestionService.allConfiguredAnswered(user, configuredSecurityQuestions);
        }
        return false;
    }

    // Example with five configured questions: a null totalToSetup gives 5, zero or a negative
    // value gives 5, 7 is clamped to 5, and 3 stays 3. With 3 requested and 4 questions missing
    // from the store, one is already answered, so 3 - 1 = 2 answers are required. The result never
    // drops below 0.
    private SetupState getSetupState() {
        var configuredInfo = securityQuestionService.configuredSecurityQuestionInfo();
        var configuredSecurityQuestions = configuredInfo.questions();
        var questionStoreStatistics = securityQuestionService.questionStoreStatistics(getAuthenticatingUser(), configuredSecurityQuestions);
        var missingInStore = questionStoreStatistics.missingInStore();
        var configuredCount = configuredSecurityQuestions.size();
        var requestedSetupCount = Objects.isNull(configuredInfo.totalToSetup()) ? configuredCount : configuredInfo.totalToSetup();
        if(requestedSetupCount <= 0) {
            requestedSetupCount = configuredCount;
        }
        var requiredSetupCount = Math.min(Math.max(requestedSetupCount, 0), configuredCount);
        var answeredConfiguredCount = configuredCount - missingInStore.size();
        var requiredToAnswer = Math.max(0, requiredSetupCount - answeredConfiguredCount);
        return new SetupState(missingInStore, requiredToAnswer);
    }

    // Holds the configured questions that are missing from the user's store, together with how
    // many of them must still be answered.
    private record SetupState(Set<String> missingInStore, int requiredToAnswer) {
    }
}
