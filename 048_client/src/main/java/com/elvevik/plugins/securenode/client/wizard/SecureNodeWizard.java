/*
 * Wizard registered under the secureNode key and the secureNodes bundle; it runs a server step
 * followed by a node step.
 */
package com.elvevik.plugins.securenode.client.wizard;

import com.elvevik.api.app.ApplicationService;
import com.elvevik.api.ui.wizards.AbstractWizard;
import com.elvevik.api.ui.wizards.NoOpWizardSection;
import com.elvevik.api.ui.wizards.WizardSection;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class SecureNodeWizard extends AbstractWizard {

    public static final String RESOURCE_KEY = "secureNode";

    @Autowired
    private ApplicationService applicationService;

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }

    @Override
    public String getBundle() {
        return "secureNodes";
    }

    @Override
    protected Class<? extends WizardSection> getSectionClass() {
        return NoOpWizardSection.class;
    }

    @Override
    protected Collection<? extends WizardSection> getDefaultSections() {
        // Sections are passed through applicationService.autowire because NodeSection relies on
        // @Autowired fields that a plain new does not fill. The list puts ServerSection ahead of
        // NodeSection, whose finish reads a Server object from the wizard state.
        return Arrays.asList(
                applicationService.autowire(new ServerSection()),
                applicationService.autowire(new NodeSection()));

    }
}
