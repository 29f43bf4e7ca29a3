/*
 * Base HTML page that renders a contact form starter. beforeProcess loads the starter by uuid and
 * saves the request parameters in the session. generateContent configures the form container and
 * button, and documentComplete fills in the heading, content and hidden inputs.
 * ContactFormController later reads the saved parameters to build the redirect after submission.
 */
package com.elvevik.plugins.conversations.starters.forms.contact;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.ObjectPage;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.starters.forms.ContactFormStarter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractFormPage extends HtmlPage implements ObjectPage {
	
	@Autowired
	private ObjectService objectService;
	
	String uuid;
	ContactFormStarter starter;
	
	@Autowired
	private TenantAwareObjectDatabase<ConversationStarter> starterDatabase; 

	/**
	 * Uses AbstractFormPage rather than the runtime class, so every subclass renders
	 * AbstractFormPage.html and AbstractFormPage.js. Both methods are final, which keeps that
	 * resource shared.
	 */
	public final String getHtmlResource() {
		return String.format("%s.html", AbstractFormPage.class.getSimpleName());
	}
	
	public final String getJsResource() {
		return String.format("%s.js", AbstractFormPage.class.getSimpleName());
	}
	
	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
		super.beforeProcess(uri, request, response);

		// Saved under conversationParams so that the redirect step, which runs on a later request,
		// can still see parameters such as the pass-through variables and the URL variable.
		Request.get().getSession().setAttribute("conversationParams", Request.get().getParameterMap());
		
		try {
			// A missing starter is rethrown as FileNotFoundException, the only checked exception
			// this method declares.
			starter = (ContactFormStarter) starterDatabase.get(uuid, ConversationStarter.class);
		} catch (ObjectNotFoundException e) {
			throw new FileNotFoundException();
		}
	}
	
	public AbstractObject getObject() {
		return objectService.fromStashToAbstractObject(starter.getFormTemplate().getUuid());
	}
	
	@Override
	protected void generateContent(Document document) throws IOException {
		super.generateContent(document);
		
		// Builds a comma-separated list of field names to leave out. Both flags set gives
		// message,phoneNumber, and only the phone flag set gives phoneNumber.
		StringBuilder ignores = new StringBuilder();
		if(starter.getDisableMessageField()) {
			ignores.append("message");
		}
		
		if(starter.getDisablePhoneField()) {
			if(ignores.length() > 0) {
				ignores.append(",");
			}
			ignores.append("phoneNumber");
		}
		
		document.selectFirst("body").attr("data-starter", starter.getResourceKey());
	
		document.selectFirst("#formContent").
			attr("jad:ignores", ignores.toString()).
			attr("jad:resourceKey", starter.getFormTemplate().getUuid());
	
		document.selectFirst("#buttonName").
			text(starter.getActionName());

	}
	
	@Override
	protected void documentComplete(Document document) throws FileNotFoundException, IOException {
		super.documentComplete(document);
		
		document.selectFirst("#heading").text(starter.getPageHeading());
		
		document.selectFirst("#content").html(starter.getPageContent());

		document.selectFirst("input[name='starterForm']").val(starter.getUuid());
		
		document.selectFirst("input[name='starterFormText']").val(starter.getName());
	}

}
