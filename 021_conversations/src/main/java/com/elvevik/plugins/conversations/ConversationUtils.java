/*
 * Builds an HTML summary of a conversation as one string. It writes an optional leading message,
 * then the subject as h1, then the queue name and description. Topic and category sections follow
 * only when present, then every non-suggested public comment with author and formatted date. The
 * one-argument form passes a null message.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.app.App;
import com.elvevik.utils.Utils;

import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ConversationUtils {

	public static String generateContent(Conversation conversation, String message) {
		
		StringBuilder builder = new StringBuilder();
		// A null, empty or whitespace-only message adds nothing.
		if(StringUtils.isNotBlank(message)) {
			builder.append(message);
		}
		// With a null conversation the result is only the message, or an empty string when the
		// message is also blank.
		if(Objects.nonNull(conversation)) {
			builder.append("<h1>");
			builder.append("Subject: ");
			builder.append(conversation.getSubject());
			builder.append("</h1>\n\n");
			
			builder.append("<h2>");
			builder.append("Queue: ");
			// Unlike topic and category, the queue is not null-checked, so a conversation without
			// a queue throws NullPointerException here.
			builder.append(conversation.getQueue().getName());
			builder.append("</h2>\n");
			
			builder.append("<p>");
			builder.append(conversation.getQueue().getDescription());
			builder.append("</p>\n\n");
			
			if(Objects.nonNull(conversation.getTopic())) {
			
				builder.append("<h2>");
				builder.append("Topic: ");
				builder.append(conversation.getTopic().getName());
				builder.append("</h2>\n");
				
				builder.append("<p>");
				builder.append(conversation.getTopic().getDescription());
				builder.append("</p>\n\n");
			}
			
			if(Objects.nonNull(conversation.getCategory())) {
				builder.append("<h2>");
				builder.append("Category: ");
				builder.append(conversation.getCategory().getName());
				builder.append("</h2>\n");
				
				builder.append("<p>");
				builder.append(conversation.getCategory().getDescription());
				builder.append("</p>\n\n");
			}
			
			builder.append("<h2>Comments</h2>\n\n");
			
			// The method is static and has no injected fields, so the service is fetched as a bean
			// on each call.
			Collection<Comment> comments = App.bean(ConversationService.class).getPublicComments(conversation);
			for(Comment comment : comments) {
				if(comment.getSuggested()) {
					continue;
				}
				builder.append("<p>");
				if(Objects.nonNull(comment.getResponder())) {
					builder.append(comment.getResponder().getDisplayName());
				} else {
					// Fallback label used when a comment has no responder.
					builder.append("Unkown User");
				}
				builder.append(" said on ");
				builder.append(Utils.formatDateTime(comment.getCreateDate()));
				builder.append(":</p>\n\n");
				builder.append("<div>");
				builder.append(comment.getHtmlText());
				builder.append("\n");
				builder.append("</div>\n\n");
			}
		}
		return builder.toString();
	}
	
	public static String generateContent(Conversation conversation) {
		// A null message makes the overload above skip the leading text.
		return generateContent(conversation, null);
	}
}
