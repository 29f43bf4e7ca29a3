/*
 * Declares the contract for turning incoming comment and email content into processed text or an
 * AIContentResponse. It also covers HTML conversion, conversation history, and removing then
 * restoring privacy content and images through string maps.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.user.User;

import java.util.Map;

import org.jsoup.nodes.Document;

public interface CommentProcessingService {
	
	/**
	 * Marker text placed as a line of an email.
	 */
	final static String EMAIL_TERMINATOR_TAG = "## Do not write below this line ##";

	public AIContentResponse processHtmlEmail(String content, boolean strict);

	public String processPlainComment(String content, boolean strict);

	public String convertToHtml(String commentText);

	public AIContentResponse processComment(String content, boolean strict, Conversation conversation, User modeledEntity);
	
	/**
	 * Takes the replacements map alongside the text and the start and end tags;
	 * restorePrivacyContent takes the same kind of map.
	 */
	public String stripPrivacyContent(Map<String,String> replacements, String text, String startTag, String endTag);

	public AIContentResponse processHtmlEmail(String content, boolean strict, Conversation conversation);

	public String createConversationHistory(Conversation conversation, Map<String, String> replacements);

	public String createConversationHistoryDiscardImagesAndPrivacy(Conversation conversation);

	public String restorePrivacyContent(Map<String, String> replacements, String text);

	Map<String, String> removeImages(Document doc);

}
