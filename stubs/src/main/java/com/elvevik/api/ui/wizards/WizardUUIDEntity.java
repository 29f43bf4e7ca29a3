/*
 * Stand-in for the platform that loads these plug-ins: an object that a wizard step collects; it
 * lives in the wizard's state, not in a database.
 */
package com.elvevik.api.ui.wizards;

import com.elvevik.api.repository.AbstractUUIDEntity;

public abstract class WizardUUIDEntity extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;
}
