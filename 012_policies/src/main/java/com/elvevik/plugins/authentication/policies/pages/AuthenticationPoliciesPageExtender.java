/*
 * Appends a configuration section to the authenticationPolicy search page: a heading row, then a
 * row of tiles. There is one tile for each AuthenticationStep bean and one for each class
 * annotated with AuthenticationConfig. Content is added only when the Authentication Policies
 * feature is enabled and the administrator check has passed. Each tile shows an icon, a link to
 * that module's configuration page, and name and description texts looked up by resource key. The
 * list of annotated classes is resolved once and kept in a field for later requests.
 */
package com.elvevik.plugins.authentication.policies.pages;

import com.elvevik.api.app.App;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.auth.AuthenticationConfig;
import com.elvevik.api.auth.AuthenticationStep;
import com.elvevik.api.db.ClassLoaderService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.templates.TemplateUtils;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class AuthenticationPoliciesPageExtender implements HtmlPageExtender {
	
	@Autowired
	private App applicationService;
	
	@Autowired
	private PermissionService permissionService;
	
	@AutowiredExtension
	private FeatureEnablementService featureService;
	
	@Autowired
	private ClassLoaderService classService;
	
	/**
	 * Starts as null, meaning not yet resolved. It is filled on the first generateContent call and
	 * reused on every later call.
	 */
	Collection<Class<?>> additionalModules = null;
	
	@Override
	public boolean isExtending(Page page, String uri) {
		// Matches by suffix, so the page is extended whatever prefix comes before this path.
		return uri.endsWith("search/authenticationPolicy");
	}

	@Override
	public void generateContent(Document document, Page html) throws IOException {
		
		if(!featureService.isEnabled("Authentication Policies")) {
			// A disabled feature is reported as a missing page rather than a permission error.
			throw new FileNotFoundException();
		}
		
		// Runs after the feature check and before any element is added to the document.
		permissionService.assertAdministrator();
		
		
		Element el;
		// Relies on the page having an element with class container; jsoup's selectFirst returns
		// null when there is no match.
		document.selectFirst(".container").appendChild(el = Html.div("row"));
		el.appendChild(Html.h2("authenticationPolicy", "configuration.text"));
		
		// From here on, el points to the second row, which collects every tile.
		document.selectFirst(".container").appendChild(el = Html.div("row", "text-center"));
		
		// Each step supplies its own configuration link. Its text keys are the resource key plus
		// ".name" and ".desc", so a key of "otp" gives "otp.name" and "otp.desc".
		for(AuthenticationStep extension : applicationService.getBeans(AuthenticationStep.class)) {
			el.appendChild(Html.div("col-md-3", "mt-5").
					appendChild(Html.div().appendChild(
								Html.i(extension.getIconGroup(), "fa-2x", extension.getIcon())
						)).
					appendChild(new Element("a").
							attr("href", extension.getConfigurationPage()).
							appendChild(
									Html.i18n(extension.getBundle(), extension.getResourceKey() + ".name")
									)).
					appendChild(new Element("p").addClass("text-muted").
							appendChild(
									Html.i18n(extension.getBundle(), extension.getResourceKey() + ".desc")
									)));
		}
		
		if(Objects.isNull(additionalModules)) {
			additionalModules = classService.resolveAnnotatedClasses(AuthenticationConfig.class); 
		}
		
		for(Class<?> configClz : additionalModules) {
			AuthenticationConfig config = configClz.getAnnotation(AuthenticationConfig.class);
			String bundle = config.bundle();
			// When the annotation's bundle is blank, the bundle is looked up from the class
			// instead, falling back to "default".
			if(StringUtils.isBlank(bundle)) {
				bundle = TemplateUtils.lookupBundleWithDefault(configClz, "default");
			}
			// Annotated modules all link through one shared route, using their resource key as the
			// last path segment. For example, "sms" gives /app/ui/authentication-module/sms.
			el.appendChild(Html.div("col-md-3", "mt-5").
					appendChild(Html.div().appendChild(
								Html.i(config.iconGroup(),"fa-2x", config.icon())
						)).
					appendChild(new Element("a").
							attr("href", String.format("/app/ui/authentication-module/%s", config.resourceKey())).
							appendChild(
									Html.i18n(bundle, config.resourceKey() + ".name")
									)).
					appendChild(new Element("p").addClass("text-muted").
							appendChild(
									Html.i18n(bundle, config.resourceKey() + ".desc")
									)));
		}
	}
}
