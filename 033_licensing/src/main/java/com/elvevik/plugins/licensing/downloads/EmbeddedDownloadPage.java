/*
 * Embeddable variant of the download page at "embedded-download/{uuid}", where the UUID names a
 * product group rather than a release. It serves the release that releaseService.getReleaseVersion
 * picks for that DownloadProduct. It reuses DownloadPage.js, is not themed, renders no header and
 * links public files through the "latest" release API.
 */
package com.elvevik.plugins.licensing.downloads;

import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.licensing.products.DownloadProduct;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.licensing.versions.ReleaseVersion;
import com.elvevik.utils.Utils;
import com.sshtools.common.util.FileUtils;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;

@Extension
@RequestPage(path = "embedded-download/{uuid}")
@PageDependencies(extensions = {"jquery", "bootstrap", "fontawesome", "elvevik-utils"})
@PageProcessors(extensions = {"i18n"})
public class EmbeddedDownloadPage extends DownloadPage {

	@Override
	protected ReleaseVersion getRelease(String uuid) throws FileNotFoundException {
		ProductGroup product = productService.getObjectByUUID(uuid);
		if(product instanceof DownloadProduct) {
			return releaseService.getReleaseVersion((DownloadProduct) product);
		}
		// Product groups that are not DownloadProduct are treated as not found, like a missing
		// release.
		throw new FileNotFoundException();
	}
	
	@Override
	public  String getUri() {
		return "embedded-download";
	}
	
	@Override
	public String getJsResource() {
		return "DownloadPage.js";
	}
	
	@Override
	protected void renderDownload(Element e, String url, String uuid) {
		
		// The link text drops "-__VERSION__" and is not URL-decoded: "tool-__VERSION__.zip" shows
		// as "tool.zip", while the href still carries the release name.
		e.appendChild(Html.div("col-12 text-nowrap")
				.appendChild(Html.i("fa-solid", "fa-download", "me-1"))
				.appendChild(Html.a(Utils.getBaseURL(Request.get().getRequestURL().toString()) + String.format("/app/api/releases/latest/%s/%s", uuid, FileUtils.lastPathElement(url).replace("__VERSION__", release.getName())))
						.text(FileUtils.lastPathElement(url).replace("-__VERSION__", ""))
				.addClass("btn btn-link p-0 disabled")));
	}

	@Override
	public boolean isThemePage() {
		return false;
	}
	
	@Override
	protected void renderHeader(Document document, DownloadProduct product) {}
	
}
