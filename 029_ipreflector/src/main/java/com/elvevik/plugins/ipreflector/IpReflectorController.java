package com.elvevik.plugins.ipreflector;

import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.servlet.Request;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.context.request.WebRequest;

/**
 * Endpoints that reflect the caller's remote address back to it.
 *
 * <p>{@code /reflect-ip} - returns the address as plain text.
 *
 * <p>{@code /app/api/server/whatsMyIP} - legacy endpoint returning the
 * address wrapped in a {@link ResourceStatus}.
 */
@Extension
@Controller
public class IpReflectorController extends AuthenticatedController {

	static Logger LOG = LoggerFactory.getLogger(IpReflectorController.class);

	/**
	 * Legacy "what's my IP" endpoint.
	 */
	@RequestMapping(value = "/app/api/server/whatsMyIP", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public ResourceStatus<String> whatsMyIpLegacy(HttpServletRequest request, HttpServletResponse response) {
		// Both endpoints read the address through the same helper, so the JSON and plain-text
		// forms report the same value. Change them together if the source of the address changes.
		return new ResourceStatus<>(Request.getRemoteAddress(request));
	}

	/**
	 * Returns the caller's remote address as {@code text/plain}
	 * (no JSON envelope).
	 */
	@RequestMapping(value = "/reflect-ip", method = RequestMethod.GET, produces = MediaType.TEXT_PLAIN_VALUE)
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public String ipReflector(WebRequest webRequest, HttpServletRequest request, HttpServletResponse response) throws Exception{
		// With @ResponseBody and text/plain, this string is written as the whole response body,
		// with no quoting or envelope, so callers can use it as-is.
		return Request.getRemoteAddress(request);

	}
}
