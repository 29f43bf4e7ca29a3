/*
 * Setup-wizard section that collects the default country for phone number validation. It shows a
 * form for a PhoneVerificationOptions object held in the wizard state, rejects a blank country,
 * and renders a review summary. On finish it copies the country into the singleton configuration
 * and saves it.
 */
package com.elvevik.plugins.verification.phone;

import com.elvevik.api.countries.InternationalService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.setup.SetupSection;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.Wizard;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.utils.ObjectUtils;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class PhoneVerificationWizardPage extends SetupSection {

	@Autowired
	private SingletonObjectDatabase<PhoneVerificationConfiguration> smsConfig;
	
	@Autowired
	private InternationalService internationalService;

	/**
	 * The template path comes from the class name, giving
	 * com/elvevik/plugins/verification/phone/PhoneVerificationWizardPage.html.
	 */
	public PhoneVerificationWizardPage() {
		super(PhoneVerificationConfiguration.RESOURCE_KEY, "setup",
				PhoneVerificationWizardPage.class.getName().replace('.', '/') + ".html", 8888);
	}

	@Override
	protected void processSection(Document document, Element content, Page page) throws IOException {
		
		super.processSection(document, content, page);
		
		PhoneVerificationOptions options = null;
		try {
			// Any failure while reading the options from the state is treated like absent options,
			// so a fresh object is created below.
			options = Wizard.getCurrentState().getObject(PhoneVerificationOptions.class);
		} catch(Throwable e) {
			
		}
		
		if(Objects.isNull(options)) {
			options = new PhoneVerificationOptions();
		}
		
		// A blank country falls back to the country of the request locale, which may itself be
		// blank when the locale has no country.
		options.setDefaultCountry(StringUtils.defaultIfBlank(
				options.getDefaultCountry(), Request.get().getLocale().getCountry()));

		// The options are stored back in the wizard state before the object section for their
		// resource key is rendered.
		Wizard.getCurrentState().setCurrentObject(options);
		renderObjectSection(document, PhoneVerificationOptions.RESOURCE_KEY);

	}
	

	public void processReview(Document document, WizardState state) {
		
		Element content = document.selectFirst("#wizardContent");

		// The review appends under #wizardContent, shows the country's display name from
		// InternationalService, and takes its header, description and label text from i18n
		// attributes.
		PhoneVerificationOptions options = ObjectUtils.assertObject(state.getObject(PhoneVerificationOptions.class), 
				PhoneVerificationOptions.class);
		
		content.appendChild(new Element("div")
				.addClass("col-12 w-100 my-3")
				.appendChild(new Element("h4")
						.attr("jad:i18n", "review.phone.header").attr("jad:bundle", PhoneVerificationConfiguration.RESOURCE_KEY))
				.appendChild(new Element("p")
						.attr("jad:bundle", PhoneVerificationConfiguration.RESOURCE_KEY)
						.attr("jad:i18n", "review.phone.desc"))
				.appendChild(new Element("div").addClass("row")
						.appendChild(new Element("div").addClass("col-3")
						.appendChild(new Element("span")
								.attr("jad:bundle", PhoneVerificationConfiguration.RESOURCE_KEY)
								.attr("jad:i18n", "defaultCountry.name")))
						.appendChild(new Element("div").addClass("col-9")
								.appendChild(new Element("span")
										.appendChild(new Element("strong")
												.text(internationalService.getCountryName(options.getDefaultCountry())))))));
	}
	
	@Override
	protected void onValidate(UUIDEntity object, WizardState state) {
        PhoneVerificationOptions options = (PhoneVerificationOptions)object;
		// Rejects a blank country with IllegalStateException; the cast requires the validated
		// object to be a PhoneVerificationOptions.
		if(StringUtils.isBlank(options.getDefaultCountry())) {
			throw new IllegalStateException("You must provide the default country for phone number validation!");
		}
	}

	@Override
	public void finish(WizardState state) {
		
		PhoneVerificationOptions options = ObjectUtils.assertObject(state.getObject(PhoneVerificationOptions.class), 
				PhoneVerificationOptions.class);
		
		// Only the default country is changed; the prompt flag and minimum count already in the
		// configuration are kept when it is saved.
		PhoneVerificationConfiguration config = smsConfig.getObject(PhoneVerificationConfiguration.class);
		config.setDefaultCountry(options.getDefaultCountry());
		smsConfig.saveObject(config);
		

	}

}
