/*
 * Lets the user choose which of their registered devices of one type to authenticate with. On
 * render, a remembered-device cookie naming a device the user owns skips the choice: the device
 * goes into the session and the user is redirected to the authentication page. Otherwise a
 * dropdown lists the user's devices of this type. The POST verifies the choice, stores it under
 * the provider's pending session key, optionally remembers it in a cookie, and redirects.
 */
package com.elvevik.plugins.totp;

import com.elvevik.api.app.I18N;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.renderers.DropdownInput;
import com.elvevik.utils.Utils;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "totp-select-device/{deviceType}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class SelectDevicePage extends HtmlPage {

	public static final String SELECTED_DEVICE_COOKIE = "selectedDevice";
	// Session attribute that, while set, suppresses the cookie shortcut; generateContent removes
	// it on each render that falls through to the dropdown.
	public static final String DISABLE_COOKIE = "disableCookie";
	
	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private PersonalObjectDatabase<TotpAuthenticationDevice> deviceDatabase;
	
	@Autowired
	private PageCache pageCache;
	
	String deviceType;

	@Override
	public String getUri() {
		return "totp-select-device";
	}

	@Override
	protected void generateContent(Document doc) throws FileNotFoundException {
		
		// getCookies() returns null when the request carries no cookies, hence the null check.
		if(Objects.nonNull(Request.get().getCookies()) && Objects.isNull(Request.get().getSession().getAttribute(DISABLE_COOKIE))) {
			for(Cookie c : Request.get().getCookies()) {
				if(c.getName().equals(SELECTED_DEVICE_COOKIE)) {
					// Cookie values that are not UUIDs are skipped without a lookup.
					if(Utils.isUUID(c.getValue())) {
						try {
							TotpAuthenticationDevice device = deviceDatabase.getObjectByUUID(TotpAuthenticationDevice.class, c.getValue());
							// The cookie is honoured only if the device belongs to the current
							// user and has this page's device type.
							if(isUserDevice(device)) {
								Request.get().getSession().setAttribute(getSelectedDeviceAttribute(), device);
								throw new PageRedirect(
										pageCache.resolvePage(authenticationService.getAuthenticationPage(
												device.getDeviceType())));
							}
						} catch (ObjectNotFoundException e) {
							// The remembered device no longer exists; let the user pick one
						}
					}
				}
			}
		}
		
		// Cleared here, so the cookie shortcut applies again on the next visit.
		Request.get().getSession().removeAttribute(DISABLE_COOKIE);
		
		var dropdown = new DropdownInput(SELECTED_DEVICE_COOKIE, "totp");
		
		doc.selectFirst("#dropdownHolder").appendChild(dropdown.renderInput());
		doc.selectFirst("#deviceType").attr("jad:arg0", I18N.getResource("totp", deviceType + ".name"));
		
		// Maps UUID to name. Devices with equal names still appear separately, since their UUIDs
		// differ; a HashMap keeps no order.
		Map<String,String> values = new HashMap<>();
		for(TotpAuthenticationDevice device : getDevices()) {
			values.put(device.getUuid(), device.getName());
		}
		
		dropdown.renderValues(values, "", false);
		
	}

	private Collection<TotpAuthenticationDevice> getDevices() throws FileNotFoundException {
		// Loads all of the user's devices and keeps those whose type equals deviceType, using a
		// null-aware comparison.
		return deviceDatabase.getPersonalObjects(TotpAuthenticationDevice.class, authenticationService.getCurrentState().getUser())
				.stream().filter(d -> Objects.equals(d.getDeviceType(), deviceType)).collect(Collectors.toList());
	}

	private boolean isUserDevice(TotpAuthenticationDevice device) throws FileNotFoundException {
		// Membership is decided by UUID against getDevices(), so a device of another user or
		// another type is refused.
		if(Objects.isNull(device)) {
			return false;
		}
		for(TotpAuthenticationDevice d : getDevices()) {
			if(Objects.equals(d.getUuid(), device.getUuid())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void processPost(Document document, String uri,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		String selectedDeviceUuid = request.getParameter("selectedDevice");
		String setAsDefault = request.getParameter("setAsDefault");
		
		TotpAuthenticationDevice device = deviceDatabase.getObjectByUUID(TotpAuthenticationDevice.class, selectedDeviceUuid);
		
		if(!isUserDevice(device)) {
			throw new IllegalStateException("The selected device is not available!");
		}
		
		request.getSession().setAttribute(getSelectedDeviceAttribute(), device);
		
		// parseBoolean is true only for the text true in any letter case. A missing parameter
		// gives false, and no cookie is set.
		if(Boolean.parseBoolean(setAsDefault)) {
			Cookie c = new Cookie(SELECTED_DEVICE_COOKIE, device.getUuid());
			c.setDomain(request.getServerName());
			c.setHttpOnly(true);
			c.setSecure(true);
			// Integer.MAX_VALUE seconds keeps the cookie for decades. Secure limits it to HTTPS,
			// and HttpOnly hides it from page scripts.
			c.setMaxAge(Integer.MAX_VALUE);
			response.addCookie(c);
		}
		
		throw new PageRedirect(
				pageCache.resolvePage(authenticationService.getAuthenticationPage(device.getDeviceType())));
		
	}
	
	private String getSelectedDeviceAttribute() {
		return String.format("%s_%s", "pendingTOTPDevice", deviceType);
	}
}
