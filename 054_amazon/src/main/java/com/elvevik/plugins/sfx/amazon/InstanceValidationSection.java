/*
 * Setup wizard section, present only in the EC2 edition, that rejects the vendor step unless the
 * host's instance ID was found and the entered ID matches it.
 */
package com.elvevik.plugins.sfx.amazon;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.setup.SetupSection;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.utils.ObjectUtils;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

@Extension
@ConditionalOnProperty(name = "elvevik.product", havingValue = "SFX-EC2")
public class InstanceValidationSection extends SetupSection {

	public InstanceValidationSection() {
		super("vendor", Integer.MIN_VALUE);
	}
	
	@Autowired
	private AmazonService amazonService; 
	
	@Override
	public boolean isSystem() {
		return true;
	}
	
	@Override
	protected void processSection(Document document, Element sectionContent, Page page) throws IOException {
	}

	@Override
	protected void onValidate(UUIDEntity object, WizardState state) {
		super.onValidate(object, state);
		
		// Boolean.getBoolean is true only when the system property is the string true, ignoring
		// case; in that case this presence check is skipped.
		if(!Boolean.getBoolean("elvevik.development") && !amazonService.hasInstanceId()) {
			throw new IllegalStateException("This software does not appear to be running on an Amazon EC2 instance.");
		}
		
		InstanceId obj = ObjectUtils.assertObject(object, InstanceId.class);
		// The match ignores case, so an entered I-ABC passes when the stored ID is i-abc; any
		// other value throws.
		if(!obj.getInstanceId().equalsIgnoreCase(amazonService.getInstanceId())) {
			throw new IllegalStateException("The value provided does not match the this instances id");
		}
	}
}
