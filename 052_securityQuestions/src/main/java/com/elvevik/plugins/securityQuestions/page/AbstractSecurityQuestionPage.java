package com.elvevik.plugins.securityQuestions.page;

import com.elvevik.api.app.I18N;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.plugins.securityQuestions.SecurityQuestionService;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSecurityQuestionPage extends AuthenticationPage<SecurityQuestionForm> {

    protected static final String SECURITY_QUESTION_AUTHENTICATION_ANSWER_ALL = "securityQuestionAuthentication.answer.all";
    private static final String OFFERED_ATTR_PREFIX = "securityQuestions.offered.";

    @Autowired
    protected SecurityQuestionService securityQuestionService;

    protected AbstractSecurityQuestionPage(Class<SecurityQuestionForm> formClass) {
        super(formClass);
    }

    @Override
    public String getHtmlResource() {
        return "/com/elvevik/plugins/securityQuestions/SecurityQuestionPage.html";
    }

    @Override
    public String getCssResource() {
        return "/com/elvevik/plugins/securityQuestions/SecurityQuestionPage.css";
    }

    @Override
    public String getJsResource() {
        return "/com/elvevik/plugins/securityQuestions/SecurityQuestionPage.js";
    }

    /**
     * The key includes the page URI, so the offered sets of different pages are kept apart in one
     * session.
     */
    private String offeredAttr() {
        return OFFERED_ATTR_PREFIX + getUri();
    }

    /** Stores the encoded question IDs offered to the user on the current page. */
    protected void rememberOfferedQuestions(Set<String> encodedQuestions) {
        // A copy is stored, so later changes to the caller's set do not alter what was offered.
        Request.get().getSession().setAttribute(offeredAttr(), new HashSet<>(encodedQuestions));
    }

    /** Clears the stored offered set from the session. */
    protected void clearOfferedQuestions() {
        Request.get().getSession().removeAttribute(offeredAttr());
    }

    /**
     * Asserts every submitted encoded question ID was both offered on the current page and
     * unique within the submission. Clears the stored offered set on failure so the state cannot
     * be replayed.
     */
    protected void assertOnlyOfferedQuestions(SecurityQuestionForm form) {
        Object stored = Request.get().getSession().getAttribute(offeredAttr());
        // With nothing stored, or a non-Set value, the offered set is empty and any submitted
        // question is rejected.
        Set<?> offered = (stored instanceof Set<?> s) ? s : Set.of();

        HashSet<String> seen = new HashSet<>();
        // A null form or null question array passes here. The number of answers is checked by the
        // caller.
        if (form != null && form.getQuestions() != null) {
            for (String q : form.getQuestions()) {
                if (!offered.contains(q) || !seen.add(q)) {
                    clearOfferedQuestions();
                    throw new AccessDeniedException(I18N.getResource(
                            "securityQuestionAuthentication",
                            SECURITY_QUESTION_AUTHENTICATION_ANSWER_ALL
                    ));
                }
            }
        }
    }
}
