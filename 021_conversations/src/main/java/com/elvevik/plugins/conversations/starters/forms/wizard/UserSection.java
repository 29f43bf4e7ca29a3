/*
 * Provides the first wizard section (weight 0), which captures the visitor's contact details with
 * the object template chosen by the starter. On finish it resolves those details to a CRM user and
 * saves that user into the wizard state for NewConversationSection.
 */
package com.elvevik.plugins.conversations.starters.forms.wizard;

import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.conversations.starters.forms.BusinessContactForm;
import com.elvevik.plugins.conversations.starters.forms.StarterFormTemplate;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public class UserSection extends ContactWizardSection {

    @Autowired
    private CRMUserDatabase userDatabase;

    @Autowired
    private CustomerService customerService;

    /**
     * Supplies the resource key that processSection renders, so the fields shown depend on the
     * starter's form template.
     */
    ObjectTemplate template;

    public UserSection(ObjectTemplate template) {
        super("conversationStarters", 0);
        this.template = template;
    }

    @Override
    protected void processSection(Document document, Element element, Page page) throws IOException {
        super.processSection(document, element, page);

        renderObjectSection(document, template.getResourceKey());
    }

    @Override
    public void processReview(Document document, WizardState state) {

        super.processReview(document, state);

        renderObjectReview(document, state);
    }


    @Override
    public void finish(WizardState state) {

        StarterFormTemplate form = (StarterFormTemplate) state.getObject(this);
        // Existing accounts are matched by email address only; the entered name is not compared.
        Collection<CRMUser> users = userDatabase.usersWithEmail(form.getEmailAddress());

        CRMUser user;

        // With no match a new customer account is created. With one or more matches, the first one
        // returned by the collection's iterator is reused.
        if(users.isEmpty()) {
            user = userDatabase.createCustomerAccount(form.getName(), form.getEmailAddress());

        } else {
            user = users.iterator().next();
        }

        // Business forms link a company only when the user has no customer yet, so an existing
        // customer is kept and the entered company name is then ignored.
        if(form instanceof BusinessContactForm) {
            if(Objects.isNull(user.getCustomer())) {
                Customer customer = new Customer();
                customer.setName(((BusinessContactForm)form).getCompanyName());

                // The customer is saved before it is set on the user and the user is updated.
                customerService.saveOrUpdate(customer);

                user.setCustomer(customer);
                userDatabase.updateUser(user);
            }
        }

        // Save the user in the wizard state (used by NewConversationSection)
        state.saveObject(user);
        // The user is saved into the state before delegating to the default finish.
        super.finish(state);
    }

}
