/*
 * Spring service for ExpenseReceipt objects that gives its generic base the entity class and
 * renders the custom "links" column as download and web icon links.
 */
package com.elvevik.plugins.expenses;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.ui.Html;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Service;

@Service
public class ExpenseReceiptServiceImpl extends AbstractUUIDObjectServceImpl<ExpenseReceipt> implements ExpenseReceiptService, DynamicColumnService {

	@Override
	protected Class<ExpenseReceipt> getResourceClass() {
		// Must match the ExpenseReceipt type argument given to the generic base class.
		return ExpenseReceipt.class;
	}

	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		
		// Only the "links" column is built here; any other column name falls to the default branch
		// and returns null.
		switch(column) {
		case "links":
			Element e = Html.div();
			// Each attachment adds one download link, so an empty collection leaves only the
			// optional external link.
			Collection<AbstractObject> attachments =  obj.getObjectCollection("attachments");
			for(AbstractObject att : attachments) {
				// Builds a public file URL from the attachment's UUID and "name" value, e.g. uuid
				// abc and name a.pdf give /app/api/files/public/abc/a.pdf, opened in a new tab.
				e.appendChild(Html.a("/app/api/files/public/{uuid}/{filename}"
						.replace("{uuid}", att.getUuid())
						.replace("{filename}", (String) att.getValue("name")))
						.attr("target", "_blank")
						.appendChild(Html.i("fa-solid", "fa-download", "ms-2")));
			}
			String link = (String) obj.getValue("externalLink");
			// The literal text "null" is treated like a blank value, so no globe link is added for
			// it.
			if(StringUtils.isNotBlank(link) && !"null".equals(link)) {
				e.appendChild(Html.a(link)
						.attr("target", "_blank")
						.appendChild(Html.i("fa-solid", "fa-globe", "ms-2")));
			}
			
			return e;
		default:
			return null;
		}
	}

	
}
