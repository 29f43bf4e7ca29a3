/*
 * Stand-in for the platform that loads these plug-ins: the settings page of each @ConfigurationItem
 * singleton, at /app/ui/config/{resourceKey}. GET shows its form; POST saves the posted form (in the
 * system tenant where the item is a system one) and fires its updated event, after the page
 * extenders' checks.
 */
package com.elvevik.api.ui.pages.config;

import com.elvevik.api.app.App;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.events.ObjectUpdateEvent;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.wizards.WizardForms;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "config/{resourceKey}")
public class ConfigurationPage extends AuthenticatedPage {

	String resourceKey;

	@Autowired
	private TemplateService templateService;

	@Autowired
	private SingletonObjectDatabase<Object> singletons;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private EventService eventService;

	@Override
	public String getUri() {
		return "config";
	}

	/**
	 * The singleton type of the resource key (with or without @ConfigurationItem).
	 */
	private Class<?> itemClass() throws FileNotFoundException {
		var clazz = templateService.getDefinitionClass(resourceKey).orElse(null);
		if (clazz == null || !(clazz.isAnnotationPresent(ConfigurationItem.class)
				|| clazz.getAnnotation(ObjectDefinition.class).type() == ObjectType.SINGLETON)) {
			throw new FileNotFoundException("No configuration item " + resourceKey);
		}
		return clazz;
	}

	private <T> T inTenant(Class<?> clazz, Callable<T> task) throws Exception {
		var item = clazz.getAnnotation(ConfigurationItem.class);
		return item != null && item.system() ? tenantService.asSystem(task) : task.call();
	}

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
		var item = itemClass().getAnnotation(ConfigurationItem.class);
		if (item != null && StringUtils.isNotBlank(item.feature())) {
			App.beans(FeatureEnablementService.class).forEach(f -> f.assertFeature(item.feature()));
		}
		permissionService.assertRead(resourceKey);
	}

	@Override
	protected void processPost(Document document, String uri, HttpServletRequest request, HttpServletResponse response)
			throws FileNotFoundException {
		var clazz = itemClass();
		permissionService.assertWrite(resourceKey);
		try {
			inTenant(clazz, () -> {
				var stored = singletons.getObject(cast(clazz));
				var object = WizardForms.bind(resourceKey, stored, request);
				templateService.validate(object);
				eventService.publishEvent(new ObjectEvent<>(stored, ObjectEvent.Type.UPDATING));
				singletons.saveObject(object);
				eventService.publishEvent(new ObjectUpdateEvent<>(object, stored));
				return null;
			});
			Feedback.success("userInterface", "config.saved");
		} catch (ObjectException e) {
			Feedback.error("userInterface", "config.error", e.getMessage());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new UriRedirect("/app/ui/config/" + resourceKey);
	}

	@SuppressWarnings("unchecked")
	private static Class<Object> cast(Class<?> clazz) {
		return (Class<Object>) clazz;
	}

	private String bundle(Class<?> clazz) {
		var bundle = clazz.getAnnotation(ObjectDefinition.class).bundle();
		return bundle.isEmpty() ? resourceKey : bundle;
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException {
		var clazz = itemClass();
		document.getElementById("configTitle").attr("jad:bundle", bundle(clazz)).attr("jad:i18n", resourceKey + ".name");
		var form = document.getElementById("configForm").attr("action", "/app/ui/config/" + resourceKey);
		try {
			inTenant(clazz, () -> {
				WizardForms.render(form.getElementById("objectRenderer"), resourceKey, singletons.getObject(cast(clazz)), bundle(clazz));
				return null;
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
