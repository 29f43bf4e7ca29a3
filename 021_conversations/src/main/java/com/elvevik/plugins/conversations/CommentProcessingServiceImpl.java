/*
 * Cleans incoming email and comment HTML for a conversation thread, and can pass it to an AI
 * service that removes greetings, sign-offs and quoted history and returns structured JSON. Each
 * clean first swaps image sources for short placeholders through removeImages and sanitises the
 * HTML with a relaxed Jsoup safelist. It then masks email addresses and URLs with random tokens
 * kept in the same map, so the AI sees only placeholders. The JSON reply is read into an
 * AIContentResponse, and the map is used to put the real values back. When the intelligent clean
 * is off or fails, a rule-based path is used instead.
 */
package com.elvevik.plugins.conversations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.elvevik.api.app.App;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ai.AIContent;
import com.elvevik.plugins.ai.AIContext;
import com.elvevik.plugins.ai.AIContextService;
import com.elvevik.plugins.ai.AISchema;
import com.elvevik.plugins.ai.AISchemaType;
import com.elvevik.plugins.ai.AIService;
import com.elvevik.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Also TenantAware, so initializeTenant runs for each tenant to make sure the AI prompt contexts
 * used by the clean methods exist.
 */
@Service
public class CommentProcessingServiceImpl implements CommentProcessingService, TenantAware {

	static Logger log = LoggerFactory.getLogger(CommentProcessingServiceImpl.class);
	
    /**
     * Fixed UUIDs that key the two stored AI contexts. initializeTenant creates them under these
     * ids, and the clean methods fetch them by the same values, so changing one orphans the stored
     * prompt.
     */
    private static String CONTEXT_COMMENT_CLEANING = "4b335ece-9b80-4c89-b5fb-69c746842e34";
    private static final String CONTEXT_EMAIL_CLEANING = "1933a501-9437-49da-bedc-e83d0daff925";

    /**
     * Supplies the ConversationConfiguration whose terminator-tag regexes processPlainComment
     * matches line by line.
     */
    @Autowired
    private SingletonObjectDatabase<ConversationConfiguration> configDatabase;
  
    @AutowiredExtension
    private AIService aiService;
    
    @AutowiredExtension
    private AIContextService contextService;

