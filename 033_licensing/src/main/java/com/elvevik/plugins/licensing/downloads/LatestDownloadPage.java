/*
 * Serves a download page for the latest release of a downloadable product, found by the product
 * UUID in the request path. beforeProcess resolves the product and stores its release in the
 * release field. It reports unknown or non-download products as not found, and sends anonymous
 * visitors to login when the release is not public. generateContent and both render helpers then
 * read that field, so they depend on beforeProcess having run first. Public files are always
 * listed, and a signed-in CRM customer also sees the licensed files of the first qualifying
 * edition among their latest licenses.
 */
package com.elvevik.plugins.licensing.downloads;

import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.licensing.License;
import com.elvevik.plugins.licensing.LicenseService;
import com.elvevik.plugins.licensing.products.DownloadProduct;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.licensing.products.ProductUtils;
import com.elvevik.plugins.licensing.versions.ReleaseService;
import com.elvevik.plugins.licensing.versions.ReleaseVersion;
import com.elvevik.utils.Utils;
import com.sshtools.common.util.FileUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "latest-download/{uuid}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class LatestDownloadPage extends HtmlPage {

	// Product group UUID from the request path, looked up in beforeProcess.
	String uuid;
	// Release chosen in beforeProcess; it supplies the version name and UUID used when the page is
	// rendered.
	ReleaseVersion release;

	@Autowired
	protected ReleaseService releaseService;
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private LicenseService licenseService;
	
	@Autowired
	protected ProductGroupService productService;
	
	@Autowired
	private PageCache pageCache;
	
	public String getUri() {
		return "latest-download";
	}

	public String getHtmlResource() {
		return "DownloadPage.html";
	}

	public String getJsResource() {
		return "DownloadPage.js";
	}

	// Resolves the product and its release before any content is generated, so a missing product
	// or an anonymous visit to a private release ends the request early.
	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response)
			throws FileNotFoundException {

		super.beforeProcess(uri, request, response);

		try {
			var product = productService.getObjectByUUID(uuid);
			// A UUID that resolves to some other kind of product group is treated like a missing
			// one, so both cases give the same not-found response.
			if(!(product instanceof DownloadProduct)) {
				throw new FileNotFoundException();
			}
			
			release = releaseService.getReleaseVersion((DownloadProduct)product);
			// Public releases skip the login check entirely, and any signed-in user passes it. An
			// anonymous visitor to a private release gets a queued error naming the product, then
			// is redirected to the login page.
			if(!release.getPublicVersion() && !permissionService.hasUserContext()) {
				Feedback.error("releaseVersions", "login.toDownload", release.getProduct().getName());
				throw new PageRedirect(pageCache.resolvePage(Login.class));
			}
		} catch(ObjectNotFoundException onfe) {
			// A lookup failure becomes FileNotFoundException, the same signal used for a
			// non-download product.
			throw new FileNotFoundException();
		}
		
		
	}
	
	protected ReleaseVersion getRelease(String uuid) throws FileNotFoundException {
		return releaseService.getObjectByUUID(uuid);
	}

	// Builds a link to the public release endpoint from the last path element of the file URL,
	// with __VERSION__ replaced by the release name. For example, ".../tool-__VERSION__.zip" with
	// release "1.2.3" links to /app/api/releases/get/{uuid}/tool-1.2.3.zip and shows
	// "tool-1.2.3.zip".
	protected void renderDownload(Element e, String url, String uuid) {

		e.appendChild(Html.div("col-12")
			.appendChild(Html.i("fa-solid", "fa-download", "me-1"))
			.appendChild(Html.a(Utils.getBaseURL(Request.get().getRequestURL().toString()) + 
					String.format("/app/api/releases/get/%s/%s", uuid, FileUtils.lastPathElement(url).replace("__VERSION__", release.getName())))
				.text(FileUtils.lastPathElement(url).replace("__VERSION__", release.getName()))
				.addClass("btn btn-link p-0 disabled")));
	}
	
	// Same file-name rule as renderDownload, but the link goes to the private endpoint and carries
	// the licensed edition in the path.
	private void renderPrivateDownload(Element e, String url, String edition, String uuid) {
		
		// The private section stays hidden until at least one licensed file is added to it.
		e.removeClass("d-none");
		e.appendChild(Html.div("col-12")
			.appendChild(Html.i("fa-solid", "fa-download", "me-1"))
			.appendChild(Html.a(Utils.getBaseURL(Request.get().getRequestURL().toString()) + 
					String.format("/app/api/releases/private/%s/%s/%s", uuid, edition, FileUtils.lastPathElement(url).replace("__VERSION__", release.getName())))
					.addClass("btn btn-link p-0 disabled")
					.text(FileUtils.lastPathElement(url).replace("__VERSION__", release.getName()))));
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		super.generateContent(document);

		var product = (DownloadProduct)release.getProduct();

		renderHeader(document, product);

		document.getElementById("version").text(release.getName());
		
		/* Always render public files */
		for(String url : product.getPublicFiles()) {
			renderDownload(document.getElementById("publicDownloads"), url, release.getUuid());
		}
		
		/* Render licensed files if they have a licensed product */
		if(permissionService.hasUserContext() && permissionService.getCurrentUser() instanceof CRMUser) {
			// Only CRM users reach this point, because each license lookup needs their customer.
			var user = (CRMUser)permissionService.getCurrentUser();
			
			// Fetches the customer's latest licenses for this release's product code; with none,
			// no private section is shown.
			var licenses = licenseService.getLatestLicenses(user.getCustomer(), release.getProduct().getCode());
			if(!licenses.isEmpty()) {
				for(License license : licenses) {
					// The edition and the licensed product are both derived from the license's
					// purchase code.
					var edition = ProductUtils.getEdition(license.getPurchaseCode());
					var licenseProduct = productService.getProduct(ProductUtils.getProduct(license.getPurchaseCode()), LicensedProduct.class);
					var ed = licenseProduct.getEdition(edition);
					// A license qualifies only if the release was last modified before its renewal
					// date and its edition offers licensed downloads.
					if(release.getLastModified().before(license.getRenewalDate()) && !ed.getLicensedDownloads().isEmpty()) {
						/* Render that edition */
						document.getElementById("edition").text(ed.getName());
						
						for(String url : ed.getLicensedDownloads()) {
							renderPrivateDownload(document.getElementById("privateDownloads"), url, edition, release.getUuid());
						}
						// Stops at the first qualifying license, so only one edition's files and
						// name are shown.
						break;
					}
				}
			}
		}
	}

	// Puts the product name on both title elements as the jad:arg0 argument and fills in the
	// product's download information.
	protected void renderHeader(Document document, DownloadProduct product) {

		document.getElementById("titleText").attr("jad:arg0", product.getName());
		document.getElementsByTag("title").attr("jad:arg0", product.getName());
		document.getElementById("infoText").text(product.getDownloadInformation());
		// The login button starts hidden and is shown only to visitors without a user context.
		if(!permissionService.hasUserContext()) {
			document.getElementById("loginButton").removeClass("d-none");
		}

	}
}
