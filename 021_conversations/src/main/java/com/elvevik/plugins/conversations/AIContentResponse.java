package com.elvevik.plugins.conversations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The AI's answer about a comment or mail: its cleaned content, language, translation and the
 * e-mail addresses it holds; the original content is set after reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AIContentResponse {

	String content;
	String lang;
	String translated;
	String originalContent;
	List<AIContentEmail> emailAddresses;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLang() {
		return lang;
	}

	public String getTranslated() {
		return translated;
	}

	public void setTranslated(String translated) {
		this.translated = translated;
	}

	public String getOriginalContent() {
		return originalContent;
	}

	public void setOriginalContent(String originalContent) {
		this.originalContent = originalContent;
	}

	public List<AIContentEmail> getEmailAddresses() {
		return emailAddresses;
	}
}
