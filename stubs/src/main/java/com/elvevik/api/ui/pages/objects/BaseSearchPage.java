/*
 * Stand-in for the platform that loads these plug-ins: a page listing the objects of the type named
 * by its resourceKey (in the table #table, one row per object: its name, else its UUID) that meet
 * the conditions of generateSearchFields; users, kept by the user databases, are listed by their
 * usernames.
 */
package com.elvevik.api.ui.pages.objects;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseSearchPage<F extends BaseSearchForm> extends AuthenticatedPage {

	@Autowired
	protected TemplateService templateService;

	@Autowired
	private TenantAwareObjectDatabase<Object> database;

	@Autowired
	private UserService userService;

	protected String resourceKey;

	protected ObjectTemplate template;

	public String getResourceKey() {
		return resourceKey;
	}

	public FieldView getScope() {
		return FieldView.TABLE;
	}

	public abstract Class<F> getFormClass();

	@Override
	public Document process(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		template = templateService.get(resourceKey);
		return super.process(uri, request, response);
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		doGenerateTemplateContent(document);
	}

	protected void doGenerateTemplateContent(Document document) throws IOException {
		var table = document.getElementById("table");
		@SuppressWarnings("unchecked")
		var type = (Class<Object>) template.type();
		if (User.class.isAssignableFrom(type)) {
			for (var user : userService.allObjects()) {
				if (type.isInstance(user)) {
					table.appendElement("tr").attr("data-uuid", user.getUuid()).appendElement("td").text(user.getUsername());
				}
			}
			return;
		}
		for (var object : database.searchObjects(type, generateSearchFields(document))) {
			var entity = (UUIDEntity) object;
			table.appendElement("tr").attr("data-uuid", entity.getUuid()).appendElement("td")
					.text(object instanceof NamedUUIDEntity n && n.getName() != null ? n.getName() : entity.getUuid());
		}
	}

	public boolean processForm(Document document, F form) throws IOException {
		return true;
	}

	/**
	 * The conditions the listed objects meet (none: all are listed).
	 */
	protected SearchField[] generateSearchFields(Document document) throws IOException {
		return new SearchField[0];
	}
}
