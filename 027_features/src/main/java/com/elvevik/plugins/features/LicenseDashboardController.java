/*
 * Serves three GET endpoints: a manual license refresh that reports the outcome as user feedback
 * and then redirects to the About page, and seat acquire and release actions for a named user that
 * redirect to the seats search page. Redirects are issued by throwing PageRedirect or UriRedirect
 * instead of returning a value, so the declared String return values are never produced.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.json.BootstrapTableController;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.pages.About;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.email.EmailNotificationService;

import java.io.FileNotFoundException;

import javax.lang.model.UnknownEntityException;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Extension
@Controller
public class LicenseDashboardController extends BootstrapTableController<Feature> implements PluginController {

	static Logger log = LoggerFactory.getLogger(LicenseDashboardController.class);
	
	@Autowired
	private PageCache pageCache;
	
	@AutowiredExtension
	private EmailNotificationService emailService;
	
	@Autowired
	private LicenseConfigurationService licenseService;
	
	@Autowired
	private SeatService seatService;
	
	@Autowired
	private UserService userService;
	
	@RequestMapping(value = "/app/api/checkPurchase", method = RequestMethod.GET)
	public void checkPurchase() throws FileNotFoundException {
		// Any failure, including an Error, is caught and shown as feedback with its message; the
		// redirect below is thrown either way.
		try {
			licenseService.checkForUpdatedLicense();
			Feedback.info("licensing", "info.licenseRefreshed");
		} catch (Throwable e) {
			log.error("Failed to check for updated license", e);
			Feedback.error("licensing", "error.failedToCheckForUpdatedLicense", e.getMessage());
		}
		throw new PageRedirect(pageCache.getPage(About.class));
   }

	@RequestMapping(value = "/app/api/aquire/{username}", method = RequestMethod.GET, produces = "application/octetstream")
	@ResponseBody
	public String aquireSeat(@PathVariable String username) throws RepositoryException, UnknownEntityException, ObjectException {
		
		// If the user lookup or seat acquisition throws, that exception propagates and the
		// redirect below is not reached.
		seatService.aquireSeat(userService.getUser(username));
		
		throw new UriRedirect("/app/ui/search/seats");

	}
	

	@RequestMapping(value = "/app/api/release/{username}", method = RequestMethod.GET, produces = "application/octetstream")
	@ResponseBody
	public String releaseSeat(@PathVariable String username) throws RepositoryException, UnknownEntityException, ObjectException {
		
		// Releases the seat before redirecting; a failure here also propagates instead of
		// redirecting.
		seatService.releaseSeat(userService.getUser(username));
		
		throw new UriRedirect("/app/ui/search/seats");

	}

}
