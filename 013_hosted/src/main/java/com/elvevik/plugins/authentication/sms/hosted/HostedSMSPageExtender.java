/*
 * Adds a hosted-SMS credit panel to the SMS authentication configuration page. When the page
 * matches, processStart adds chart, theme and plugin assets and appends the extender's template
 * into the content element. It then fills that template with the account's sent and quota counts
 * from HostedSMSProvider. Before building the purchase link it calls setupJob, which saves the
 * current credits in the session and registers a waiting job; that job's id becomes the link's
 * return address, so the buyer comes back to the processing page for that job.
 */
package com.elvevik.plugins.authentication.sms.hosted;

import com.elvevik.api.app.PropertyService;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.TemplatedPageExtender;
import com.elvevik.api.ui.pages.ProcessingService;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;
import com.elvevik.plugins.authentication.sms.SMSAuthenticationConfiguration;
import com.elvevik.utils.FileUtils;
import com.elvevik.utils.Utils;

import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;
import java.util.UUID;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class HostedSMSPageExtender implements TemplatedPageExtender {

	/**
	 * Session attribute name under which setupJob stores the credits snapshot taken before a
	 * purchase starts.
	 */
	static final String PREVIOUS_CREDITS = "previousCredits";
	
	@Autowired
	private PropertyService propertyService;
	
	@Autowired
	private SessionUtils sessionUtils;
	
	@Autowired
	private ProcessingService processingService; 
	
	@Autowired
	private HostedSMSProvider smsProvider;
	
	@Autowired
	private SystemSingletonObjectDatabase<SMSAuthenticationConfiguration> hostedConfig;
	
	@Autowired
	private BootstrapThemeService themeResolver;
	
	@Override
	public boolean isExtending(Page page, String uri) {
		// Exact string match only, so a trailing slash or any other variation of the path leaves
		// the page unextended.
		if(uri.equals("/app/ui/authentication-module/smsAuthenticationConfiguration")) { 
			return true;
		}
		return false;
	}

	@Override
	public void processStart(Document document, String uri, Page page) {
		
		PageHelper.appendBodyScript(document, "/app/content/hostedsms/hostedsms.js");
		PageHelper.appendStylesheet(document, "/app/content/hostedsms/hostedsms.css");
		
		// Reads the account id, or saves a new random UUID on first use; it is later sent to the
		// purchase page as the account parameter.
		String accountUUID = propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
		
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/index.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/xy.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/radar.js");
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Animated.js");
		
		// The dark chart theme script is added only when the active Bootstrap theme is dark.
		if(themeResolver.getTheme().isDark()) {
			PageHelper.appendHeadScript(document, "/app/content/amcharts5/themes/Dark.js");
		}
		
		sessionUtils.addContentSecurityPolicy(Request.response(), "script-src", "unsafe-inline");
		
		// Adds companion assets named after this class only if they sit beside it on the
		// classpath; for this class the script path becomes
		// /app/script/com/elvevik/plugins/authentication/sms/hosted/HostedSMSPageExtender.js.
		URL url = getClass().getResource(String.format("%s.js", getClass().getSimpleName()));
		if(Objects.nonNull(url)) {
			PageHelper.appendHeadScript(document, "/app/script/" + getClass().getPackageName().replace('.', '/') + "/" + getClass().getSimpleName() + ".js");
		}
		
		url = getClass().getResource(String.format("%s.css", getClass().getSimpleName()));
		if(Objects.nonNull(url)) {
			PageHelper.appendStylesheet(document, "/app/style/" + getClass().getPackageName().replace('.', '/') + "/" + getClass().getSimpleName() + ".css");
		}
		
		// The template nodes must be appended before the lookups by id below, which find the
		// smsQuota, creditsRemaining, creditsTotal and smsPurchaseLink elements inside them.
		var content = document.getElementById("content");
		template().stream().forEach(content::appendChild);

		SMSAuthenticationConfiguration config = hostedConfig.getObject(SMSAuthenticationConfiguration.class);
		
		// Page rendering fails here when the provider yields no account, which it does for a blank
		// key or any lookup failure.
		SMSCredits credits = smsProvider.getSMSAccount().orElseThrow(() -> { 
			throw new IllegalStateException("No SMS account found.");	
		});
		
		// This must run before the purchase link is built, because the returned job id forms the
		// returnTo path.
		String uuid = setupJob(processingService, smsProvider);
		
		// With quota 100 and sent 30, smsQuota gets the arguments "30" and "100", creditsRemaining
		// gets 70 and creditsTotal gets 100.
		document.getElementById("smsQuota")
				.attr("jad:arg0", String.valueOf(credits.getSent()))
				.attr("jad:arg1", String.valueOf(credits.getQuota()));
		
		document.getElementById("creditsRemaining")
				.attr("value", String.valueOf(credits.getQuota() - credits.getSent()));
		
		document.getElementById("creditsTotal")
				.attr("value", String.valueOf(credits.getQuota()));
		
		try {
			
			// A trailing slash is ensured on the configured URL before smsPurchase is added, and
			// returnTo is URL-encoded so its colon and slashes stay inside one query value.
			document.getElementById("smsPurchaseLink")
					.attr("href", 
					FileUtils.checkEndsWithSlash(config.getUrl())+ "smsPurchase?account=" + accountUUID + "&returnTo=" + URLEncoder.encode(Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/processing/" + uuid, "UTF-8"));
			
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this only turns the checked exception into an
			// unchecked one.
			throw new UncheckedIOException(e);
		}
		
	}

	/**
	 * Stores the current credits in the session under PREVIOUS_CREDITS, then registers a
	 * processing job and returns its id. If no account is found it throws IllegalStateException
	 * before registering anything.
	 */
	static String setupJob(ProcessingService processingService, HostedSMSProvider smsProvider) {
		
		Request.get().getSession().setAttribute(PREVIOUS_CREDITS, 
				smsProvider.getSMSAccount().orElseThrow(() -> { throw new IllegalStateException("No SMS account found.");}));
		
		String uuid = processingService.setupJob(
				"smsAuthenticationConfiguration", 
				"creditPurchase.title", 
				"creditPurchase.message",
				"creditPurchase.success",
				"creditPurchase.error",
				Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/ui/dashboard",
				() -> {
					// Job to wait for credits
					
					try {
						// Waits three seconds before querying the account again; an interrupt
						// restores the flag and ends the job without the query.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
					
					smsProvider.getSMSAccount();
					
				}
		);
		return uuid;
		
	}
}
