package com.elvevik.plugins.authentication.policies.reset;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.setup.SetupSection;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.Wizard;
import com.elvevik.api.ui.wizards.WizardState;

import java.io.IOException;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A setup wizard step where the authenticators of a new policy are chosen (a SelectModules in the
 * wizard state); subclasses check the choice and make the policy when the wizard finishes.
 */
public abstract class AuthenticationModulesSection extends SetupSection {

	@Autowired
	private AuthenticationService authenticationService;

	public AuthenticationModulesSection() {
		super("authenticationPolicy", "selectModules", "/" + AuthenticationModulesSection.class.getName().replace('.', '/') + ".html", 0);
	}

	/**
	 * Shows the name of the policy and, for the required and the optional authenticators, a list
	 * of every authenticator, those chosen selected.
	 */
	protected void processSection(Document document, Element body, Page page) throws IOException {
		var modules = Wizard.getCurrentState().getObject(SelectModules.class);
		body.appendElement("input").attr("name", "name").attr("value", modules.getName());
		for (var field : new String[] { "requiredModules", "optionalModules" }) {
			var chosen = field.equals("requiredModules") ? modules.getRequiredModules() : modules.getOptionalModules();
			var select = body.appendElement("select").attr("name", field).attr("multiple", "multiple");
			for (var m : authenticationService.getAuthenticationModules()) {
				var option = select.appendElement("option").attr("value", m.getUuid()).text(m.getName());
				if (chosen.stream().anyMatch(c -> c.getUuid().equals(m.getUuid()))) {
					option.attr("selected", "selected");
				}
			}
		}
		body.appendElement("input").attr("name", "requireOptional").attr("type", "number")
				.attr("value", String.valueOf(modules.getRequireOptional()));
	}

	/**
	 * Checks the chosen authenticators; refuses them by throwing.
	 */
	protected void onValidate(UUIDEntity bean, WizardState state) {
	}

	public void finish(WizardState state) {
	}

	public boolean isHidden() {
		return false;
	}

	public Integer getWeight() {
		return 0;
	}
}