    /**
     * Registers the comment-cleaning and email-cleaning prompts under their fixed UUIDs.
     * createIfNotExisting leaves an existing context alone, so re-running this for a tenant does
     * not overwrite a stored prompt.
     */
    public void initializeTenant(Tenant tenant, boolean newSchema) {
        
        contextService.createIfNotExisting(
                AIContext.from(
                	CONTEXT_COMMENT_CLEANING,
                	"Conversations: Comment Cleaner",
                	"You are a customer service agent that specialises in cleaning incoming comments in a ticketing system. You will receive a text markdown document of the users input to process which you will evaluate to see if the user has started the comment with an informal or formal greeting. If the user has used a greeting then you will remove it from the output content. Do not remove lines that do not contain greetings. Generally a greeting is when the user uses words like Hi, Hello, Dear, or addresses the user by name.\n\nSimilarly, evaluate the document to see if the user has signed off the text with their name and remove these lines if necersary. If there is no sign off type text then do not remove any text from the end. Your goal is to generate an output document that can exist alongside others in a conversational style flow.\n\nYou should not treat a thank you, or an apology as a greeting or sign off. If the document contains a thank you or an apology you can leave it in even if its the first or last line of the document.\n\nDo not include your own observations or comments.\n\nYou need to process the content and formatted it as HTML, ensuring new lines in the content are treated as paragraphs in HTML then place it into the content field of the JSON response. We may need a translation for this into another language. We will include an additional document that will instruct you on any translation required.\n\nReturn as JSON document as per the schema provided.\n",
                    "text/plain",
                true)
        );
        
        contextService.createIfNotExisting(
                AIContext.from(
                        CONTEXT_EMAIL_CLEANING,
	                    "Conversations: Email Cleaner",
	                    "You are a document editor tasked with extracting data and the users message from an email into a structured response based on the JSON schema provided . You will be provided with a HTML formatted document that contains an email to process.\n\nThe email content may include previous parts of the conversation, for example, because the user forwarded a previous email they had sent, or replied to an email we sent that contained all the previous comments in the conversation. Do not include this in the returned content.\n\nYou need to process the email and return just the new part of the conversation from this email, format it as HTML and place it into the content field of the JSON response. You should also remove any informal or formal greeting from the start of theis content.  Generally a greeting is when the user uses words like Hi, Hello, Dear, or addresses the user by name. Do not remove lines that do not contain greetings.\n\nAt the end of the content, locate the users sign off and email signature, including legal disclaimers, and/or any forwarded email content and remove it and any content below it. For example, sign off using Regards or similar terms and/or the users name shoud be removed, however, a thank you can be included, but if the users name follows, remove the users name. Company addresses, telephone numbers and email addresses after the users sign off should be removed.\n\nForwarded emails can be identified by text like \"From:\", \"To:\", \"Sent:\" or \"Subject:\". If you find such content then consider this part of a forwarded email and remove them and all the content that follows.\n\nYou should then reparse the email to extract the Company Name of the user, if available, similarly any addresses in the email should be placed in the appropriate fields of the JSON response. Addresses should be comma separated into their components, i.e. line 1, line 2, line 3, postcode/zip, country and placed in the appopriate field of the address object. If the address does not contains a postcode/zip, move the town/city value to this field. If the address does not contain the country, place a suitable value in this based on the content of the address itself, convert the country value to the ISO 3166 Alpha-2 value.\n\nSimilarly, names and email addresses should be identified and placed in the emailAddresses field.\n\nTelephone numbers should be identified and placed in the telephoneNumbers field. Where possible, format the telephone number as a E.164 international format.\n\nDetect the language of the content placed into the content field. This should not be the location of the user, but the actual language used in the text. If the language is English then you do not need to translate. In this case, place \"en\" in the lang field of the JSON response.\n\nIf the language is NOT english, add a translated version of the content to the translated field in the exact HTML format as the english, and set the original language of the content in the lang field.\n\nReturn as JSON document as per the schema provided.\n\nIf you encouter the text \"## Do not write below this line ##\" remove the line that contains it and any content that follows.\n",
	 	           "text/plain",
	 	           true)
	 	        );
    }

    /**
     * Static fields initialise in textual order, so addressSchema and emailSchema must stay above
     * commentSchema, which embeds them; moved below, commentSchema would capture null.
     */
    private static final AISchema addressSchema = AISchema.builder().type(AISchemaType.OBJECT).required(Arrays.asList("line1","zip","country"))
    		.properties(ImmutableMap.of(
    				"line1", AISchema.builder().type(AISchemaType.STRING).build(),
    				"line2", AISchema.builder().type(AISchemaType.STRING).build(),
    				"line3", AISchema.builder().type(AISchemaType.STRING).build(),
    				"zip", AISchema.builder().type(AISchemaType.STRING).build(),
    				"country", AISchema.builder().type(AISchemaType.STRING).build()
    		)).build();
    
    
    private static final AISchema emailSchema = AISchema.builder().type(AISchemaType.OBJECT).required(Arrays.asList("emailAddress"))
    		.properties(ImmutableMap.of(
    				"emailAddress", AISchema.builder().type(AISchemaType.STRING).build(),
    				"name", AISchema.builder().type(AISchemaType.STRING).build()
    		)).build();
    	    
