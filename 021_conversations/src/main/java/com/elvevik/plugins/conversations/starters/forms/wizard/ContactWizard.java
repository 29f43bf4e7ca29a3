/*
 * Runs a public, no-login contact wizard driven by a conversation starter loaded from the
 * tenant-aware database. onGenerateState must run first: it stores the starter and the request
 * parameters in the HTTP session and validates those parameters. getStartSection,
 * getDefaultSections and getCompletePage later read both values back from the session. The default
 * sections are a user section built from the starter's form template, followed by a
 * new-conversation section. Completion does not return a page; it throws whatever the form
 * service's generateRedirect builds from the stored starter and parameters.
 */
package com.elvevik.plugins.conversations.starters.forms.wizard;

import com.elvevik.api.app.App;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.AbstractWizard;
import com.elvevik.api.ui.wizards.StartSection;
import com.elvevik.api.ui.wizards.WizardSection;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.starters.forms.ContactWizardStarter;
import com.elvevik.plugins.conversations.starters.forms.FormStarter;
import com.elvevik.plugins.conversations.starters.forms.FormStarterService;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class ContactWizard extends AbstractWizard {

    public static final String RESOURCE_KEY = "contactWizard";

    /**
     * Package-private because NewConversationSection reads the starter from the session under this
     * key.
     */
    static final String STARTER_ATTRIBUTE = "conversationStarter";

    /**
     * Session key for the request parameter map captured in onGenerateState and replayed when
     * building the completion redirect.
     */
    public static final String STARTER_PARAMS = "conversationParams";

    @Autowired
    private TenantAwareObjectDatabase<ConversationStarter> starterDatabase;

    @Autowired
    private TemplateService templateService;

    @Autowired
    private App applicationService;

    @Autowired
    private FormStarterService formService;

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }

    @Override
    public Page getCompletePage() throws FileNotFoundException {

        FormStarter form = (FormStarter)  Request.get().getSession().getAttribute(STARTER_ATTRIBUTE);
        Map<String, String[]> params = (Map<String, String[]>) Request.get().getSession().getAttribute(STARTER_PARAMS);

        // The method never returns normally, so the wizard always ends by propagating this
        // redirect.
        throw formService.generateRedirect(form, params);
    }

    @Override
    public boolean requiresUserSession() {
        return false;
    }

    @Override
    protected WizardSection getStartSection() {

        ContactWizardStarter form = (ContactWizardStarter) Request.get().getSession().getAttribute(STARTER_ATTRIBUTE);
        // When the starter has no start page, null is returned instead of a StartSection.
        if(form.getUseStartPage()) {
            return new StartSection(this, form.getName(), form.getStartHeading(), form.getStartContent());
        } else {
            return null;
        }
    }

    @Override
    protected Class<? extends WizardSection> getSectionClass() {
        return ContactWizardSection.class;
    }

    @Override
    protected Collection<? extends WizardSection> getDefaultSections() {

        ContactWizardStarter starter = (ContactWizardStarter) Request.get().getSession().getAttribute(STARTER_ATTRIBUTE);
        return getContactFormSections(starter);
    }

    private Collection<? extends WizardSection> getContactFormSections(ContactWizardStarter starter) {
        return Arrays.asList(
                (ContactWizardSection) applicationService.autowire(new UserSection(templateService.get(starter.getFormTemplate().getUuid()))),
                (ContactWizardSection) applicationService.autowire(new NewConversationSection())
        );
    }

    @Override
    protected void onGenerateState(WizardState state) {

        FormStarter starter = (FormStarter) starterDatabase.get(state.getUuid(), ConversationStarter.class);

        // Both attributes are stored before validation, so they stay in the session even if
        // validateCompletionParams rejects the parameters.
        Request.get().getSession().setAttribute(STARTER_ATTRIBUTE, starter);
        Request.get().getSession().setAttribute(STARTER_PARAMS, Request.get().getParameterMap());

        this.formService.validateCompletionParams(Request.get().getParameterMap(), starter);
    }

}
