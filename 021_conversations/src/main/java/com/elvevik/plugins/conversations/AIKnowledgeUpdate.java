/*
 * Jackson-bound description of one knowledge update as six public string fields, with unknown JSON
 * properties ignored when reading.
 */
package com.elvevik.plugins.conversations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AIKnowledgeUpdate {

	public String type;
	public String scope;
	public String name;
	public String uuid;
	public String content;
	public String reasoning;

}
