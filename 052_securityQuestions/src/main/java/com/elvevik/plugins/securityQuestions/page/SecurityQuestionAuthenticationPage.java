/*
 * Challenges a user with a random subset of the security questions they have answered, drawn from
 * the system pool. When the page is built, a user missing answers is redirected to setup under a
 * login policy and denied otherwise. Everyone else gets a select filled with encoded question ids
 * plus a required-answer count, and the offered ids are remembered in the session. On submit, the
 * count is recomputed, the number of answers and the offered ids are checked, and the service
 * matches the answers, clearing the offered set on success. canAuthenticate also removes stored
 * answers to questions no longer in the pool.
 */
package com.elvevik.plugins.securityQuestions.page;

import com.elvevik.api.app.I18N;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.user.User;
import com.elvevik.plugins.securityQuestions.SecurityQuestionService;
import com.elvevik.plugins.securityQuestions.exception.SecurityQuestionValidationException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class SecurityQuestionAuthenticationPage extends AbstractSecurityQuestionPage {

    private static Logger log = LoggerFactory.getLogger(SecurityQuestionAuthenticationPage.class);

    @Autowired
    private PageCache pageCache;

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

    @Override
    protected void doGenerateContent(Document doc) throws FileNotFoundException {
        // The HTML template must provide this select, because the challenge options are appended
        // to it below.
        Element select = doc.selectFirst("select#question-component");
        if (select == null) {
            throw new IllegalStateException("Could not find the <select> element.");
        }

        SecurityQuestionService.QuestionConfigurationInfo configuredSecurityQuestionInfo = securityQuestionService.configuredSecurityQuestionInfo();
        AuthenticationState currentState = authenticationService.getCurrentState();
        // Both outcomes abort rendering by throwing, so the rest of this method runs only for
        // users who have answered every pool question.
        if(!securityQuestionService.allConfiguredAnswered(currentState.getUser(),
                configuredSecurityQuestionInfo.questions())) {
            if(isSetupAllowed(currentState)) {
                throw new PageRedirect(pageCache.resolvePage(SecurityQuestionSetupPage.class));
            } else {
                throw new AccessDeniedException("authenticationPolicy", "missingCredentials.text");
            }
        }

        // Only questions the user has answered and that are still in the pool can be asked.
        Set<String> userAvailableQuestions = getUserConfiguredQuestions(configuredSecurityQuestionInfo.questions());
        // For example, 5 usable questions with a minimum of 2 give 2, and a minimum of 7 gives 5.
        int effectiveQuestionCount = effectiveQuestionCount(userAvailableQuestions, configuredSecurityQuestionInfo.minimumToAnswer());
        if (effectiveQuestionCount <= 0) {
            throw new IllegalStateException("Security question authentication requires at least one configured question.");
        }

        // A new random subset is drawn on each render, so a reload can show different questions.
        Set<String> challengeQuestions = pickRandom(userAvailableQuestions, effectiveQuestionCount);
        // Option values are the service's encoded keys and the labels are its values. The keys are
        // what is remembered, and what assertOnlyOfferedQuestions compares the submitted questions
        // against.
        Map<String, String> encodedQuestionsMap = securityQuestionService.encodedConfiguredQuestions(challengeQuestions);

        encodedQuestionsMap.forEach((k, v) ->
                select.appendChild(new Element("option").attr("value", k).text(v))
        );

        rememberOfferedQuestions(encodedQuestionsMap.keySet());

        Element form = doc.selectFirst("form#securityQuestionForm");
        if (form == null) {
            throw new IllegalStateException("Could not find the <form> element.");
        }
        // Exposes the count to the page; doForm separately requires exactly this number of
        // answers.
        form.attr("data-required-answers", String.valueOf(effectiveQuestionCount));

        Element spanAction = doc.selectFirst("span#action_setup");
        // The setup link is hidden on this page.
        spanAction.addClass("d-none");
    }

    @Override
    protected boolean doForm(Document document, AuthenticationState state, SecurityQuestionForm form)
            throws AccessDeniedException, FileNotFoundException {
        User user = state.getUser();
        try {
            SecurityQuestionService.QuestionConfigurationInfo configuredSecurityQuestionInfo = securityQuestionService.configuredSecurityQuestionInfo();
            Set<String> userAvailableQuestions = getUserConfiguredQuestions(configuredSecurityQuestionInfo.questions());
            int minimumToAnswer = effectiveQuestionCount(userAvailableQuestions, configuredSecurityQuestionInfo.minimumToAnswer());
            // The count is recomputed from current data rather than read from the page, and the
            // answers must be exactly that many, e.g. with 2 required, 1 or 3 answers are refused.
            if (form == null || form.getAnswers() == null || form.getAnswers().length != minimumToAnswer) {
                throw new AccessDeniedException(I18N.getResource(
                        "securityQuestionAuthentication",
                        SECURITY_QUESTION_AUTHENTICATION_ANSWER_ALL
                ));
            }
            // The service receives only the user's usable questions and the clamped count, not the
            // raw pool or the configured minimum.
            SecurityQuestionService.QuestionConfigurationInfo normalizedInfo = new SecurityQuestionService.QuestionConfigurationInfo(
                    userAvailableQuestions,
                    minimumToAnswer,
                    configuredSecurityQuestionInfo.totalToSetup()
            );
            // Runs before matching, so answers to questions not offered on this page, or repeated
            // ones, are refused without being compared.
            assertOnlyOfferedQuestions(form);
            boolean matched = securityQuestionService.answersMatchConfiguredQuestions(user, normalizedInfo, form);
            // On a false result the offered set stays in the session.
            if (matched) {
                clearOfferedQuestions();
            }
            return matched;
        } catch(SecurityQuestionValidationException e) {
            // A validation failure rebuilds the page content before denying, which draws a new
            // random challenge and replaces the remembered offered set.
            log.error("Problem authenticating security questions for user {}.", user.getUsername(), e);
            doGenerateContent(document);
            throw new AccessDeniedException(e.getMessage(), e);
        } catch(Exception e) {
            log.error("Problem authenticating security questions for user {}.", user.getUsername(), e);
            throw new AccessDeniedException(e.getMessage(), e);
        }
    }

    @Override
    public boolean canAuthenticate(AuthenticationState state) {
        User user = state.getUser();
        // A null or empty pool turns this authenticator off for every user.
        Set<String> configuredSecurityQuestions = securityQuestionService.configuredSecurityQuestions();
        if(configuredSecurityQuestions != null && !configuredSecurityQuestions.isEmpty()) {
            SecurityQuestionService.QuestionStoreStatistics questionStoreStatistics =
                    securityQuestionService.questionStoreStatistics(user, configuredSecurityQuestions);
            // Stored answers to questions outside the pool are removed before completeness is
            // checked, so this check can change stored data.
            Set<String> extraInStore = questionStoreStatistics.extraInStore();
            log.info("Extra in store count found for user {} as {}", user.getUsername(), extraInStore.size());
            securityQuestionService.clearUserQuestions(user, extraInStore);

            // A user with incomplete answers still passes when setup is allowed; doGenerateContent
            // then redirects them to setup.
            if(securityQuestionService.allConfiguredAnswered(user, configuredSecurityQuestions)) {
                return true;
            } else {
                return isSetupAllowed(state);
            }
        } else {
            log.warn("Security question authentication skipped for user {} because no configured question pool exists.", user.getUsername());
            return false;
        }
    }

    private boolean isSetupAllowed(AuthenticationState state) {
        // Setup is only offered when the current policy is a login policy
        return state.getPolicy() != null && state.getPolicy().isLoginPolicy();
    }
    /**
     * Randomly selects a specified number of elements from a source set without duplicates.
     *
     * @param source the source set from which to select elements
     * @param count the number of elements to select from the source set
     * @return a new set containing the randomly selected elements
     * @throws IllegalArgumentException if count is negative or greater than the source set's size
     */
    public static Set<String> pickRandom(Set<String> source, int count) {
        // For example, a source of 3 with a count of 2 returns 2 distinct elements, and a count of
        // 0 returns an empty set.
        if (count < 0) {
            throw new IllegalArgumentException("Count must be zero or greater");
        }
        if (source.size() < count) {
            throw new IllegalArgumentException("Source set must contain at least " + count + " elements");
        }

        // Shuffling a copy leaves the source untouched, and ThreadLocalRandom gives each request
        // thread its own generator.
        ArrayList<String> shuffled = new ArrayList<>(source);
        Collections.shuffle(shuffled, ThreadLocalRandom.current());

        return new HashSet<>(shuffled.subList(0, count));
    }

    // A null or non-positive minimum asks all available questions; otherwise the minimum is capped
    // by what is available, and an empty or null set yields 0.
    private static int effectiveQuestionCount(Set<String> questions, Integer minimumToAnswer) {
        int available = questions == null ? 0 : questions.size();
        if (available <= 0) {
            return 0;
        }
        int requested = minimumToAnswer == null ? available : minimumToAnswer;
        if (requested <= 0) {
            return available;
        }
        return Math.min(requested, available);
    }

    /**
     * Filters the security questions configured in the system to include only the questions
     * the user has answered or configured.
     *
     * @return a set of user-configured security questions that match the available configurations
     */
    private Set<String> getUserConfiguredQuestions(Set<String> configuredSecurityQuestions) {
        // Keeps only question texts still in the pool, so answers to removed questions are never
        // offered; repeated texts collapse in the resulting set.
        return securityQuestionService.userSecurityQuestions(getAuthenticatingUser()).stream()
                .map(sq -> sq.getQuestion())
                .filter(configuredSecurityQuestions::contains)
                .collect(Collectors.toSet());
    }


}