	/**
	 * JSON shape required from both AI prompts. Only content and lang are required. The other
	 * fields mirror AIContentResponse so that ObjectMapper can bind the reply directly.
	 */
	private static final AISchema commentSchema = AISchema.builder().type(AISchemaType.OBJECT).required(Arrays.asList("content","lang"))
			.properties(ImmutableMap.of(
					"content", AISchema.builder().type(AISchemaType.STRING).build(),
					"lang", AISchema.builder().type(AISchemaType.STRING).build(),
					"translated", AISchema.builder().type(AISchemaType.STRING).build(),
					"companyName", AISchema.builder().type(AISchemaType.STRING).build(),
					"telephoneNumbers", AISchema.builder().type(AISchemaType.ARRAY).items(AISchema.builder().type(AISchemaType.STRING).build()).build(),
					"addresses", AISchema.builder().type(AISchemaType.ARRAY).items(AISchema.builder().type(AISchemaType.OBJECT).items(addressSchema).build()).build(),
					"emailAddresses", AISchema.builder().type(AISchemaType.ARRAY).items(AISchema.builder().type(AISchemaType.OBJECT).items(emailSchema).build()).build()
			)).build();

	@Override
	public AIContentResponse processHtmlEmail(String htmlContent, boolean inteligentClean, Conversation conversation) {
		// Parsed as a full document, so the head, including any title, is present until removed
		// below.
		Document doc = Jsoup.parse(htmlContent);
		
		 // Allow inline images and more advanced formatting
        Safelist safelist = Safelist.relaxed();
        
        // Remove empty paragraphs
        for(Element p : doc.select("p")) {
        	// Only truly empty paragraphs go. A paragraph holding a single whitespace text node
        	// has childNodeSize 1, so it is kept.
        	if(p.childNodeSize() == 0  && StringUtils.isEmpty(p.text().trim())) {
        		p.remove();
        	}
        }
        
        // Remove any title element
        Elements title = doc.select("title");
        if(!title.isEmpty()) {
        	// Removed before cleaning so the title's text cannot reach the cleaned content sent
        	// onward.
        	title.remove();
        }
        
		
		// Must run before Jsoup.clean. The placeholders start with the data protocol, which the
		// safelist below allows for img src, so the placeholders survive cleaning while the real
		// sources wait in the map.
		var privacy = removeImages(doc);
		
		// Safelist.relaxed() builds a new instance on each call, so these additions change only
		// this local safelist.
		String cleaned = Jsoup.clean(doc.html(), safelist
		        .addAttributes("img", "src") // Specifically allow "src" for img tags
		        .addProtocols("img", "src", "data","http","https","width"));
		
		StringBuilder builder = new StringBuilder();
        
        if(inteligentClean) {
        	var toProcess = stripPrivacyContent(privacy, "[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+", cleaned, "[TOKEN]@anon.com");
        	toProcess = stripPrivacyContent(privacy, "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)", toProcess, "https://anon.com/[TOKEN]");
        	var additionalContexts = new ArrayList<AIContext>();
        	// With a conversation, its history is sent as an extra context so the AI can tell
        	// repeated earlier messages from the new part of the email.
        	if(Objects.nonNull(conversation)) {
        		additionalContexts.add(
        			AIContext.temporary(
        					ConversationUtils.generateContent(conversation, "This document contains the history of the conversation."), 
        					"text/html")
        		);
        	} 
        	
        	AIContent content = AIContent.fromText(toProcess);
        	try {
        		log.info("Performing inteligent clean on email");
        		// Any failure here, whether in the AI call, the JSON parse or the restore steps,
        		// is caught below, and the method falls back to the sanitised HTML.
        		String processed = aiService.generateJsonResponse(contextService.getObjectByUUID(CONTEXT_EMAIL_CLEANING), Arrays.asList(content), commentSchema, additionalContexts.toArray(new AIContext[0]));
        		ObjectMapper mapper = new ObjectMapper();
				AIContentResponse response = mapper.readValue(processed, AIContentResponse.class);
				// originalContent keeps the full sanitised email with real image sources,
				// alongside the AI-trimmed content.
				response.setOriginalContent(restoreImages(cleaned, privacy));
				// The privacy map also holds the image placeholders, so this call brings back both
				// masked addresses and links and the image sources the AI kept.
				response.setContent(restorePrivacyContent(privacy, response.getContent()));
				if(StringUtils.isNotBlank(response.getTranslated())) {
					response.setTranslated(restorePrivacyContent(privacy, response.getTranslated()));
				}
				if(Objects.nonNull(response.getEmailAddresses())) {
					for(AIContentEmail addr : response.getEmailAddresses()) {
						// Addresses the AI pulled out are still masked tokens. Each is mapped back
						// through the privacy map, and a value that is not a token is kept as
						// returned.
						addr.setEmailAddress(Objects.toString(privacy.get(addr.getEmailAddress()), addr.getEmailAddress()));
					}
				}
				return response;
			} catch (Throwable e) {
				log.error("Failed to perform inteligent clean on", e);
				// The fallback keeps the full sanitised HTML with placeholder images; the real
				// sources are put back at the end of the method.
				builder.append(cleaned);
			}
        } else {
            // The rule-based path works on plain text: wholeText drops the markup,
            // processPlainComment cuts at the terminator tag and any configured signature line,
            // and convertToHtml escapes the result and turns newlines into br tags.
            var plain = processPlainComment(Jsoup.parse(cleaned).wholeText(), true);
        	builder.append(convertToHtml(plain));
        }
        
        AIContentResponse response =  new AIContentResponse();
        // Both the fallback and rule-based results leave through here. restoreImages reparses the
        // string and returns a whole HTML document, not a fragment.
        response.setContent(restoreImages(builder.toString(), privacy));
        
        return response;
	}

