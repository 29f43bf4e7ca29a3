/*
 * Renders an account dashboard card with hosted SMS credit usage and a button to buy more credits.
 * The card is offered only when the hosted configuration is enabled and the current user passes
 * the administrator check. renderWidget adds chart scripts, reads the SMS account from the
 * provider and writes its numbers into hidden inputs beside a chart container. It then registers a
 * processing job whose id builds the return address of a form that posts to the configured
 * purchase service.
 */
package com.elvevik.plugins.sms.hosted;

import com.elvevik.api.app.PropertyService;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.BasicDashboardTypes;
import com.elvevik.api.ui.DashboardType;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.pages.ProcessingService;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.utils.FileUtils;
import com.elvevik.utils.Utils;

import java.net.URL;
import java.util.Objects;
import java.util.UUID;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class HostedSMSDashboardWidget implements DashboardWidget {
	private static final String PREVIOUS_CREDITS = "previousCredits";

	static Logger log = LoggerFactory.getLogger(HostedSMSDashboardWidget.class);

	@Autowired
	private SystemSingletonObjectDatabase<HostedSMSConfiguration> hostedConfig;

	@Autowired
	private PropertyService propertyService;
	
	@Autowired
	private PermissionService permissionService;

	@Autowired
	private ProcessingService processingService;	
	
	@Autowired
	private SessionUtils sessionUtils;
	
	@Autowired
	private HostedSMSProvider smsProvider; 
	
	@Override
	public String getIcon() {
		return "fa-sms";
	}
	
	@Override
	public String getBundle() {
		return "hostedSmsConfiguration";
	}
	
	@Override
	public String getName() {
		return "smsQuota";
	}

	@Override
	public DashboardType getType() {
		return BasicDashboardTypes.ACCOUNT;
	}

	@Override
	public void renderWidget(Document document, Element element) {

		// Reads the messaging account id, with a freshly generated random UUID as the default; it
		// is posted as the account field of the purchase form.
		String accountUUID = propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
		
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/index.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/xy.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/radar.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Animated.js");
		
		// Inline scripts
		sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "unsafe-inline");
		
		// A script named after the class is linked only if such a resource sits beside the class,
		// e.g. /app/script/com/elvevik/plugins/sms/hosted/HostedSMSDashboardWidget.js.
		URL url = getClass().getResource(String.format("%s.js", getClass().getSimpleName()));
		if(Objects.nonNull(url)) {
			PageHelper.appendHeadScript(document, "/app/script/" + getClass().getPackageName().replace('.', '/') + "/" + getClass().getSimpleName() + ".js");
		}
		
		// The stylesheet follows the same rule under /app/style/.
		url = getClass().getResource(String.format("%s.css", getClass().getSimpleName()));
		if(Objects.nonNull(url)) {
			PageHelper.appendStylesheet(document, "/app/style/" + getClass().getPackageName().replace('.', '/') + "/" + getClass().getSimpleName() + ".css");
		}
		
		var config = hostedConfig.getObject(HostedSMSConfiguration.class);
		
		/* Load the SMS account.
		 */
		var credits = smsProvider.getSMSAccount().orElse(null);
		// With no account, rendering stops here, before any card markup is appended.
		if(Objects.isNull(credits)) {
			throw new IllegalStateException();
		}
		
		// Remaining credits are quota minus sent, so a quota of 1000 with 250 sent writes 750 into
		// creditsRemaining and 1000 into creditsTotal.
		element.appendChild(Html.div()
				.attr("id", "smschart").addClass("w-100 sms-chart-height"))
				.appendChild(Html.input("hidden", "creditsRemaining", String.valueOf(credits.getQuota() - credits.getSent())).attr("id", "creditsRemaining"))
				.appendChild(Html.input("hidden", "creditsTotal", String.valueOf(credits.getQuota())).attr("id", "creditsTotal")
			);
		
		// The caption text comes from the bundle key smsQuota.desc, with sent as arg0 and quota as
		// arg1.
		element.appendChild(new Element("h6").addClass("card-title mt-3")
				.appendChild(new Element("span")	
				.attr("jad:bundle", getBundle()).attr("jad:i18n", "smsQuota.desc").attr("jad:arg0", String.valueOf(credits.getSent()))
				.attr("jad:arg1", String.valueOf(credits.getQuota()))));
		
		// Stores the Optional from a second provider call, not the unwrapped credits, in the
		// session under previousCredits.
		Request.get().getSession().setAttribute(PREVIOUS_CREDITS, smsProvider.getSMSAccount());
		
		// The returned uuid names the processing page that the purchase service sends the user
		// back to; the bundle keys supply that page's title, message, success and error texts, and
		// the dashboard URL is its destination.
		String uuid = processingService.setupJob("hostedSmsConfiguration", "creditPurchase.title", "creditPurchase.message", "creditPurchase.success", "creditPurchase.error", Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/dashboard", () -> {
			
			// The job waits three seconds and then asks the provider for the account again,
			// discarding the result; an interrupt restores the thread's interrupt flag and skips
			// the reload.
			try {
				// Pause before reloading the account
				Thread.sleep(3000l);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			
			smsProvider.getSMSAccount();
			
		});
		
		if(log.isDebugEnabled()) {
			log.debug("SMS success UUID is {}", uuid);
		}
		
		// The action is the configured URL with a trailing slash ensured, plus smsPurchase, so a
		// URL ending in /sms becomes /sms/smsPurchase.
		element.appendChild(new Element("form")
				.attr("action", FileUtils.checkEndsWithSlash(config.getUrl()) + "smsPurchase").attr("method", "POST")
				.appendChild(Html.input("hidden", "account", accountUUID))
				.appendChild(Html.input("hidden", "returnTo", Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/processing/" + uuid))
				.appendChild(Html.button("btn btn-sm btn-success").attr("type", "submit").appendChild(Html.i18n(getBundle(), "purchase.credits"))));

	
	}

	@Override
	public Integer weight() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean wantsDisplay() {
		// assertAdministrator reports failure by throwing AccessDeniedException, which is turned
		// into false here.
		if(hostedConfig.getObject(HostedSMSConfiguration.class).getEnabled()) {
			try {
				permissionService.assertAdministrator();
				return true;
			} catch(AccessDeniedException e) {
				return false;
			}
		}
		return false;
	}

}
