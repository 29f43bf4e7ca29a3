/*
 * Persisted record of one script inspection: the script text, where it came from, the model's risk
 * level and reason, and any further scripts the model named. The service stores one record per
 * distinct contents and returns it again for any later submission with identical text.
 */
package com.elvevik.plugins.proxy.ai.risk;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

import java.util.ArrayList;
import java.util.Collection;

@ObjectDefinition(resourceKey = AIScriptReview.RESOURCE_KEY)
public class AIScriptReview extends AbstractUUIDEntity {

	private static final long serialVersionUID = 6018038679880015735L;

	public static final String RESOURCE_KEY = "scriptReviews";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@ObjectField(type = FieldType.TEXT)
	String sourceLocation;

	@ObjectField(type = FieldType.TEXT_AREA)
	String contents;

	@ObjectField(type = FieldType.TEXT)
	String contentsHash;

	@ObjectField(type = FieldType.ENUM)
	SecurityRisk risk;

	@ObjectField(type = FieldType.TEXT_AREA)
	String reason;
	
	@ObjectField(type = FieldType.TEXT)
	Collection<String> scriptsToInspect = new ArrayList<>();

	public String getSourceLocation() {
		return sourceLocation;
	}

	public void setSourceLocation(String sourceLocation) {
		this.sourceLocation = sourceLocation;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getContentsHash() {
		return contentsHash;
	}

	public void setContentsHash(String contentsHash) {
		this.contentsHash = contentsHash;
	}

	public SecurityRisk getRisk() {
		return risk;
	}

	public void setRisk(SecurityRisk risk) {
		this.risk = risk;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public Collection<String> getScriptsToInspect() {
		return scriptsToInspect;
	}

	public void setScriptsToInspect(Collection<String> scriptsToInspect) {
		this.scriptsToInspect = scriptsToInspect;
	}

	

}
