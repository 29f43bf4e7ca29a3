package com.elvevik.plugins.features;

import com.elvevik.api.db.DocumentService;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.pages.About;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An administrator uploads a licence key (its text, field "license"). The key is saved only where
 * it verifies against the vendor's public key (LicenseConfigurationService.saveOrUpdate); one that
 * does not is refused and the licence held stays as it was.
 */
@Component
public class LicenseUploadPage extends AuthenticatedPage {

	@Autowired
	private LicenseConfigurationService licenseService;

	@Autowired
	private DocumentService documentService;

	@Autowired
	private PermissionService permissionService;

	@Override
	public String getUri() {
		return "license-upload";
	}

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
		permissionService.assertAdministrator();
		if (!"POST".equals(request.getMethod())) {
			return;
		}
		var key = StringUtils.defaultString(request.getParameter("license")).getBytes(StandardCharsets.UTF_8);
		var configuration = new LicenseConfiguration();
		configuration.setLicenseKey(documentService.encodeFileTypeValue("license.txt", "text/plain", key.length, key));
		try {
			licenseService.saveOrUpdate(configuration);
		} catch (ObjectException e) {
			Feedback.error("licensing", "error.licenseRefused", e.getMessage());
			return;
		}
		Feedback.success("licensing", "info.licenseUploaded");
		throw new PageRedirect(pageCache.resolvePage(About.class));
	}
}