	@Override
	public Map<String, String> removeImages(Document doc) {
		var images = new HashMap<String, String>();		
		for(Element img : doc.select("img")) {
			String id = String.format("data:image/jpeg;base64, %s", Utils.generateRandomAlphaNumericString(8));
			images.put(id, img.attr("src"));
			img.attr("src", id);
		}
		return images;
	}
	
	/**
	 * Restores the content and, only when it is non-blank, the translation of an AI response,
	 * using a map produced by removeImages.
	 */
	public void restoreImages(AIContentResponse response, Map<String, String> embeddedImages) {
		response.setContent(restoreImages(response.getContent(), embeddedImages));
		if(StringUtils.isNotBlank(response.getTranslated())) {
			response.setTranslated(restoreImages(response.getTranslated(), embeddedImages));
		}
	}
	
	/**
	 * Every img in the content is looked up by its current src and given the mapped value, plus
	 * the img-fluid class. The returned string is the full serialised document.
	 */
	private String restoreImages(String content, Map<String, String> embeddedImages) {
		Document doc = Jsoup.parse(content);
		for(Element img : doc.select("img")) {
			String id = img.attr("src");
			String src = embeddedImages.get(id);
			img.attr("src", src);
			img.addClass("img-fluid");
		}
		return doc.toString();
	}

	@Override
	public AIContentResponse processHtmlEmail(String htmlContent, boolean inteligentClean) {
		return processHtmlEmail(htmlContent, inteligentClean, null);
	}
	
