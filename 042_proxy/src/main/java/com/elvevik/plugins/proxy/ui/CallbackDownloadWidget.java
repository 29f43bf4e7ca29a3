/*
 * Renders a dashboard widget that lets a user pick one of the callback downloads and send the
 * browser to it. renderWidget builds the markup as jsoup elements under the given element: a
 * description paragraph, a dropdown filled from CallbackService, and a button. It then adds a page
 * script that reads the dropdown's value when the button is clicked. The dropdown's values are
 * download URLs, so the script goes straight to the chosen file.
 */
package com.elvevik.plugins.proxy.ui;

import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.renderers.DropdownInput;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.plugins.proxy.callback.CallbackDownload;
import com.elvevik.plugins.proxy.callback.CallbackService;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class CallbackDownloadWidget implements DashboardWidget {

	/**
	 * Queried on every render, so the dropdown lists whatever downloads the service reports at
	 * that moment.
	 */
	@Autowired
	private CallbackService callbackService;
	
	@Override
	public String getIcon() {
		return "fa-download";
	}

	@Override
	public String getBundle() {
		return "callbacks";
	}

	@Override
	public String getName() {
		return "downloads";
	}

	@Override
	public void renderWidget(Document document, Element element) {

		// The row is attached to the host element first, and every later part is appended into it
		// in order, so the description, dropdown and button stack in that sequence.
		var e = new Element("div").addClass("row");
		element.appendChild(e);
		e.appendChild(
				new Element("div").addClass("col-12").appendChild(
						new Element("p").attr("jad:bundle", "callbacks").attr("jad:i18n", "downloads.desc")
				)
		);
		
		// The name "callbackDownloadWidget" must match the input selector used in the click script
		// below; 085's download widget on the same dashboard has "downloadWidget" and "downloadButton".
		DropdownInput input = new DropdownInput("callbackDownloadWidget", "callbacks");
		// Keyed by URL with a "platform packageType" label, so two downloads with the same URL
		// collapse to the one put last. HashMap keeps no insertion order.
		Map<String,String> options = new HashMap<>();
		for(CallbackDownload download : callbackService.getDownloads()) {
			options.put(download.getUrl(), String.format("%s %s", download.getPlatform(), download.getPackageType()));			
		}
		
		e.appendChild(new Element("div").addClass("col-12").appendChild(input.renderInput()));
		input.renderValues(options, "", false);
		
		e.appendChild(
				new Element("div").addClass("col-12 mt-3").appendChild(
						new Element("button").attr("id", "callbackDownloadButton").addClass("btn btn-primary float-end").appendChild(
								new Element("i").addClass("fa-solid fa-download pe-1")
						).appendChild(
								new Element("span").attr("jad:bundle", "default").attr("jad:i18n", "download.name")
						)
				)
		);
		
		// The click handler does nothing while the selection is empty, and otherwise goes to the
		// selected URL; the id it binds to must stay equal to the button id set above.
		PageHelper.appendBodyScriptSnippet(document, "$('#callbackDownloadButton').click(function(e) {\n" + 
				"	if($('input[name=\"callbackDownloadWidget\"]').val()!=='') {\n" + 
				"		window.location = $('input[name=\"callbackDownloadWidget\"]').val();\n" + 
				"	}\n" + 
				"});");
	}

	@Override
	public Integer weight() {
		return 9999;
	}

	@Override
	public boolean wantsDisplay() {
		return true;
	}
}
