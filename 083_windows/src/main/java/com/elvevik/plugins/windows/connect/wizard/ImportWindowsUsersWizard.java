/*
 * Registers the importWindowsUsers wizard as a plugin extension, taking its text from the
 * windowsUserConfiguration bundle. Its sections are of type ImportWindowsUsersSection, and by
 * default it holds a single FilterUsersSection.
 */
package com.elvevik.plugins.windows.connect.wizard;

import com.elvevik.api.app.App;
import com.elvevik.api.ui.wizards.AbstractWizard;
import com.elvevik.api.ui.wizards.WizardSection;

import java.util.Arrays;
import java.util.Collection;

import org.pf4j.Extension;

@Extension
public class ImportWindowsUsersWizard extends AbstractWizard {

    public static final String IMPORT_WINDOWS_USERS_WIZARD = "importWindowsUsers";
    
    public String getResourceKey() {
        return IMPORT_WINDOWS_USERS_WIZARD;
    }

    protected Class<? extends WizardSection> getSectionClass() {
        return ImportWindowsUsersSection.class;
    }

    protected Collection<? extends WizardSection> getDefaultSections() {
        // App.wire is applied to the new section so its @Autowired connection service gets filled;
        // Arrays.asList gives a fixed-size list.
        return Arrays.asList(
                App.wire(new FilterUsersSection())
        );
    }
    
    public String getBundle() {
        return "windowsUserConfiguration";
    }

}