	@Override
	public AIContentResponse processComment(String htmlContent, boolean inteligentClean, Conversation conversation, User responder) {
	
		Document doc = Jsoup.parse(htmlContent);
		
		 // Allow inline images and more advanced formatting
        Safelist safelist = Safelist.relaxed();
        
    	// The class is added before sanitising and allowed by the safelist below, so the img-fluid
    	// class survives Jsoup.clean.
    	doc.select("img").addClass("img-fluid");

		var privacy = removeImages(doc);
		
		String cleaned = Jsoup.clean(doc.html(), safelist
		        .addAttributes("img", "src","class") // Specifically allow "src" and "class" for img tags
		        .addProtocols("img", "src", "data", "http","https","width"));
		
		StringBuilder builder = new StringBuilder();
        
        if(inteligentClean) {
        	var toProcess = stripPrivacyContent(privacy, "[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+", cleaned, "[TOKEN]@anon.com");
        	// This URL pattern adds [^"<>]*, so a link inside an attribute such as href="..." is
        	// matched only up to the closing quote and the markup around it stays intact.
        	toProcess = stripPrivacyContent(privacy, "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&][^\"<>]*)", toProcess, "https://anon.com/[TOKEN]");
        	// Moderator status decides the translation direction below and whether the AI's
        	// content or its translation becomes the main content.
        	var moderator = App.bean(ConversationService.class).isModerator(conversation, responder);
        	
        	var additionalContexts = new ArrayList<AIContext>();
        	// A translation instruction is added only for a set, non-English conversation
        	// language. For example, "en-GB" reduces to "en" and adds nothing, while "de" asks for
        	// German when a moderator responds and English otherwise.
        	if(StringUtils.isNotBlank(conversation.getLang()) && !Locale.ENGLISH.getLanguage().equals(Locale.forLanguageTag(conversation.getLang()).getLanguage())) {
        		additionalContexts.add(
    				AIContext.temporary(
    					"The returned content should be translated into " + (moderator ? Locale.forLanguageTag(conversation.getLang()).getDisplayLanguage() : Locale.ENGLISH.getDisplayLanguage()) + " using the exact HTML format and placed in the translated field of the JSON response.", "text/plain")
	        	);
        	}
        	
        	try {
        		log.info("Performing inteligent clean on comment");
        		AIContent content = AIContent.fromText(toProcess);
	        	String processed = aiService.generateJsonResponse(contextService.getObjectByUUID(CONTEXT_COMMENT_CLEANING), Arrays.asList(content), commentSchema, additionalContexts.toArray(new AIContext[0]));
	     		ObjectMapper mapper = new ObjectMapper();
				AIContentResponse response = mapper.readValue(processed, AIContentResponse.class);
				response.setOriginalContent(restoreImages(cleaned, privacy));
				// Moderators keep the AI's cleaned content as the main text, with any translation
				// into the conversation language kept alongside.
				if(moderator) {
					response.setContent(restorePrivacyContent(privacy, response.getContent()));
	     			if(StringUtils.isNotBlank(response.getTranslated())) {
	     				response.setTranslated(restorePrivacyContent(privacy, response.getTranslated()));
	     			}	     			
				} else if(StringUtils.isNotBlank(response.getTranslated())) {
					/* Swap the original and translated content */
					String original = response.getContent();
					// For a non-moderator in a German conversation, the AI returns cleaned German
					// content and an English translation. After the swap, content is the English
					// text and translated is the German original.
					response.setContent(restorePrivacyContent(privacy, response.getTranslated()));	
					response.setTranslated(restorePrivacyContent(privacy, original));
				} else {
     				response.setContent(restorePrivacyContent(privacy, response.getContent()));
     			}
				return response;
			} catch (Throwable e) {
				log.error("Failed to perform inteligent clean on", e);
				// Unlike the email path, images are restored here at once, because the content set
				// at the end of the method is not restored again.
				builder.append(restoreImages(cleaned, privacy));
			}
        } else {
        	builder.append(restoreImages(cleaned, privacy));
        }
        
        AIContentResponse response =  new AIContentResponse();
        response.setContent(builder.toString());
        return response;
	}
	
	

	@Override
	public String stripPrivacyContent(Map<String, String> privacy, String regex, String content, String format) {
		Matcher m = Pattern.compile(regex).matcher(content);
		
		/* Mask each match for privacy reasons */
		while(m.find()) {
			var maskedEmail = format.replace("[TOKEN]",Utils.generateRandomNumericString(8));
			content = content.replace(m.group(), maskedEmail);
			privacy.put(maskedEmail, m.group());
			log.info("Hiding {} for privacy reasons before sending to AI", m.group());
		}
		
		return content;
	}
	
	
	@Override
	public String restorePrivacyContent(Map<String, String> privacy, String content) {
		
		for(String el : privacy.keySet()) {
			content = content.replace(el, privacy.get(el));
		}
		
		return content;
	}

