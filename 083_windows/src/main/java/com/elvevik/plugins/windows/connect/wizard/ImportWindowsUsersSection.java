/*
 * Wizard section type for the Windows user import, with four constructors that pass their
 * arguments straight to DefaultWizardSection. ImportWindowsUsersWizard names this class as its
 * section class, and FilterUsersSection extends it.
 */
package com.elvevik.plugins.windows.connect.wizard;

import com.elvevik.api.ui.wizards.DefaultWizardSection;

public class ImportWindowsUsersSection extends DefaultWizardSection {

    public ImportWindowsUsersSection(String bundle, Integer weight) {
        super(bundle, weight);
    }

    public ImportWindowsUsersSection(String bundle, String name, Integer weight) {
        super(bundle, name, weight);
    }

    public ImportWindowsUsersSection(String bundle, String name, String role, Integer weight) {
        super(bundle, name, role, weight);
    }

    /**
     * The raw Class cast lets a Class<?> reach the parent constructor; the annotation hides the
     * resulting raw and unchecked warnings.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ImportWindowsUsersSection(String bundle, String name, Class<?> objectClass, int weight) {
        super(bundle, name, (Class) objectClass, weight);
    }
}
