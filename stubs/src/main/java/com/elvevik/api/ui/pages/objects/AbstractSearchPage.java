/*
 * Stand-in for the platform that loads these plug-ins: a page listing the objects of one type in a
 * table (the type's default columns), with a search form and the type's create link in
 * #objectActions. Subclasses give the rows and their count; the view is AbstractSearchPage.html.
 */
package com.elvevik.api.ui.pages.objects;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.renderers.DropdownInput;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSearchPage extends AuthenticatedPage {

	@Autowired
	protected TemplateService templateService;

	protected ObjectTemplate template;

	protected String sortColumn;

	protected String sortOrder = "asc";

	public abstract String getResourceKey();

	public void onCreate() throws FileNotFoundException {
		template = templateService.get(getResourceKey());
	}

	protected abstract Collection<AbstractObject> generateTable(ObjectTemplate template, Integer start, Integer length,
			SearchField... fields);

	protected abstract long generateCount(ObjectTemplate template, SearchField... fields);

	protected String generateSearchPostURI() {
		return "/app/ui/search/" + getResourceKey();
	}

	/**
	 * Adds search inputs of the subclass's own to the form, and their columns to the drop-down of
	 * the column searched (searchField: the column searched now).
	 */
	protected void generateAdditionalColumns(Element searchInputs, DropdownInput input, String searchField) {
	}

	/**
	 * A drop-down of the objects the URL lists (a JSON table of references), searched by that name;
	 * shown only where visible.
	 */
	protected void addReferenceSearchInput(Element searchInputs, String name, boolean visible, String bundle, String url) {
		var select = searchInputs.appendElement("select").attr("name", name).attr("id", name).attr("data-url", url)
				.attr("data-bundle", bundle).addClass("form-select");
		if (!visible) {
			select.addClass("d-none");
		}
	}

	@Override
	public Class<?> getResourceClass() {
		return AbstractSearchPage.class;
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		var form = document.getElementById("searchForm").attr("action", generateSearchPostURI());
		var searchColumn = new DropdownInput("searchColumn", template.getBundle());
		form.appendChild(searchColumn.renderInput());
		generateAdditionalColumns(form, searchColumn, Objects.toString(Request.get().getParameter("searchColumn"), ""));
		document.getElementById("objectActions").appendChild(Html.a("/app/ui/create/" + getResourceKey(), "btn").text("Create"));
		var view = template.type().getAnnotation(TableView.class);
		var columns = view == null ? List.of("uuid") : List.of(view.defaultColumns());
		var head = document.getElementById("columns");
		columns.forEach(c -> head.appendElement("th").text(c));
		var rows = document.getElementById("rows");
		for (var object : generateTable(template, 0, 100)) {
			var row = rows.appendElement("tr").attr("data-uuid", object.getUuid());
			columns.forEach(c -> row.appendElement("td").text(Objects.toString(object.getValue(c), "")));
		}
		document.getElementById("total").text(String.valueOf(generateCount(template)));
	}
}