	@Override
	public String processPlainComment(String text, boolean attemptSignatureRemoval) {
		
		try {
			
			var newComment = text;
			
			/* Check for our special tag */
			var idx = text.indexOf("## Do not write below this line ##");
			if(idx>-1) {
				if(log.isInfoEnabled()) {
					log.info(String.format("Found email terminator tag at %d", idx));
				}				
				// Everything from the marker onward is dropped. For example, "Thanks\n## Do not
				// write below this line ##\nold reply" gives "Thanks".
				newComment = text.substring(0, idx).trim();
			}
			
			if(!attemptSignatureRemoval) {
				return newComment.toString();
			}

			BufferedReader reader = new BufferedReader(new StringReader(newComment));
			StringBuffer finalComment = new StringBuffer();
			String line;
			var terminated = false;
			
			while ((line = reader.readLine()) != null) {
				// The configuration is fetched again for each line, so this loop reads the
				// terminator tags as stored at that moment.
				for(String selector : configDatabase.getObject(ConversationConfiguration.class).getEmailTerminatorTags()) {
					if(line.matches(selector)) {
						terminated = true;
						break;
					} 
				}
				if(terminated) {
					break;
				}
				finalComment.append(line);
				// Lines are rejoined with CRLF, so any non-empty output ends with "\r\n" even if
				// the input did not, and an empty input gives an empty string.
				finalComment.append("\r\n");
			}
			return finalComment.toString();
		} catch (IOException e) {
			// The reader wraps an in-memory string, so IOException is rethrown unchecked, not
			// declared.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	@Override
	public String convertToHtml(String input) {
		StringBuilder builder = new StringBuilder();
		var previousWasASpace = false;
		var inTag = false;
		var arr = input.toCharArray();
		for(int i = 0 ; i < arr.length ; i++) {
			char c = arr[i];
			
			// Every second space in a run becomes &nbsp; and resets the flag. Three spaces give "
			// ", "&nbsp;", " ", which keeps the run visible in HTML.
			if(c == ' '){
				if(previousWasASpace){
					builder.append("&nbsp;");
					previousWasASpace = false;
					continue;
				}
				previousWasASpace = true;
			} else {
				previousWasASpace = false;
			}

			switch (c) {
				case '<':
					// Only the literal "<img" prefix is passed through raw. For example, "x<y>"
					// becomes "x&lt;y&gt;", while an img tag keeps its angle brackets.
					if(i + 3 < arr.length && arr[i+1] == 'i' && arr[i+2] == 'm' && arr[i+3] == 'g') {
						builder.append(c);
					} else {
						inTag = true;
						builder.append("&lt;");
					}					
					break;
				case '>':
					if(inTag){
						builder.append("&gt;");
					} else {
						builder.append(c);
					}
					// The flag is cleared on every '>', so a '>' outside an escaped tag is copied
					// unchanged.
					inTag = false;
					break;
				case '"':
					if(inTag){
						builder.append("&quot;");
					} else {
						builder.append(c);
					}
					break;
				case '\n':
					builder.append("<br>");
					break;
				case '\t':
					builder.append("&nbsp; &nbsp; &nbsp;");
					break;
				case '&':
					builder.append("&amp;");
					break;
				default:
					builder.append(c);
			}
		}
		
		var converted = builder.toString();
		// Trailing line breaks are stripped so the HTML does not end in blank lines. "hi\n\n"
		// becomes "hi<br><br>" and then "hi".
		while(converted.endsWith("<br/>")) {
			converted = converted.substring(0,converted.length() - "<br/>".length());
		}
		while(converted.endsWith("<br>")) {
			converted = converted.substring(0,converted.length() - "<br>".length());
		}
		return converted;
	}
		
	@Override
	public String createConversationHistory(Conversation conversation, Map<String,String> tokens) {
		
		var comments = ConversationUtils.generateContent(conversation);
		var doc = Jsoup.parse(comments);
		tokens.putAll(removeImages(doc));
		var privacy = tokens;
		var toProcess = stripPrivacyContent(privacy, "[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+", doc.toString(), "[TOKEN]@anon.com");
		return stripPrivacyContent(privacy, "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&][^\"<>]*)", toProcess, "https://anon.com/[TOKEN]");
	}
	
	@Override
	public String createConversationHistoryDiscardImagesAndPrivacy(Conversation conversation) {
		Map<String,String> tokens = new HashMap<>();
		return createConversationHistory(conversation, tokens);
	}
	
}
