/*
 * Builds the run form for one automation. onCreate loads the automation by uuid and builds a
 * temporary object template whose fields come from the automation's parameters. It registers the
 * display strings and registers the template with the template service. doGenerateTemplateContent
 * then has ObjectRenderer draw that template into #form and points the forms at
 * /upload/automation/<resource key>. onCreate must run first, because it sets both automation and
 * template.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.app.I18N;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldTemplate;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.FieldValidator;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.ObjectTemplateType;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.pages.TemplatePage;
import com.elvevik.api.ui.pages.ext.ObjectRenderer;
import com.elvevik.plugins.automation.params.StringParameter;
import com.elvevik.plugins.automation.params.UploadParameter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path= {"run-automation/{uuid}"})
@PageDependencies(extensions = {	"jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = {"i18n"} )
public class RunNowPage extends TemplatePage {

	private static final String BUNDLE = "dynamic";

	// Identifies the automation to run. This class only reads it.
	String uuid;
	ObjectTemplate template;
	
	@Autowired
	private TenantAwareObjectDatabase<Automation> automationDatabase;
	
	@Autowired
	private ObjectRenderer objectRenderer;
	
	private Automation automation;
	
	@Override
	public String getUri() {
		return "run-automation";
	}

	@Override
	public ObjectTemplate getTemplate() {
		return template;
	}

	@Override
	public void onCreate() throws FileNotFoundException {
		
		automation = automationDatabase.get(uuid, Automation.class);
		
		// The automation's uuid becomes the resource key, so the upload path identifies which
		// automation the submitted values belong to.
		resourceKey = automation.getUuid();
		displayKey = resourceKey;
		
		// The name label is registered for the default locale only, under "<uuid>.name" in the
		// "dynamic" bundle.
		I18N.addI18n(Locale.getDefault(), BUNDLE, uuid + ".name", automation.getName());
		
		template = new ObjectTemplate();
		template.setAliases(Collections.emptyList());
		template.setBundle("dynamic");
		template.setChildTemplates(Collections.emptyList());
		// The template cannot be created, updated or deleted; it only describes the form.
		template.setCreatable(false);
		template.setCreated(new Date());
		template.setDefaultColumn("");
		template.setDeletable(false);
		template.setFields(generateFields(automation));
		template.setLastModified(new Date());
		template.setName(automation.getName());
		template.setNameField("uuid");
		template.setResourceKey(resourceKey);
		template.setScope(ObjectScope.GLOBAL);
		template.setTemplateType(ObjectTemplateType.SYSTEM);
		template.setType(ObjectType.OBJECT);
		template.setUpdatable(false);
		// A fresh random uuid is used on each onCreate, so each page creation registers a new
		// temporary template.
		template.setUuid(UUID.randomUUID().toString());
		
		templateService.registerTemporaryTemplate(template);
		
	}

	@Override
	protected void doGenerateTemplateContent(Document document) throws FileNotFoundException, IOException {
		objectRenderer.process(document, document.selectFirst("#form"), this);
		// select("form") matches every form in the document, so all of them get this action.
		document.select("form").attr("action", "/upload/automation/" + template.getResourceKey());
		document.selectFirst("#name").text(automation.getName());
	}

	// String parameters become TEXT fields and upload parameters become ATTACHMENT fields; other
	// parameter types are dropped. All upload fields are moved after all text fields, so
	// parameters [upload A, text B, text C] give fields B, C, A. Each field's form variable and
	// resource key is the parameter's variable.
	private Collection<FieldTemplate> generateFields(Automation automation) {
		
		List<FieldTemplate> res = new ArrayList<>();
		List<FieldTemplate> uploads = new ArrayList<>();
		
		for(AutomationParameter param : automation.getParameters()) {
			if(param instanceof StringParameter str) {
				FieldTemplate t = new FieldTemplate();
				t.setCollection(false);
				t.setCreated(new Date());
				t.setDefaultValue(str.getDefaultValue());
				t.setFieldType(FieldType.TEXT);
				t.setFormVariable(str.getVariable());
				t.setHidden(false);
				t.setLastModified(new Date());
				t.setMeta("");
				t.setParentField("");
				t.setParentKey("");
				t.setReadOnly(false);
				t.setResourceKey(str.getVariable());
				t.setSearchable(false);
				t.setSystem(false);
				t.setTextIndex(false);
				t.setUnique(false);
				t.setUuid(UUID.randomUUID().toString());
				t.setValidators(generateValidators(param));
				t.setViewPermissions(Collections.emptyList());
				t.setViews(Collections.emptyList());
				
				// Labels and help texts are stored as "<variable>.name" and "<variable>.desc" in
				// the "dynamic" bundle. Upload fields get no such entries here.
				I18N.addI18n(Locale.getDefault(), BUNDLE, 
						String.format("%s.name", t.getResourceKey()),
						param.getName());
				I18N.addI18n(Locale.getDefault(), BUNDLE, 
						String.format("%s.desc", t.getResourceKey()),
						str.getHelpText());

				res.add(t);
			} else if (param instanceof UploadParameter upload) {
				FieldTemplate t = new FieldTemplate();
				t.setCollection(false);
				t.setCreated(new Date());
				// Upload fields never get a default value.
				t.setDefaultValue("");
				t.setFieldType(FieldType.ATTACHMENT);
				t.setFormVariable(upload.getVariable());
				t.setHidden(false);
				t.setLastModified(new Date());
				t.setMeta("");
				t.setParentField("");
				t.setParentKey("");
				t.setReadOnly(false);
				t.setResourceKey(upload.getVariable());
				t.setSearchable(false);
				t.setSystem(false);
				t.setTextIndex(false);
				t.setUnique(false);
				t.setUuid(UUID.randomUUID().toString());
				t.setValidators(generateValidators(param));
				t.setViewPermissions(Collections.emptyList());
				t.setViews(Collections.emptyList());
				
				uploads.add(t);
			}
		}
		
		res.addAll(uploads);
		
		return res;
	}

	// A required parameter gets one REQUIRED validator with message key "parameter.required" from
	// the "automations" bundle. Any other parameter gets an empty list.
	private Collection<FieldValidator> generateValidators(AutomationParameter param) {
		if(param.isRequired()) {
			return Arrays.asList(new FieldValidator(ValidationType.REQUIRED, "parameter.required", "automations"));
		}
		
		return Collections.emptyList();
	}

	@Override
	public FieldView getScope() {
		// Selects the create view, so the fields render as a fresh entry form.
		return FieldView.CREATE;
	}

	
}
