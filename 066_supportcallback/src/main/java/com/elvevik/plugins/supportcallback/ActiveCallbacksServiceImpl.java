/*
 * Renders the "connected" column of the callback table. It looks up a live callback by the row
 * object's UUID and shows a green node icon when one exists, or a red one when none does.
 */
package com.elvevik.plugins.supportcallback;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.ui.Html;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.sshtools.server.callback.Callback;

import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public class ActiveCallbacksServiceImpl implements DynamicColumnService {

	@Autowired
	private CallbackService callbackService; 
	
	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		// The lookup runs for every column, even those that end up with the empty span.
		Callback device = callbackService.getCallbackByUUID(obj.getUuid());
		
		if(column.equals("connected")) {
			var row = Html.div();
			
			if(device != null) {
				row.appendChild(Html.i("fa-solid", "fa-circle-nodes", "text-success"));
			}
			else {
				// On the offline path the danger class goes on the wrapper div, not the icon, so
				// the icon inherits the red colour.
				row.addClass("text-danger");
				row.appendChild(Html.i("fa-solid", "fa-circle-nodes"));					
			}
			
			return row;
		}
		// Any column other than "connected" gets an empty span.
		return Html.span("");
	}

}
