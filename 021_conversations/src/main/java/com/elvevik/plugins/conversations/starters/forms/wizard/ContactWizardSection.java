/*
 * Common base type for the contact wizard's sections, passing bundle and weight straight to the
 * default section.
 */
package com.elvevik.plugins.conversations.starters.forms.wizard;

import com.elvevik.api.ui.wizards.DefaultWizardSection;

public class ContactWizardSection extends DefaultWizardSection {

    public ContactWizardSection(String bundle, Integer weight) {
        super(bundle, weight);
    }

}
