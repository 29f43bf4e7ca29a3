/*
 * ObjectSection subclass that passes bundle, name and weight straight to the parent constructor.
 */
package com.elvevik.plugins.authentication.policies.reset;

import com.elvevik.api.setup.ObjectSection;

public class PasswordWizardSection extends ObjectSection {

    public PasswordWizardSection(String bundle, String name, Integer weight) {
        super(bundle, name, weight);
        
    }
}
