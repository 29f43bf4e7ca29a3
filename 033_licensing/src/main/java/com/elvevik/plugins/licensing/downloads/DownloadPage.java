/*
 * Renders the download page for one release version at "product-download/{uuid}". beforeProcess
 * loads the release and redirects visitors who are not signed in to login unless the release is
 * public. It turns a missing object into FileNotFoundException, and generateContent then relies on
 * the release field it set. Everyone sees the product's public files, as direct or hashed links. A
 * signed-in CRM user also gets the licensed downloads of the first qualifying license's edition,
 * linked through the private release API. Subclasses change how the release is found, how links
 * look and the header.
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
import com.elvevik.plugins.licensing.products.Edition;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.licensing.products.ProductUtils;
import com.elvevik.plugins.licensing.versions.ReleaseService;
import com.elvevik.plugins.licensing.versions.ReleaseVersion;
import com.elvevik.utils.Utils;
import com.sshtools.common.ssh.components.DigestUtils;
import com.sshtools.common.util.FileUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Collection;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "product-download/{uuid}")
@PageDependencies(extensions = {"jquery", "bootstrap", "fontawesome", "elvevik-utils"})
@PageProcessors(extensions = {"i18n"})
public class DownloadPage extends HtmlPage {
	
	String uuid;

	// Set in beforeProcess and read by every render method, so rendering must follow
	// beforeProcess.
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
	
	@Override
	public String getUri() {
		return "product-download";
	}
	
	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response)
			throws FileNotFoundException {
		super.beforeProcess(uri, request, response);
		
		try {
			release = getRelease(uuid);
			// A null public flag counts as not public and so requires a signed-in user.
			if (!Boolean.TRUE.equals(release.getPublicVersion())) {
				if (!permissionService.hasUserContext()) {
					Feedback.error("releaseVersions", "login.toDownload", release.getProduct().getName());
					throw new PageRedirect(pageCache.resolvePage(Login.class));
				}
			}
		}
		catch(ObjectNotFoundException e) {
			// A missing release surfaces as FileNotFoundException rather than
			// ObjectNotFoundException.
			throw new FileNotFoundException();
		}
	}

	// Overridable lookup; EmbeddedDownloadPage resolves a product UUID here instead of a release
	// UUID.
	protected ReleaseVersion getRelease(String uuid) throws FileNotFoundException {
		return releaseService.getObjectByUUID(uuid);
	}
	
	// Builds the link by taking the file's last path element and replacing __VERSION__ with the
	// release name. For example, "tool-__VERSION__.zip" with release "1.2" becomes
	// /app/api/releases/get/{uuid}/tool-1.2.zip, and the same name, URL-decoded, becomes the link
	// text.
	protected void renderDownload(Element e, String url, String uuid) throws IOException {
		
		e.appendChild(Html.div("col-12")
				.appendChild(Html.i("fa-solid", "fa-download", "me-1"))
				.appendChild(Html.a(Utils.getBaseURL(Request.get().getRequestURL().toString()) + String.format("/app/api/releases/get/%s/%s", uuid, FileUtils.lastPathElement(url).replace("__VERSION__", release.getName())))
						.text(URLDecoder.decode(FileUtils.lastPathElement(url).replace("__VERSION__", release.getName()), "UTF-8"))
						.addClass("btn btn-link p-0 disabled")));
	}
	
	// Unhides the container and inserts an edition segment into the path: either a license's
	// edition code or, for hidden public files, the SHA-1 hex of the file URL.
	private void renderPrivateDownload(Element e, String url, String edition, String uuid) throws IOException {
		e.removeClass("d-none");
		e.appendChild(Html.div("col-12")
				.appendChild(Html.i("fa-solid", "fa-download", "me-1"))
				.appendChild(Html.a(Utils.getBaseURL(Request.get().getRequestURL().toString()) + String.format("/app/api/releases/private/%s/%s/%s", uuid, edition, FileUtils.lastPathElement(url).replace("__VERSION__", release.getName())))
						.addClass("btn btn-link p-0 disabled")
						.text(URLDecoder.decode(FileUtils.lastPathElement(url).replace("__VERSION__", release.getName()), "UTF-8"))));
	}
	
	@Override
	protected void generateContent(Document document) throws IOException {
		super.generateContent(document);
		
		// The release's product must be a DownloadProduct; any other product type fails this cast.
		DownloadProduct product = (DownloadProduct) release.getProduct();
		
		renderHeader(document, product);

		document.getElementById("version").text(release.getName());
		
		for(String url : product.getPublicFiles()) {
			// Each public file chooses its own link form from the product's hide flag.
			if(product.getHideDownloadURL()) {
				renderPrivateDownload(document.getElementById("publicDownloads"), url, DigestUtils.sha1Hex(url), uuid);
			}
			else {
				renderDownload(document.getElementById("publicDownloads"), url, uuid);
			}
		}
		
		if(permissionService.hasUserContext()) {
			if(permissionService.getCurrentUser() instanceof CRMUser) {
				CRMUser account = (CRMUser) permissionService.getCurrentUser();
				Collection<License> licenses = licenseService.getLatestLicenses(account.getCustomer(), release.getProduct().getCode());
				if(!licenses.isEmpty()) {
					for(License license : licenses) {
						
						String editionCode = ProductUtils.getEdition(license.getPurchaseCode());
						LicensedProduct privateDownloads = productService.getProduct(ProductUtils.getProduct(license.getPurchaseCode()), LicensedProduct.class);
						Edition edition = privateDownloads.getEdition(editionCode);
						// A license qualifies only if the release was last modified before the
						// license renewal date and its edition lists licensed downloads. The break
						// stops at the first qualifying license, so only one edition's downloads
						// are shown.
						if(release.getLastModified().before(license.getRenewalDate()) && !edition.getLicensedDownloads().isEmpty()) {
							
							document.getElementById("edition").text(edition.getName());
							for(String url : edition.getLicensedDownloads()) {
								renderPrivateDownload(document.getElementById("privateDownloads"), url, editionCode, uuid);
							}
							break;
						}
					}
				}
			}
		}
		
	}

	// Passes the product name as jad:arg0 on the title elements and reveals the login button only
	// when no user is signed in.
	protected void renderHeader(Document document, DownloadProduct product) {
		document.getElementById("titleText").attr("jad:arg0", product.getName());
		document.getElementsByTag("title").attr("jad:arg0", product.getName());
		document.getElementById("infoText").text(product.getDownloadInformation());
		if(!permissionService.hasUserContext()) {
			document.getElementById("loginButton").removeClass("d-none");
		}
	}

}
