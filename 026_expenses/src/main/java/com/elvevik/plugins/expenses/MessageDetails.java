/*
 * Carries one message's subject, sender, content map, attachment filenames and date as public
 * final fields.
 */
package com.elvevik.plugins.expenses;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class MessageDetails {

	public final String subject, from;
	public final Map<String,String> content;
	public final List<String> attachmentFilenames;
	public final Date date;
	
	/**
	 * The map and list references are stored as passed, so later changes made by the caller stay
	 * visible here.
	 */
	public MessageDetails(String subject, String from, Map<String,String> content, List<String> attachmentFilenames, Date date) {
		super();
		this.subject = subject;
		this.from = from;
		this.content = content;
		this.attachmentFilenames = attachmentFilenames;
		this.date = date;
	}
	
}
