/*
 * Renders a dashboard widget where the user picks an operating system from a dropdown, and a
 * download button sends the browser to the matching installer URL. renderWidget builds the markup
 * under the given div with jsoup. The click handling runs in the browser, through a script snippet
 * appended to the page body. Only the element id agentButton and the input name agentWidget tie
 * the two together, so renaming either one breaks the download. Every user sees the widget,
 * because wantsDisplay always returns true.
 */
package com.elvevik.plugins.keyserver;

import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.renderers.DropdownInput;
import com.elvevik.plugins.dashboard.DashboardWidget;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;

@Extension
public class AgentDownloadWidget implements DashboardWidget {

	@Override
	public String getIcon() {
		return "fa-user-secret";
	}

	@Override
	public String getBundle() {
		return KeyServerConfiguration.RESOURCE_KEY;
	}

	@Override
	public String getName() {
		return "agentDownloads";
	}

	@Override
	public void renderWidget(Document document, Element div) {

		
		Element row = new Element("div").addClass("row");
		div.appendChild(row);
		
		row.appendChild(new Element("div").addClass("col-12").
				appendChild(new Element("p").
						attr("jad:bundle", KeyServerConfiguration.RESOURCE_KEY).
						attr("jad:i18n", "agentDownloads.desc")));
		
		var dd = new DropdownInput("agentWidget", KeyServerConfiguration.RESOURCE_KEY);
		
		// Keys are download URLs and values are the visible labels, so the value of the selected
		// input is the URL itself.
		Map<String,String> options = new HashMap<>();
		options.put("https://vendor.example/app/api/versions/download/latest/Desktop%20SSH%20Agent/Windows", "Windows");
		options.put("https://vendor.example/app/api/versions/download/latest/Desktop%20SSH%20Agent/OSX", "OSX");
		options.put("https://vendor.example/app/api/versions/download/latest/Desktop%20SSH%20Agent/Linux", "Linux");
		
		row.appendChild(new Element("div").addClass("col-12").appendChild(dd.renderInput()));
		dd.renderValues(options, "", false);
	
		row.appendChild(new Element("div").addClass("col-12 mt-3").
				appendChild(
						new Element("button").attr("id", "agentButton").
							addClass("btn btn-primary float-end").
							appendChild(new Element("i").addClass("fa-solid fa-download pe-1")).
							appendChild(new Element("span").attr("jad:bundle", "default").
									attr("jad:i18n", "download.name"))).
										addClass("col-12 mt-3").
										appendChild(Html.a("https://vendor.example/en/products/desktop-ssh-agent").
										attr("target", "_blank").
										appendChild(Html.i18n(KeyServerConfiguration.RESOURCE_KEY, "agent.link"))));
	
		// The script navigates only when a value has been chosen; with an empty selection the page
		// stays where it is.
		PageHelper.appendBodyScriptSnippet(document, 
				"$('#agentButton').click(function(e) {\n" +
				"	if($('input[name=\"agentWidget\"]').val()!=='') {\n" +
				"		window.location = $('input[name=\"agentWidget\"]').val();\n" + 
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
