/*
 * Stored collection entity that holds a webhook's URI and two flags, one allowing GET and one
 * allowing POST. All three fields are shown in the "httpView" view.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

@ObjectDefinition(resourceKey = Webhook.RESOURCE_KEY, type = ObjectType.COLLECTION)
public class Webhook extends AbstractUUIDEntity {

	private static final long serialVersionUID = -4049779788445901905L;

	public static final String RESOURCE_KEY = "webhook";
	public static final String HTTP_VIEW = "httpView";

	@ObjectField(type = FieldType.TEXT, view = HTTP_VIEW)
	private String uri;
	
	/**
	 * The flags are Boolean wrappers, so an unset value stays null rather than false.
	 */
	@ObjectField(type = FieldType.BOOL, view = HTTP_VIEW)
	private Boolean allowPost;
	
	@ObjectField(type = FieldType.BOOL, view = HTTP_VIEW)
	private Boolean allowGet;

	@Override
	public String getResourceKey() {
		// This matches the resource key in the ObjectDefinition annotation, so both refer to the
		// same object type.
		return RESOURCE_KEY;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public Boolean getAllowPost() {
		return allowPost;
	}

	public void setAllowPost(Boolean allowPost) {
		this.allowPost = allowPost;
	}

	public Boolean getAllowGet() {
		return allowGet;
	}

	public void setAllowGet(Boolean allowGet) {
		this.allowGet = allowGet;
	}
}
