/*
 * Stand-in for the platform that loads these plug-ins: a wizard step whose view is a classpath
 * resource (by default <package path>/<SimpleClassName>.html) and whose key is, by default, its
 * class name with a small first letter. An element #objectRenderer with jad:resourceKey in the view
 * gets the form of that object.
 */
package com.elvevik.api.ui.wizards;

import com.elvevik.api.app.App;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.pages.ext.ObjectRenderer;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.util.ReflectionUtils;

public class DefaultWizardSection implements WizardSection {

	private final String bundle;
	private final String resourceKey;
	private final String htmlResource;
	private final int weight;
	private String objectName;

	public DefaultWizardSection(String bundle, int weight) {
		this(bundle, null, (String) null, weight);
	}

	public DefaultWizardSection(String bundle, String resourceKey, int weight) {
		this(bundle, resourceKey, (String) null, weight);
	}

	/**
	 * A step holding an object of the class given.
	 */
	public DefaultWizardSection(String bundle, String resourceKey, Class<? extends UUIDEntity> objectClass, int weight) {
		this(bundle, resourceKey, (String) null, weight);
		var def = objectClass.getAnnotation(com.elvevik.api.template.ObjectDefinition.class);
		this.objectName = def == null ? null : def.resourceKey();
	}

	public DefaultWizardSection(String bundle, String resourceKey, String htmlResource, int weight) {
		this.bundle = bundle;
		this.resourceKey = resourceKey == null ? StringUtils.uncapitalize(getClass().getSimpleName()) : resourceKey;
		this.htmlResource = htmlResource == null ? "/" + getClass().getName().replace('.', '/') + ".html" : htmlResource;
		this.weight = weight;
	}

	@Override
	public String getResourceKey() {
		return resourceKey;
	}

	@Override
	public String getBundle() {
		return bundle;
	}

	/**
	 * The i18n keys of the step's name and summary in its bundle.
	 */
	public String getStepNamei18n() {
		return getResourceKey() + ".stepName";
	}

	public String getStepSummaryi18n() {
		return getResourceKey() + ".summary";
	}

	/**
	 * The resource key of the object the step holds.
	 */
	public String getObjectName() {
		return objectName == null ? getResourceKey() : objectName;
	}

	@Override
	public Integer getWeight() {
		return weight;
	}

	@Override
	public String getHtmlResource() {
		return htmlResource;
	}

	@Override
	public void render(Document document, WizardState state, Page page) throws IOException {
		beforeProcess(document, state);
		processSection(document, document.getElementById(getResourceKey()), page);
		var renderer = document.getElementById("objectRenderer");
		if (renderer != null && renderer.hasAttr("jad:resourceKey") && renderer.select("input,select,textarea").isEmpty()) {
			renderObjectSection(document, renderer.attr("jad:resourceKey"));
		}
		afterProcess(document, state);
	}

	protected void processSection(Document document, Element element, Page page) throws IOException {
	}

	/**
	 * Runs each time the step is shown, before its view is filled.
	 */
	public void beforeProcess(Document document, WizardState state) {
	}

	public void afterProcess(Document document, WizardState state) {
	}

	/**
	 * Writes the form of the object of that resource key into #objectRenderer (made inside
	 * #wizardContent where the view has none), filled from the object this step holds.
	 */
	protected void renderObjectSection(Document document, String resourceKey, String... ignoredFields) {
		var renderer = document.getElementById("objectRenderer");
		if (renderer == null) {
			renderer = document.getElementById("wizardContent").appendElement("div").attr("id", "objectRenderer");
		}
		renderer.attr("jad:resourceKey", resourceKey);
		WizardForms.render(renderer, resourceKey, WizardState.current().getObject(this), getBundle());
		for (var field : ignoredFields) {
			var input = renderer.selectFirst("[name=" + field + "]");
			if (input != null) {
				input.parent().remove();
			}
		}
		App.bean(ObjectRenderer.class).offerParameters(renderer);
	}

	/**
	 * Writes a review row into #wizardContent for each shown field of the object this step holds.
	 */
	protected void renderObjectReview(Document document, WizardState state) {
		renderObjectReview(document, state, false);
	}

	/**
	 * As above; each row has the class summary-row-<field>, and with valueIds each value the id
	 * summary-value-<field>.
	 */
	protected void renderObjectReview(Document document, WizardState state, boolean valueIds) {
		var object = state.getObject(this);
		if (object == null) {
			return;
		}
		var content = document.getElementById("wizardContent");
		for (var f : App.bean(TemplateService.class).getTemplate(object.getClass()).fields()) {
			if (!f.options().hidden() && f.options().type() != FieldType.OBJECT_EMBEDDED) {
				ReflectionUtils.makeAccessible(f.field());
				var row = createReviewRow(f.getName() + ".name", Objects.toString(ReflectionUtils.getField(f.field(), object), ""))
						.addClass("summary-row-" + f.getName());
				if (valueIds) {
					row.child(1).id("summary-value-" + f.getName());
				}
				content.appendChild(row);
			}
		}
	}

	protected void onValidate(UUIDEntity object, WizardState state) {
		WizardForms.validate(object);
	}

	@Override
	public void validateAndSave(UUIDEntity object, WizardState state) {
		onValidate(object, state);
		state.setStateObject(getName(), object);
	}

	@Override
	public void processReview(Document document, WizardState state) {
	}

	/**
	 * A row of the review: the i18n label of this step's bundle and the value.
	 */
	protected Element createReviewRow(String i18n, String value) {
		return Html.div("row").appendChild(Html.div("col-4").appendChild(Html.i18n(getBundle(), i18n)))
				.appendChild(Html.div("col-8").text(StringUtils.defaultString(value)));
	}

	@Override
	public void finish(WizardState state) {
	}
}
