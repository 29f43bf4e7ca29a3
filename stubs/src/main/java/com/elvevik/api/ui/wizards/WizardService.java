/*
 * Stand-in for the platform that loads these plug-ins: the wizard beans by resource key.
 */
package com.elvevik.api.ui.wizards;

import com.elvevik.api.app.App;

import java.io.FileNotFoundException;

import org.springframework.stereotype.Service;

@Service
public class WizardService {

	public AbstractWizard getWizard(String resourceKey) throws FileNotFoundException {
		return App.beans(AbstractWizard.class).stream().filter(w -> w.getResourceKey().equals(resourceKey)).findFirst()
				.orElseThrow(() -> new FileNotFoundException("No wizard " + resourceKey));
	}
}
