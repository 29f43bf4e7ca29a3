/*
 * Runs the life cycle of support conversations and their comments. It creates conversations, works
 * out their status and dates, sends notification messages, and uses an AI service to classify,
 * summarize, suggest replies, send inactivity reminders and draft knowledge entries. Most of the
 * work happens in persistence listeners registered at startup: a comment's creating listener runs
 * script filters and AI cleaning, and its created listener reclassifies, sets the conversation
 * status, sends emails and schedules AI work thirty seconds later. Tenant setup seeds the AI
 * prompt contexts and saved search filters that later steps look up by fixed identifier. Scheduled
 * entry points move conversations on by date and status type: follow-up, closing, auto-delete and
 * pending reminders.
 */
package com.elvevik.plugins.conversations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.elvevik.api.app.App;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.files.FileAttachmentService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.UUIDDocument;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.SortOrder;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.ui.Html;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ai.AIContent;
import com.elvevik.plugins.ai.AIContext;
import com.elvevik.plugins.ai.AIContextService;
import com.elvevik.plugins.ai.AISchema;
import com.elvevik.plugins.ai.AISchemaType;
import com.elvevik.plugins.ai.AIService;
import com.elvevik.plugins.ai.search.AISearchFilter;
import com.elvevik.plugins.ai.search.AISearchFilterService;
import com.elvevik.plugins.conversations.kb.KBEntry;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.starters.conversation.NewConversationTemplate;
import com.elvevik.plugins.conversations.starters.conversation.NewModeratorConversationTemplate;
import com.elvevik.plugins.conversations.starters.email.EmailConversationStarter;
import com.elvevik.plugins.conversations.status.Status;
import com.elvevik.plugins.conversations.status.StatusType;
import com.elvevik.plugins.conversations.topics.Category;
import com.elvevik.plugins.conversations.topics.Topic;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerAIContextExtender;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.email.EmailNotificationService;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.templates.MessageService;
import com.elvevik.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.bouncycastle.util.encoders.Base64;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Conversation persistence comes from the inherited UUID object service, whose objectDatabase,
 * saveOrUpdate, getObjectByUUID and user-context helpers are used throughout. TenantAware supplies
 * initializeTenant for per-tenant seeding. StartupAware supplies onApplicationStartup, where the
 * event listeners are registered.
 */
@Service
public class ConversationServiceImpl extends AbstractUUIDObjectServceImpl<Conversation> implements ConversationService, TenantAware, StartupAware {

	public static final String EMAIL_TERMINATOR_TAG = "## Do not write below this line ##";

	static Logger log = LoggerFactory.getLogger(ConversationServiceImpl.class);
	
	/**
	 * Fixed identifiers of the AI prompt contexts. Each one is written by initializeTenant and
	 * read back through contextService.getObjectByUUID, so a value changed here must match in both
	 * places.
	 */
	private final static String CONTEXT_TOPIC_CLASSIFICATION = "d47bb0bc-c4e2-460d-8544-fb4def34e5b4";
	private final static String CONTEXT_SUMMARIZE = "4f69a76c-fe2d-4919-a19a-942a10fb3df4";
	private final static String CONTEXT_SUGGEST_RESPONSE = "5be1d86b-78eb-44b0-af7c-bbb57b02a0b8";
	private final static String CONTEXT_PENDING_REMINDER = "35f268ae-a08f-4d90-8d90-2fa9cdd7ca3c";
	private final static String CONTEXT_EXTRACT_KNOWLEDGE = "31d510bc-0c67-4e86-9177-d06f8a38c303";

	@Autowired
	private EventService eventService; 
	
	@AutowiredExtension
	private MessageService messageService; 
	
	@Autowired
	private QueueService queueService;
	
	@AutowiredExtension
	private EmailNotificationService emailService; 
	
	@Autowired
	private RoleService roleService;

	/**
	 * Single configuration record for the plugin; notifyRequestor reads its reply threshold in
	 * minutes.
	 */
	@Autowired
	private SingletonObjectDatabase<ConversationConfiguration> ticketConfig;

	/**
	 * Comments are stored apart from conversations and linked through the conversation.uuid field,
	 * which every comment query below filters on.
	 */
	@Autowired
    private TenantAwareObjectDatabase<Comment> commentDatabase; 

	@Autowired
	private TemplateService templateService; 
	
	@Autowired
	private TenantAwareObjectDatabase<Status> statusDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<Topic> topicDatabase; 
	
	@Autowired
	private TenantAwareObjectDatabase<Category> categoryDatabase; 
	
	@Autowired
	private AutomatedMessageService automationService; 
	
	@Autowired
	private CustomerService customerService;
	
	/**
	 * Holds the BeanShell script filters that checkFilters runs, in list order, against every new
	 * comment.
	 */
	@Autowired
	private TenantAwareObjectDatabase<CommentFilter> filterDatabase; 
	
	@Autowired
	private CommentProcessingService commentProcessing; 
	
	@Autowired
	private PermissionService permissionService; 
	
	@AutowiredExtension
	private AIService aiService; 
	
	@AutowiredExtension
	private AIContextService contextService; 
	
	@AutowiredExtension
	private AISearchFilterService filterService; 

	@Autowired
	private TenantAwareObjectDatabase<KBEntry> kbDatabase;
	
	/**
	 * Email conversation starters, read only to gather helpdesk mailbox addresses.
	 */
	@Autowired
	private TenantAwareObjectDatabase<EmailConversationStarter> starterDatabase; 

	@Autowired
	private FileAttachmentService attachmentService; 
	
	@Autowired
	private SchedulerService schedulerService;
	
	/**
	 * Message template keys handed to messageService.sendMessage; each names the template used for
	 * one kind of notification.
	 */
	public static final String MESSAGE_REQUESTER_NEW_TICKET = "ticketService.requesterNewTicket";
	public static final String MESSAGE_REQUESTER_NEW_COMMENT = "ticketService.requesterNewComment";
	public static final String MESSAGE_REQUESTER_TICKET_CLOSED = "ticketService.requesterTicketClosed";
	public static final String MESSAGE_REQUESTER_CC_ADDED = "ticketService.requesterCCAdded";
	public static final String MESSAGE_REQUESTER_CHANGED = "ticketService.requesterChanged";
	public static final String MESSAGE_REQUESTER_OUT_OF_HOURS = "ticketService.outOfHours";
	public static final String MESSAGE_REQUESTER_AUTO_CLOSE = "ticketService.autoClose";
	public static final String MESSAGE_UPDATE_REJECTED = "ticketService.rejected";
	public static final String MESSAGE_QUEUE_NEW_TICKET = "ticketService.queueNewTicket";
	public static final String MESSAGE_QUEUE_NEW_COMMENT = "ticketService.moderatorNewComment";
	public static final String MESSAGE_QUEUE_PRINCIPAL_ASSIGNMENT = "ticketService.moderatorAssignment";

	public static final String MENU_TICKETS = "ticketMenu";
	
	/**
	 * Identifiers of the saved conversation search filters seeded in initializeTenant.
	 */
	private static final String FILTER_CLOSING = "1bf4599d-a8d0-4206-943e-95ffab87598d";
	private static final String FILTER_CLOSED = "570847e1-0a4b-4da5-976f-dbcb692c7e73";
	private static final String FILTER_NEW = "56b4f092-0387-4491-8f04-08ccc95742e3";
	private static final String FILTER_OPEN = "a630f2a3-9bae-4d5e-b8df-5711f334f8a6";
	private static final String FILTER_INACTIVE = "c71c62d0-ff80-4dde-bbd0-d4243ccc51c2";
	private static final String FILTER_ALL = "aaa62cc6-4302-457d-b534-d569005f892f";
	private static final String FILTER_MY = "e6e91b4f-a5b1-4177-bef6-a6dbaea75512";
	private static final String FILTER_MY_OPEN = "77121b4c-219c-41e9-b1aa-c55d53d1f0e5";
	
	private static final String KB = "KB";
	
	/**
	 * Attachment limits used by extractKnowledge and suggestResponse. The text limit is a running
	 * total over all .txt and .log files of one comment; the image limit applies to each image on
	 * its own.
	 */
	private static final long MAX_TEXT_SIZE = Utils.fromByteSize("1MB"); 
	private static final long MAX_IMAGE_SIZE = Utils.fromByteSize("4MB");
	
	Map<String,Pattern> cachedPatterns = new HashMap<>();

	/**
	 * True only while createConversation saves the first comment, and only on that thread. The
	 * comment and conversation listeners read it to skip update notifications and to keep the new
	 * conversation in a New status.
	 */
	ThreadLocal<Boolean> creatingConversation = ThreadLocal.withInitial(() -> Boolean.FALSE);
	
	@Override
	protected Class<Conversation> getResourceClass() {
		return Conversation.class;
	}
	
	/**
	 * Builds an empty conversation for a form template by calling the template class's no-argument
	 * constructor through reflection. When the current user has a default queue, it fills in the
	 * queue, the queue's default or first New status and a fixed starting topic. In a user context
	 * it also assigns the conversation to a moderator creating it. Without a default queue the
	 * bare object is returned. Reflection failures are rethrown as ObjectException.
	 */
	@Override
	public UUIDDocument createNew(ObjectTemplate template) {
		try {
			Conversation c = (Conversation)templateService.getTemplateClass(template.getResourceKey()).
					getConstructor().newInstance();
			Queue queue = queueService.getDefaultQueue(getCurrentUser());
			if(Objects.nonNull(queue)) {
				c.setQueue(queue);
				// A system context has no real person to assign, so assignment only happens for an
				// interactive moderator.
				if(!hasSystemContext() && isModerator(c) ) {
					c.setAssignee(getCurrentUser());
				}
				if(Objects.nonNull(queue.getDefaultNewStatus())) {
					c.setStatus(queue.getDefaultNewStatus());
				} else {
					c.setStatus(queueService.getQueueStatus(queue, StatusType.New));
				}
				// The comment-created listener checks for this same topic identifier. A
				// conversation still on it is sent for AI classification when a non-moderator
				// comments.
				c.setTopic(topicDatabase.get("301ce375-18da-4353-bda9-3feec86c6aac", Topic.class));
			}
			return c;
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new ObjectException(e.getMessage(), e);
		}
		
	}
	
	/**
	 * Seeds per-tenant defaults: five AI prompt contexts and eight conversation search filters.
	 * Each uses createIfNotExisting with a fixed identifier, so running this again for a tenant
	 * keeps the records it finds instead of adding copies.
	 */
	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		
		// The JSON layout this prompt asks for must keep the keys no_changes, updates, type,
		// scope, name, uuid, content and reasoning. extractKnowledge maps the reply onto
		// AIExtractKnowledge and switches on the literal type values ADD and UPDATE and the scope
		// values TOPIC, CATEGORY and QUEUE.
		contextService.createIfNotExisting(AIContext.from(CONTEXT_EXTRACT_KNOWLEDGE, "Conversations: Extract Knowledge", """
				Role: You are a Privacy-First Knowledge Architect. Your task is to extract business intelligence from a 
				moderator's email response and integrate it into a structured Knowledge Base (KB).
				
				Inputs:
				    Conversation History: You will be supplied with a document that contains the entire history of the conversation thus far. 
				    
				    Latest Response: Within the conversation history the most recent comment will be the moderators new update. 
				    
				    Existing Knowledge: On or more documents that contain knowledge either provided directly by the user, or generated via this process.
				
				Task 1: Sanitize & Anonymize (Strict) You must strip all PII (Personally Identifiable Information).
				
				    Replace specific names with "The customer."
				
				    Replace specific addresses with general regions (if relevant) or remove them.
				
				    Remove phone numbers, email addresses, order IDs, and tracking numbers.
				
				    Zero-Disclosure Policy: Never include information that belongs specifically to one individual's private circumstances. Only extract "Evergreen" business rules.
				
				Task 2: Knowledge Extraction & Categorization Identify if the moderator's response contains:
				    
				    New Fact: Something not in the Existing KB.
				
				    Correction: Something that contradicts the Existing KB.
				    
				    Redundancy: Something already fully covered.
				    
				    Name: If you are returning knowledge to add, or update, then provide a suitable name for this knowledge entry. You should always preceed the name
				    with "Knowledge: ", for example if the knowledge relates to a delivery policy, return "Knowledge: Delivery Policy"
				    
				    Scope: Determine the scope of the knowledge. The conversation will have been allocated a Topic, Category and Queue for which you will
				    have been provded the current values and their descriptions. Return the scope that any new knowledge should be allocated to.
				    
				Task 3: Output Format (JSON Only) Return a JSON object with this structure:
				JSON
				
				{
				  "no_changes": true/false,
				  "updates": [
				    {
				      "type": "ADD" | "UPDATE",
				      "scope": "TOPIC" | "CATEGORY" | "QUEUE",
				      "name": "If a specific document is being updated, the name of that document, otherwise a name for the document being added",
				      "uuid": "If updating, the document identifier that contained the knowledge that is being updated. You can only update knowledge that has an identifier",
				      "content": "The generalized, sanitized business rule.",
				      "reasoning": "The reasoning for the addition or update" 
				    }
				  ]
				}
				
				If no new or updated knowledge is found, return {"no_changes": true, "updates": []}.
				
				""", "text/plain", true));
		
		// configureConversation looks up the queue, topic and category by the exact names
		// returned. It passes the priority text to ConversationPriority.valueOf, so the priority
		// words listed in the prompt must match the enum constant names or the priority is left
		// unchanged.
		contextService.createIfNotExisting(AIContext.from(CONTEXT_TOPIC_CLASSIFICATION, "Conversations: Topic Classification", """
				You are a customer service representative and are tasked with organizing the messages we receive into message queues so 
				that the most appropriate person can deal with the message. I would like you to select and return the name of the Queue using the queue field of the provided 
				JSON schema.
				
				You also need to select the Topic from our list of supported topics. These are provided to you in the request along with the content
				of the message. If you can match a Topic from our list then return the name of the Topic using the topic field of the passed JSON schema.
				
				You also need to select the Category from our list of supported categories. These are provided to you in the request along with the content
				of the message. If you can match a Category from our list then return the name of the Category using the category field of the passed JSON schema.
				
				You must also select the priorty to place on the conversation. Priorities determine how quickly we respond and so should be selected based on 
				the urgency of the issue described. If you are unable to determine a priority, then select the Normal priority. 
				
				The priorities you can select from are:
					Low -  For responses that do not need a response or where the response will not impact business operations.
								
					Normal - Apply this for configuration help and issues that will likey be resolved through additional configuration of the software.
										  
					High - Apply this for issues where a bug is suspected, or where the issue reported is demonstrating that there is something wrong with the software, but the software is still functional.
						  	
					Urgent - Apply this priority to system down events where the software is not functional where a fast response is required by our team.
				
				Do not include any other comments.
				
				""", "text/plain", true));
		
		// summarise strips html code fences from whatever text this prompt produces before storing
		// it as the conversation summary.
		contextService.createIfNotExisting(AIContext.from(CONTEXT_SUMMARIZE, "Conversations: Summarize", """
				You are a very professional document summarization specialist. You will receive a markdown document to summarize.
				
				Format your output as a HTML document, summarise as consisely as possible, without using headers.
				
				Just return the summarisation, nothing more.
				""", "text/plain", true));
		
		// suggestResponse acts on the reply fields. Any confidence above zero produces a comment;
		// a score of 4 is posted publicly only when the queue allows confident responses; close
		// set to true posts a public comment carrying the queue's Closing status.
		contextService.createIfNotExisting(AIContext.from(CONTEXT_SUGGEST_RESPONSE, "Conversations: Suggest Response", """
				You are a customer service agent that is tasked with providing a response in a conversation. You will be provided with 
				the HTML text of the conversation so far, and generate a suitable response based on the conversation, and the additional knowledge supplied
				to you in this request.
				
				Generate a HTML formatted response without html or body tags and place into the response field of the attached JSON schema. Your response
				should be concise and be formulated based on the previous conversation supplied and your knowledge of the issues
				contained in the conversation.
				
				After generating the response, you must provide a detailed analysis of your answer. Placing the confidence score for your answer
				in the "confidence" field of the JSON schema provided and human readble analysis in the "rationale" field. 
				
				You should also include in your rationale the following items if appropriate.
				
				- Include any assumptions you have made
				- Provide a list of external sources you used.
				- If the confidence is low or requires review then identify areas where additional information could be supplied to you next 
				time around that would help you provide a better and more confident response.
				
								
				**[CONFIDENCE SCORE DEFINITIONS]**
				- 4: Ready to send. Based directly on provided knowledge or conversation history.
				- 3: Review required. Likely correct but makes minor assumptions.
				- 2: Significant review required. Based on limited information, inferences must be fact-checked.
				- 1: Do not send. Knowledge base does not contain relevant information.	
				
				If the issue should be closed, because it has reached a final conclusion, or the customer requests that it be closed, 
				then set the close boolean field of the JSON response to a true value. 
				
				You are generating a comment that is part of a wider conversation so the content when concatenated together needs to flow 
				like a normal conversation. Therefore, when generating your response, do not include a "Hi <name>" or close the ticket off
				with a "Regards" or "Thanks".  This helps the readability of the conversation when emailed or being read by our team.
				
				If the confidence score is 4: Ready to send, then ensure your response contains a disclaimer that the response has been 
				automatically generated by AI and that is will be reviewed and potentially followed up by a human after review.
				
				""", "text/plain", true));
		
		// processPendingConversations requires the respond and response fields. When respond is
		// false nothing is posted for that conversation.
		contextService.createIfNotExisting(AIContext.from(CONTEXT_PENDING_REMINDER, "Conversations: Inactive Reminder", """
				You are a customer service agent that is tasked with following up with a customer that has failed to respond to a previous inquriy. 
				
				You will be provided with the HTML text of the conversation so far, and should decide, based on the conversation, 
				and the additional knowledge supplied to you in this request, whether a follow up is needed.
				
				If you do need to follow up with a response, set the respond field of the attached JSON schema to true, otherwise set it to false.
				
				In the case that you have enough information, generate a HTML formatted response, without html or body tags, and place the formatted 
				text into the response field of the attached JSON schema. Your response should be concise and be formulated based on the previous 
				requests by customer service agents. If any specific information was requested, ensure you ask for that information again. 
				
				You should also include in your response that this is an automated response by an AI agent and that if the customer has resolved
				their issue then they should respond accordingly so we can close the conversation. 		
				
				Do not use any greeting in your response, for example, "Hi user", but you may sign off the response with a thank you.			
				
				""", "text/plain", true));
		
		// Each filter is a JSON set of groups whose field conditions are joined by the group's
		// operation. The status filters compare against status names such as Open, so they match
		// only statuses with exactly those names. The _CURRENT_USER_UUID_ value is a placeholder
		// string matched against the assignee field.
		filterService.createIfNotExisting(AISearchFilter.from(FILTER_MY, "My Conversations", "All conversations with an open status", """
				{   "expires": null,
				       "groups": [
				       { "operation": "AND",
				         "fields": [{
				            "type": "EQUALS",
				            "searchField": "assignee",
				            "searchValue": ["_CURRENT_USER_UUID_"]
				         }]
				       }
				       ]
				   }
				""", true, "conversations" ));
		
		filterService.createIfNotExisting(AISearchFilter.from(FILTER_MY_OPEN, "My Open Conversations", "All conversations with an open status", """
				{   "expires": null,
				       "groups": [
				       { "operation": "AND",
				         "fields": [{
				            "type": "EQUALS",
				            "searchField": "status",
				            "searchValue": ["Open"]
				         },{
				            "type": "EQUALS",
				            "searchField": "assignee",
				            "searchValue": ["_CURRENT_USER_UUID_"]
				         }]
				       }
				       ]
				   }
				""", true, "conversations" ));
		
		// An empty groups array puts no condition on the search, so this filter lists every
		// conversation.
		filterService.createIfNotExisting(AISearchFilter.from(FILTER_ALL, "All Conversations", "All conversations", """
				{   "expires": null,
				       "groups": []
				   }
				""", true, "conversations" ));
		
		filterService.createIfNotExisting(AISearchFilter.from(FILTER_OPEN, "All Open Conversations", "All conversations with an open status", """
				{   "expires": null,
				       "groups": [
				       { "operation": "AND",
				         "fields": [{
				            "type": "EQUALS",
				            "searchField": "status",
				            "searchValue": ["Open"]
				         }]
				       }
				       ]
				   }
				""", true, "conversations" ));
		
		filterService.createIfNotExisting(AISearchFilter.from(FILTER_NEW, "All New Conversations", "All conversations with a new status", """
				{   "expires": null,
				       "groups": [
				       { "operation": "AND",
				         "fields": [{
				            "type": "EQUALS",
				            "searchField": "status",
				            "searchValue": ["New"]
				         }]
				       }
				       ]
				   }
				""", true, "conversations" ));
		
		// Here the group uses OR, so a conversation matches when its status is named either Follow
		// Up or Pending.
		filterService.createIfNotExisting(AISearchFilter.from(FILTER_INACTIVE, "All Inactive Conversations", "All conversations with a new status", """
				{   "expires": null,
				       "groups": [
				       { "operation": "OR",
				         "fields": [{
				            "type": "EQUALS",
				            "searchField": "status",
				            "searchValue": ["Follow Up"]
				         },{
				            "type": "EQUALS",
				            "searchField": "status",
				            "searchValue": ["Pending"]
				         }]
				       }
				       ]
				   }
				""", true, "conversations" ));
		
		filterService.createIfNotExisting(AISearchFilter.from(FILTER_CLOSED, "All Closed Conversations", "All conversations with a closed status", """
				{   "expires": null,
				       "groups": [
				       { "operation": "AND",
				         "fields": [{
				            "type": "EQUALS",
				            "searchField": "status",
				            "searchValue": ["Closed"]
				         }]
				       }
				       ]
				   }
				""", true, "conversations" ));		
		
		filterService.createIfNotExisting(AISearchFilter.from(FILTER_CLOSING, "All Closing Conversations", "All conversations with a closing status", """
				{   "expires": null,
				       "groups": [
				       { "operation": "AND",
				         "fields": [{
				            "type": "EQUALS",
				            "searchField": "status",
				            "searchValue": ["Closing"]
				         }]
				       }
				       ]
				   }
				""", true, "conversations" ));		
	}
	
	/**
	 * Builds the classification request text listing the choices the AI may return. Queues appear
	 * when they have a description or are the system queue; the system queue gets fixed fallback
	 * wording instead of its description. Topics appear only with a non-blank description, and
	 * every category is listed. For example a queue named Billing described as Invoices adds the
	 * line Billing - Invoices followed by a blank line.
	 */
	private String generateClassificationPrompt() {

		StringBuilder builder = new StringBuilder();
		builder.append("");
		builder.append("\n\n");
		
		builder.append("The Queues available are:\n\n");
		for(Queue queue : queueService.allObjects()) {
			// The system queue is always offered, even with no description, so the AI has a
			// default queue to fall back on.
			if(StringUtils.isNotBlank(queue.getDescription()) || queue.isSystem()) {
				builder.append(queue.getName());
				builder.append(" - ");
				if(queue.isSystem()) {
					builder.append("This is the default message queue that should be selected if there are no other suitable queues");
				} else {
					builder.append(queue.getDescription());
				}
				builder.append("\n\n");
			}
		}
		
		builder.append("\n\n\n\n");
		builder.append("The Topics available are:\n\n");
		for(Topic topic : topicDatabase.list(Topic.class)) {
			if(StringUtils.isNotBlank(topic.getDescription())) {
				builder.append(topic.getName());
				builder.append(" - ");
				builder.append(topic.getDescription());
				builder.append("\n\n");
			}
		}
		
		builder.append("\n\n\n\n");
		builder.append("The Categories available are:\n\n");
		for(Category cat : categoryDatabase.list(Category.class)) {
			builder.append(cat.getName());
			builder.append(" - ");
			builder.append(cat.getDescription());
			builder.append("\n\n");
		}
		
		return builder.toString();
	
	}
	
	/**
	 * Asks the AI to pick a queue, topic, category and priority for the conversation, then applies
	 * them to the passed object without saving it; the comment-created listener saves it
	 * afterwards. The history sent has images and private content removed, and each
	 * CustomerAIContextExtender bean adds a customer context. Any failure is logged and reported
	 * as false, leaving the conversation with whatever was set before the failure.
	 */
	private boolean configureConversation(Conversation c, String content) {
				
		try {
			
			// Sent as a temporary HTML context rather than as the prompt, so the classification
			// prompt text stays the same for every conversation.
			String contents = commentProcessing.createConversationHistoryDiscardImagesAndPrivacy(c);
			
			List<AIContext> additional = new ArrayList<>();
			additional.add(AIContext.temporary(contents, "text/html"));
			
			// getLastComment returns null when there is no public comment. A null here fails when
			// an extender asks for its responder, and the outer catch then returns false.
			Comment last = getLastComment(c);
			
			for(CustomerAIContextExtender ext : App.beans(CustomerAIContextExtender.class)) {
				additional.add(ext.getCustomerContext(c.getCustomer(), last.getResponder()));
			}
			
			// All four fields are required strings in the schema, so the parsed AIClassification
			// always has values to look up, though they may not name anything that exists.
			String response = aiService.generateJsonResponse(contextService.getObjectByUUID(CONTEXT_TOPIC_CLASSIFICATION),
					generateClassificationPrompt(), 
					Collections.emptyList(), 
					AISchema.builder()
							.type(AISchemaType.OBJECT)
							.properties(ImmutableMap.of("queue", 
							AISchema.builder().type(AISchemaType.STRING).build(), 
							"topic", AISchema.builder().type(AISchemaType.STRING).build(), 
							"category", AISchema.builder().type(AISchemaType.STRING).build(), 
							"priority", AISchema.builder().type(AISchemaType.STRING).build())
							).required(Arrays.asList("queue", "topic", "priority", "category")).build(), 
							additional.toArray(new AIContext[0]));							
			
			if(log.isInfoEnabled()) {
				log.info("AI classification response is {}", response);
			}
			
			ObjectMapper m = new ObjectMapper();
			AIClassification ai = m.readValue(response, AIClassification.class);
			
			c.setQueue(queueService.getQueueByName(ai.getQueue()));
			
			// valueOf needs the exact constant name. A reply of High works, while high or an empty
			// value throws; the error is swallowed and the priority keeps its previous value.
			try {
				c.setPriority(ConversationPriority.valueOf(ai.getPriority()));
			} catch(Throwable e) {
			}
			
			// An unknown topic name falls back to the topic flagged as system. The category below
			// follows the same rule.
			try {
				c.setTopic(topicDatabase.get(Topic.class, SearchField.eq("name", ai.getTopic())));
			} catch(ObjectNotFoundException onfe) {
				log.warn("Could not find topic with name {}", ai.getTopic());
				c.setTopic(topicDatabase.get(Topic.class, SearchField.eq("system", true)));
			}
			
			try {
				c.setCategory(categoryDatabase.get(Category.class, SearchField.eq("name", ai.getCategory())));
			} catch(ObjectNotFoundException onfe) {
				log.warn("Could not find category with name {}", ai.getCategory());
				c.setCategory(categoryDatabase.get(Category.class, SearchField.eq("system", true)));
			}
			
			return true;
		} catch(Throwable e) {
			log.error("Failed to classify conversation due to AI error", e);
			return false;
		}
		
		
	}
	
	/**
	 * Registers the listeners that drive conversations. The conversation creating listener sets
	 * defaults and the ticket number; the updating listener sets dates; the updated listener sends
	 * change notices. The comment creating listener filters and cleans text; the comment created
	 * listener sets status, sends emails and schedules AI work.
	 */
	@Override
	public void onApplicationStartup() {
		
		// Runs before a new conversation is stored. It assigns a moderator creator to themselves,
		// strips one reply prefix from the subject, copies the requestor's customer and allocates
		// the next ticket number. The catch covers the whole block, so an ObjectNotFoundException
		// from any earlier step also lands there.
		eventService.creating(Conversation.class, (e)-> {
			
			// Check if moderator
			try {
				if(Objects.isNull(e.getObject().getAssignee()) 
						&& !hasSystemContext() 
						&& isModerator(e.getObject())) {
					e.getObject().setAssignee(getCurrentUser());
				}
				
				// Strip the RE:, FWD: or AW: prefix
				if(e.getObject().getSubject().toUpperCase().startsWith("RE:")) {
					e.getObject().setSubject(e.getObject().getSubject().substring(3).trim());
				} else if(e.getObject().getSubject().toUpperCase().startsWith("FWD:")) {
					e.getObject().setSubject(e.getObject().getSubject().substring(4).trim());
				} else if(e.getObject().getSubject().toUpperCase().startsWith("AW:")) {
					e.getObject().setSubject(e.getObject().getSubject().substring(3).trim());
				}
				
				updateCustomerFromRequestor(e.getObject());
				
				// Ticket numbers start above a floor of 12000000. With a current maximum of
				// 12000041 the new number is 12000042; with a maximum of 500 it is 12000001. When
				// no conversation exists yet, max throws and the catch sets exactly 12000000.
				Conversation c = objectDatabase.max(Conversation.class, "ticketId");
				e.getObject().setTicketId(Math.max(c.getTicketId().intValue(), 12000000) + 1);
			} catch (ObjectNotFoundException e1) {
				e.getObject().setTicketId(12000000);
			}
			
		});
		
		// While createConversation is saving the first comment, the conversation saves made by the
		// comment listeners skip these change notices.
		eventService.updated(Conversation.class, (e)-> {
			if(!creatingConversation.get()) {
				fireNonStandardEvents(e.getPrevious(), e.getObject());
			}
		});
		
		// Runs before an update is stored, so the customer and the close or follow-up dates set
		// here are saved in the same write.
		eventService.updating(Conversation.class, (e) -> {
			updateCustomerFromRequestor(e.getObject());
			configureEvents(e.getObject(), e.getPrevious());
		});
		
		// Runs after a comment is stored. In order it may classify the conversation, delete
		// pending AI suggestions, pick the conversation status, save the conversation, send
		// emails, and schedule AI work thirty seconds later. The conversation is loaded fresh by
		// the comment's reference, so this instance, not any caller's copy, carries the new
		// status.
		eventService.created(Comment.class, (e)-> {
			
			Conversation conversation = getObjectByUUID(e.getObject().getConversation().getUuid());
			updateCustomerFromRequestor(conversation);
			
			// Classification happens only while the topic is missing or still the fixed starting
			// topic, and only for a non-moderator's comment. Once the AI or a moderator has set
			// another topic, later comments are not reclassified.
			if( (Objects.isNull(conversation.getTopic()) 
					|| conversation.getTopic().getUuid().equals("301ce375-18da-4353-bda9-3feec86c6aac") )
					&& !isModerator(conversation, e.getObject().getResponder())) {
				configureConversation(conversation, ConversationUtils.generateContent(conversation)); 
			} 
			
			Comment comment = e.getObject();
			// isModerator(conversation) checks the current user, while the responder test leaves
			// out the queue's agent user, so AI-posted comments never delete suggestions.
			if(isModerator(conversation) 
					&& Objects.nonNull(comment.getResponder()) 
					&& !comment.getResponder().equals(conversation.getQueue().getAgentUser())) {
				// A moderator has manually commented, so delete all the AI suggested responses, there can be only one active at a time
				for(Comment c : commentDatabase.list(Comment.class, SearchField.eq("conversation.uuid", conversation.getUuid()), SearchField.eq("suggested", true))) {
					commentDatabase.delete(c);
				}
			}
			
			// Status rule in order. With no assignee the status is the first New status. A
			// moderator or agent comment that carries a status and is not final sets that status.
			// The first comment of a conversation being created keeps it New. Anything else
			// reopens it. For example a customer reply on an assigned conversation gives Open,
			// while a moderator reply marked Pending gives Pending.
			if(Objects.isNull(conversation.getAssignee())) {
				conversation.setStatus(getFirstNewStatus(conversation.getQueue()));
			} else if(Objects.nonNull(comment.getCommentStatus()) && !comment.getFinalComment() && (isModerator(conversation, comment.getResponder()) 
					|| Objects.nonNull(comment.getResponder()) && comment.getResponder().equals(conversation.getQueue().getAgentUser())) ) {
				conversation.setStatus(statusDatabase.get(comment.getCommentStatus().getUuid(), Status.class));
			} else if(creatingConversation.get()) {
				conversation.setStatus(getFirstNewStatus(conversation.getQueue()));
			} else {
				conversation.setStatus(getFirstOpenStatus(conversation));
			}
			
			saveOrUpdate(conversation);
			
			// Also moves the conversation to Closing when the comment is flagged final.
			fireCommentEmails(conversation, e.getObject());
			
			// A non-moderator comment on a queue that suggests responses schedules
			// suggestResponse. A comment from a human moderator schedules knowledge extraction.
			// The agent user counts as a moderator, so its own comments schedule neither.
			boolean moderator = isModerator(conversation, e.getObject().getResponder());
			boolean isAutomated = e.getObject().getResponder().equals(conversation.getQueue().getAgentUser());
			if(conversation.getQueue().getSuggestResponse() && !moderator) {
				log.info("Scheduling response suggestion for conversation {}", conversation.getSubject());
				// The scheduled task captures this conversation instance and uses it thirty
				// seconds later without reloading it.
				schedulerService.scheduleLocallyIn(() -> {
					suggestResponse(conversation);
				}, Duration.ofSeconds(30));
			} else if(moderator && !isAutomated) {
				log.info("Extracting new knowledge from conversation update {}", conversation.getSubject());
				schedulerService.scheduleLocallyIn(() -> {
					extractKnowledge(conversation, comment);
				}, Duration.ofSeconds(30));
			}
		});
		
		// Runs before a comment is stored. Script filters go first and can reject the comment by
		// throwing. AI cleaning or translation runs next, then updateConversation, which may also
		// reject the comment or send an out-of-hours notice.
		eventService.creating(Comment.class, (e)-> {
			
			checkFilters(e.getObject());
			
			Conversation c = getObjectByUUID(e.getObject().getConversation().getUuid());
			
			// Cleaning applies only to comments not already marked processed, and only when the
			// conversation has no starter or its starter enables intelligent cleaning. Comments
			// created by this class with processed set to true skip it.
			if(!e.getObject().getProcessed() && (Objects.isNull(c.getStarter()) || Objects.nonNull(c.getStarter()) && c.getStarter().getUseInteligentClean()) ) {
				String originalText = e.getObject().getHtmlText();
				e.getObject().setOriginalText(originalText);
				// Because && binds tighter than ||, text is processed when the responder is
				// neither a moderator nor the agent user, or whenever the queue processes
				// moderator comments.
				if(!isModerator(c, e.getObject().getResponder()) 
						&& !e.getObject().getResponder().equals(c.getQueue().getAgentUser())
						|| c.getQueue().getProcessModeratorComments()) {
					AIContentResponse response = commentProcessing.processComment(
							originalText, 
							Objects.nonNull(c.getStarter()) ? c.getStarter().getUseInteligentClean() : true, 
							c,
							e.getObject().getResponder());
					// A translation, when present, becomes the visible text and the cleaned text
					// is kept as the translated text. Otherwise the cleaned content is used, and
					// if that is blank the original content is used. The untouched input is kept
					// in originalText in every case.
					if(StringUtils.isNotBlank(response.getTranslated())) {
						e.getObject().setHtmlText(response.getTranslated());
						e.getObject().setTranslatedText(response.getContent());
					} else if(StringUtils.isNotBlank(response.getContent())) {
						e.getObject().setHtmlText(response.getContent());
					} else {
						e.getObject().setHtmlText(response.getOriginalContent());
					}
				}
			}
			
			updateConversation(c, e.getObject(), e.getObject().getResponder());				
			
		});
	}
	
	/**
	 * Sends a moderator's latest comment, with the conversation history, to the AI and turns any
	 * new or corrected knowledge it returns into draft AI contexts. The live contexts of the
	 * queue, topic and category go with the request so the AI can compare against current
	 * knowledge. Every failure, including unreadable replies, is only logged.
	 */
	private void extractKnowledge(Conversation conversation, Comment lastComment) {
		
		try {
			
			String content = commentProcessing.createConversationHistoryDiscardImagesAndPrivacy(conversation);
			
			// Only contexts marked live are sent; drafts produced by earlier runs are left out.
			List<AIContext> contexts = new ArrayList<>();
			conversation.getQueue().getResponseContexts().stream().
			filter(c ->  c.isLive()).forEach(c -> contexts.add(c));
			conversation.getTopic().getResponseContexts().stream().
			filter(c ->  c.isLive()).forEach(c -> contexts.add(c));
			if(Objects.nonNull(conversation.getCategory())) {
				conversation.getCategory().getResponseContexts().stream().
				filter(c ->  c.isLive()).forEach(c -> contexts.add(c));
			}
			
			List<AIContent> additionalContent = new ArrayList<>();
			additionalContent.add(AIContent.fromText(content));
			
			// Inline data-URI images from the comment's HTML are added before file attachments.
			processInlineImages(lastComment, additionalContent);

			List<FileAttachment> toProcess = new ArrayList<>();
			
			long logSize = 0l;
			int numImages = 0;
			
			if(Objects.nonNull(lastComment.getAttachments())) {
				// Any .zip or .tar.gz stops extraction without posting any comment. Text files
				// add up against MAX_TEXT_SIZE: three 400KB logs pass the
				// first two and fail on the third. More than five images, or any image over
				// MAX_IMAGE_SIZE, also stops the run. Files with other extensions are ignored.
				for(var att : lastComment.getAttachments()) {
					var filename = att.getFilename().toLowerCase();
					if(filename.endsWith(".zip") || filename.endsWith(".tar.gz")) {
						return;
					} else if(filename.endsWith(".txt") || filename.endsWith(".log")) {						
						logSize += att.getSize();
						if(logSize > MAX_TEXT_SIZE) {
							return;
						}
						toProcess.add(att);
					} else if(filename.endsWith(".png") 
							|| filename.endsWith(".jpg")
							|| filename.endsWith(".jpeg")
							|| filename.endsWith(".webp")
							|| filename.endsWith(".gif")) {
						numImages++;
						if(numImages > 5) {
							return;
						}
						if(att.getSize() > MAX_IMAGE_SIZE) {
							return;
						}
						toProcess.add(att);
					}
				}
			} 
			
			processAttachments(toProcess, additionalContent);
			
			// Unlike suggestResponse, this request sends the history as content with no separate
			// prompt text; the instruction comes entirely from the extract-knowledge context.
			String response = aiService.generateJsonResponse(contextService.getObjectByUUID(CONTEXT_EXTRACT_KNOWLEDGE),
					additionalContent,
					AISchema.builder().type(AISchemaType.OBJECT).properties(ImmutableMap.of(
							"no_changes", AISchema.builder().type(AISchemaType.BOOLEAN).build(),
							"updates", AISchema.builder().type(AISchemaType.ARRAY).
							required(Arrays.asList("type", "content", "reasoning")).
							properties(ImmutableMap.of(
									"type", AISchema.builder().type(AISchemaType.STRING).build(), 
									"scope", AISchema.builder().type(AISchemaType.STRING).build(), 
									"name", AISchema.builder().type(AISchemaType.STRING).build(), 
									"uuid", AISchema.builder().type(AISchemaType.STRING).build(),
									"content", AISchema.builder().type(AISchemaType.STRING).build(),
									"reasoning", AISchema.builder().type(AISchemaType.STRING).build())
									).build())).required(
											Arrays.asList("no_changes", "updates")
											).build(),
											contexts.toArray(new AIContext[0]));
			var m = new ObjectMapper();
			var ai = m.readValue(response, AIExtractKnowledge.class);
			
			// Each update is applied on its own; a type other than ADD or UPDATE is ignored.
			if(!ai.no_changes) {
				for(var update : ai.updates) {
					switch(update.type) {
					case "ADD":
						// New knowledge is created with empty live content. The proposed text goes
						// only into the draft fields, and it is flagged as a draft, so it is not
						// sent to the AI until promoted.
						var n = AIContext.from(UUID.randomUUID().toString(), update.name, "", "text/plain", false);
						n.setDraft(true);
						n.setUpdatedDraft(update.content);
						n.setReasoning(update.reasoning);
						contextService.saveOrUpdate(n);
						
						// The new context is saved before this switch, so an unrecognised scope
						// leaves it stored but attached to nothing.
						switch(update.scope) {
						case "CATEGORY" -> {
							conversation.getCategory().getResponseContexts().add(n);
							categoryDatabase.saveOrUpdate(conversation.getCategory());
						}
						case "TOPIC" -> {
							conversation.getTopic().getResponseContexts().add(n);
							topicDatabase.saveOrUpdate(conversation.getTopic());
						}
						case "QUEUE" -> {
							conversation.getQueue().getResponseContexts().add(n);
							queueService.saveOrUpdate(conversation.getQueue());
						}
						}
						
						break;
					// Updates only touch the draft fields and the name of the existing context
					// named by the returned uuid. Its live content stays as it was until the draft
					// is promoted.
					case "UPDATE":
						var n2 = contextService.getObjectByUUID(update.uuid);
						n2.setUpdatedDraft(update.content);
						n2.setDraft(true);
						n2.setName(update.name);
						n2.setReasoning(update.reasoning);
						contextService.saveOrUpdate(n2);
						break;
					}
				}
			}
			
		} catch (Throwable e) {
			log.error("Failed to extract knowledge", e);
		}
	}

	/**
	 * Copies the customer only from a non-moderator requestor that is a CRMUser, and only while
	 * the conversation has no customer, so an existing customer is never replaced.
	 */
	private void updateCustomerFromRequestor(Conversation c) {
		// Set the customer, assuming there is one, and its the first time
		if(Objects.nonNull(c.getRequestor()) 
				&& !isModerator(c, c.getRequestor())
				&& c.getRequestor() instanceof CRMUser 
				&& Objects.isNull(c.getCustomer())) {
			c.setCustomer(((CRMUser)c.getRequestor()).getCustomer());
		}
	}

	/**
	 * Acts only when the status type changes, not on a move between two statuses of the same type.
	 * Closed stamps today as the close date; Closing and FollowUp schedule dates; any other type
	 * clears both dates. processClosingConversations and processFollowupConversations later act on
	 * these dates.
	 */
	private void configureEvents(Conversation current, Conversation previous) {
		if(current.getStatus().getType() != previous.getStatus().getType()) {
			switch(current.getStatus().getType()) {
			case Closed -> 
				configureClosedEvent(current);
			case Closing ->
				configureClosingEvent(current);
			case FollowUp ->
				configureFollowUpEvent(current);
			default ->
				clearConversationEvents(current);
			}
		}
		
		//
		// Set the customer, assuming there is one, and its the first time
		//
		if(Objects.nonNull(current.getRequestor()) 
				&& !isModerator(current, current.getRequestor())
				&& current.getRequestor() instanceof CRMUser 
				&& Objects.isNull(current.getCustomer())) {
			current.setCustomer(((CRMUser)current.getRequestor()).getCustomer());
		}
	}
	
	private void configureClosedEvent(Conversation conversation) {
		conversation.setCloseDate(Utils.today());
		conversation.setNextFollowUp(null);
	}
	
	/**
	 * A missing or past close date becomes three days from today, while a future one is kept. For
	 * example moving to Closing on day 10 with no close date gives day 13, and a close date
	 * already set for day 15 stays.
	 */
	private void configureClosingEvent(Conversation conversation) {
		if(Objects.isNull(conversation.getCloseDate())) {
			conversation.setCloseDate(DateUtils.addDays(Utils.today(), 3));			
		} else if(Utils.today().after(conversation.getCloseDate()) 
				|| Utils.today().equals(conversation.getCloseDate())) {
			conversation.setCloseDate(DateUtils.addDays(Utils.today(), 3));	
		}
		conversation.setNextFollowUp(null);
	}
	
	/**
	 * With no follow-up date, seven days from today is used. A date already reached is moved to
	 * three days from today, and a future date is kept.
	 */
	private void configureFollowUpEvent(Conversation conversation) {
		if(Objects.isNull(conversation.getNextFollowUp())) {
			conversation.setNextFollowUp(DateUtils.addDays(Utils.today(), 7));
		} else if(Utils.today().after(conversation.getNextFollowUp()) 
				|| Utils.today().equals(conversation.getNextFollowUp())) {
			conversation.setNextFollowUp(DateUtils.addDays(Utils.today(), 3));
		}
		conversation.setCloseDate(null);
	}
	
	private void clearConversationEvents(Conversation conversation) {
		conversation.setCloseDate(null);
		conversation.setNextFollowUp(null);
	}

	/**
	 * Runs before every save of a conversation, so defaults are filled in whether the object came
	 * from a form, email or code.
	 */
	@Override
	protected void beforeSave(Conversation object) {
		processDefaultFields(object, true);
	}

	/**
	 * Sends messages for changes made to a saved conversation: a new assignee, a new requestor, or
	 * a new queue left unassigned. Any error is logged and rethrown as IllegalStateException, so
	 * it surfaces from the updated listener. The method returns false on every path that
	 * completes.
	 */
	private boolean fireNonStandardEvents(Conversation previous, Conversation resource) {
		
		try {
		/*
		 * Fire additional events that need to occur for moderators to identify that
		 * something has changed.
		 */

		Collection<User> queueUsers = getQueueUsers(resource);
		// The person making the change is removed so they are not told about their own edit.
		queueUsers.remove(getCurrentUser());

		Collection<Comment> publicComments = getPublicComments(resource, SortOrder.DESC);
		Collection<Comment> privateComments = getPrivateComments(resource, SortOrder.DESC);

		// Assignment
		ConversationResolver ticketResolver;
		// Both the old and the new assignee must be set, so a first assignment from nobody sends
		// no assignment message.
		if(Objects.nonNull(previous.getAssignee()) && Objects.nonNull(resource.getAssignee()) && !previous.getAssignee().equals(resource.getAssignee())) {
			ticketResolver = new ConversationResolver(resource, 
					previous.getAssignee(),
					privateComments,
					getCurrentTenant());
			if (!Objects.isNull(resource.getAssignee())
					&& !getCurrentUser().equals(resource.getAssignee()) 
						&& !Objects.equals(previous.getAssignee(), resource.getAssignee())) {
				Collection<RecipientHolder> to = Arrays.asList(new RecipientHolder(resource.getAssignee()));
				messageService.sendMessage(MESSAGE_QUEUE_PRINCIPAL_ASSIGNMENT, 
						getReplyTo(resource), ticketResolver, 
						to);
			}
		}
		
		// Requestor changed
		if(Objects.nonNull(previous.getRequestor()) && Objects.nonNull(resource.getRequestor())) {
			if(!previous.getRequestor().equals(resource.getRequestor())) {
				if (!Objects.isNull(resource.getRequestor())
						&& !getCurrentUser().equals(resource.getRequestor())
						&& !Objects.equals(previous.getRequestor(), resource.getRequestor())) {
					ticketResolver = new ConversationResolver(resource, 
							resource.getRequestor(), 
							publicComments,
							getCurrentTenant());
					Collection<RecipientHolder> to = Arrays.asList(new RecipientHolder(resource.getRequestor()));
					messageService.sendMessage(MESSAGE_REQUESTER_CHANGED, 
							ticketResolver, 
							to);
				}
			}
		}
		
		// Queue Changed
		// We only fire this if the user has been cleared
		if (!previous.getQueue().equals(resource.getQueue()) && Objects.isNull(resource.getAssignee())) {
			ticketResolver = new ConversationResolver(resource, 
					previous.getQueue(),
					privateComments,
					getCurrentTenant());
			messageService.sendMessage(MESSAGE_QUEUE_PRINCIPAL_ASSIGNMENT, getCurrentTenant(), 
					getReplyTo(resource), 
					ticketResolver, queueUsers.stream().
						map(u -> new RecipientHolder(u)).
						collect(Collectors.toList()));
		}
		
			return false;
		} catch(Throwable ex) {
			log.error("Caught error in non-standard events", ex);
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	/**
	 * Every notification uses the queue's mailbox as reply-to, so replies return to that queue.
	 */
	private RecipientHolder getReplyTo(Conversation resource) {
		return new RecipientHolder(resource.getQueue().getEmailName(), resource.getQueue().getEmailAddress());
	}

	/**
	 * Returns a mutable set of the queue's role members, included only when the queue notifies,
	 * plus the assignee, which is always included. Being a set, a user who is both appears once.
	 * Callers remove users from it afterwards.
	 */
	private Collection<User> getQueueUsers(Conversation ticket) {
		Set<User> ticketUsers = new HashSet<User>();
		if(Objects.nonNull(ticket.getQueue()) && ticket.getQueue().getNotifyQueue()) {
			ticketUsers.addAll(roleService.getUsers(ticket.getQueue()));
		}
		if(Objects.nonNull(ticket.getAssignee())) {
			ticketUsers.add(ticket.getAssignee());
		}
		return ticketUsers;
	}

	/**
	 * The external audience is every CC user plus the requestor.
	 */
	private Collection<User> getExternalUsers(Conversation ticket) {
		Set<User> ticketUsers = new HashSet<User>();
		ticketUsers.addAll(ticket.getCc());
		if (Objects.nonNull(ticket.getRequestor())) {
			ticketUsers.add(ticket.getRequestor());
		}
		return ticketUsers;
	}

	/**
	 * Public comments only, ordered by last modification in the given direction.
	 */
	public Collection<Comment> getPublicComments(Conversation conversation, SortOrder sort) {
		return commentDatabase.searchObjects(Comment.class, sort, "lastModified",
				SearchField.eq("conversation.uuid", conversation.getUuid()), 
				SearchField.eq("privateComment", false));
	}

	/**
	 * No privacy filter is applied, so this returns every comment, both public and private; it
	 * feeds the resolvers for moderator messages.
	 */
	public Collection<Comment> getPrivateComments(Conversation conversation, SortOrder sort) {
		return commentDatabase.searchObjects(Comment.class, sort, "lastModified",
				SearchField.eq("conversation.uuid", conversation.getUuid()));
	}

	/**
	 * Moves the conversation to its queue's Closing status and saves it; comments flagged final
	 * end up here.
	 */
	@Override
	public void closeTicketAutomatically(Conversation ticket) {
		ticket.setStatus(queueService.getQueueStatus(ticket.getQueue(), StatusType.Closing));
		objectDatabase.saveOrUpdate(ticket);
	}

	/**
	 * Closes at once: Closed status, today's close date and, when the queue asks for it, an AI
	 * summary. The summary is made before the save so it is stored in the same write. When the
	 * queue notifies summaries, the requestor and CC users get the closed message.
	 */
	@Override
	public void closeConversations(Conversation ticket) {
		
		ticket.setStatus(queueService.getQueueStatus(ticket.getQueue(), StatusType.Closed));
		ticket.setCloseDate(Utils.today());
		
		if(ticket.getQueue().getSummarise()) {
			summarise(ticket);
		}
		
		objectDatabase.saveOrUpdate(ticket);
		if (ticket.getQueue().getNotifySummary()) {
			ConversationResolver ticketResolver = new ConversationResolver(ticket, false,
					getPublicComments(ticket, SortOrder.DESC),
					getCurrentTenant());
			messageService.sendMessage(MESSAGE_REQUESTER_TICKET_CLOSED, 
					getReplyTo(ticket), 
					ticketResolver, 
					getExternalUsers(ticket).stream().map(u -> new RecipientHolder(u)).
						collect(Collectors.toList()));
		}
	}

	/**
	 * Fills missing values only. The queue is the user's first visible queue, a moderator in a
	 * user context becomes the assignee, the priority becomes Normal and the status becomes the
	 * queue's default New status or its first New status. Fields already set are left alone.
	 */
	private void processDefaultFields(Conversation conversation, boolean assignSelf) {
		
		if (Objects.isNull(conversation.getQueue())) {
			conversation.setQueue(getDefaultQueue());
		}
		
		if (!hasSystemContext() && Objects.isNull(conversation.getAssignee()) && isModerator(conversation)) {
			conversation.setAssignee(getCurrentUser());
		}	
		
		if (Objects.isNull(conversation.getPriority())) {
			conversation.setPriority(ConversationPriority.Normal);
		}
		
		if (Objects.isNull(conversation.getStatus())) {
			if(Objects.nonNull(conversation.getQueue().getDefaultNewStatus())) {
				conversation.setStatus(conversation.getQueue().getDefaultNewStatus()); 
			} else {				
				conversation.setStatus(queueService.getQueueStatus(conversation.getQueue(), StatusType.New));
			}
		}
	}

	/**
	 * Takes the first queue visible to the current user. With no visible queue, next() throws
	 * NoSuchElementException.
	 */
	private Queue getDefaultQueue() {
		return queueService.getVisibleQueues(getCurrentUser()).iterator().next();
	}

	/**
	 * Sends the first-comment messages. Queue members, minus the current user, get the queue
	 * message built from every comment. When the queue notifies requestors, the requestor and CC
	 * users get the requester message built from public comments only. They also get an
	 * out-of-hours notice outside business hours when the requestor holds none of the queue's
	 * roles.
	 */
	private Conversation fireNewConversationEmails(Conversation resource) {
		
		/*
		 * Fire new ticket emails
		 * 
		 * Send to the CCs and the queue
		 */
		List<User> ticketUsers = new ArrayList<>();
		
		if (resource.getQueue().getNotifyRequestors()) {
			ticketUsers.addAll(getExternalUsers(resource));
		}
		
		Set<User> queueUsers = new HashSet<>();
		queueUsers.addAll(getQueueUsers(resource));

		// In a system context there is no current user to leave out.
		if(hasUserContext()) {
			queueUsers.remove(getCurrentUser());
		}
		
		ConversationResolver ticketResolverPublic;
		ConversationResolver ticketResolverPrivate;
		if (queueUsers.size() > 0) {
			ticketResolverPrivate = new ConversationResolver(resource, getPrivateComments(resource, SortOrder.DESC), true, getCurrentTenant());
			messageService.sendMessage(MESSAGE_QUEUE_NEW_TICKET, 
					getReplyTo(resource), 
					ticketResolverPrivate, 
					convertToRecipientHolders(queueUsers));
		}
		if (ticketUsers.size() > 0) {
			ticketResolverPublic = new ConversationResolver(resource, getPublicComments(resource, SortOrder.DESC), true, getCurrentTenant());
			if (!queueService.isDuringBusinessHours(resource.getQueue()) 
					&& !roleService.hasRole(resource.getRequestor(), resource.getQueue().getRoles())) {
				fireOutOfHoursEmail(resource, resource.getRequestor());
			}
			messageService.sendMessage(MESSAGE_REQUESTER_NEW_TICKET, 
					getReplyTo(resource),
					ticketResolverPublic, 
					convertToRecipientHolders(ticketUsers));
		}
		return resource;
	}

	/**
	 * Prefers the queue's default New status and otherwise takes the first New status in the
	 * queue's own order. A queue with none throws IllegalStateException.
	 */
	private Status getFirstNewStatus(Queue queue) {
		
		if(Objects.nonNull(queue.getDefaultNewStatus())) {
			return queue.getDefaultNewStatus();
		}
		
		for (Status status : queue.getStatuses()) {
			if (status.getType() == StatusType.New) {
				return status;
			}
		}
		throw new IllegalStateException("A queue must have a NEW type status");
	}

	/**
	 * Called from the comment creating listener before the comment is stored. Throwing
	 * ObjectException there stops the comment; the sender is told the conversation is closed
	 * first. Otherwise it may send an out-of-hours notice and then saves the conversation, which
	 * runs beforeSave defaults.
	 */
	private void updateConversation(Conversation conversation, Comment comment, User responder) {

		// Reject emailed comments on a closed conversation when closing is final
        if(conversation.getQueue().getCloseIsFinal() 
                && comment.getSource()==CommentSource.EMAIL
                && conversation.getStatus().getType()==StatusType.Closed) {
            
            fireTicketClosedEmail(conversation, responder);
            throw new ObjectException("conversations", "error.conversationClosed");

        }
        
		// Only outsiders are told about out-of-hours: a responder who holds a queue role or is a
		// queue member gets no notice. The check runs for each such comment, not once per
		// conversation.
		if (!queueService.isDuringBusinessHours(conversation.getQueue()) 
                && !roleService.hasRole(responder, conversation.getQueue().getRoles()) 
                && !conversation.getQueue().getUsers().contains(responder)) {
			fireOutOfHoursEmail(conversation, responder);
		}

		saveOrUpdate(conversation);
	}
	
	/**
	 * Public entry point that loads the conversation by UUID and generates a fresh suggestion
	 * right away, without the thirty-second delay used by the listener.
	 */
	@Override
	public void suggestResponse(String uuid) {
		
		suggestResponse(getObjectByUUID(uuid));
	}

	/**
	 * Posts a public reply from the queue's agent user explaining the attachment limits and
	 * reopening the conversation. It is marked processed so the comment creating listener does not
	 * clean or translate the fixed text.
	 */
	private void createAttachmentArchiveResponse(Conversation conversation) {
		var comment = new Comment();
		comment.setConversation(new UUIDReference(
				conversation.getUuid(), conversation.getSubject()));
		comment.setResponder(conversation.getQueue().getAgentUser());
		comment.setHtmlText("""
				<div>
				    <p>Thank you for submitting your files! We noticed your attachments did not comply with our automated processing guidelines.</p>

				    <p>Our <strong>Intelligent Support Assistant</strong> can only process focused log data or images and has limits of file sizes.</p>

				    <p><strong>To ensure the fastest resolution and accurate analysis, please note the following requirements:</strong></p>

				    <ol style="padding-left: 20px;">
				        <li>Submit the <strong>relevant log entries</strong> around the issue's timestamp.</li>
				        <li>You may zip multiple log files as long as they are **plain text** (supported extensions: <code>.txt</code> or <code>.log</code>). The uncompressed, combined size of all text logs must be <strong>less than 1 MB</strong>.</li>
				        <li>For screenshots, attach them as <strong>image files</strong> (supported extensions: <code>.png</code>, <code>.jpeg</code>, <code>.jpg</code>, <code>.webp</code>). Each image must be <strong>less than 4 MB</strong>, and please limit your submission to a maximum of <strong>5 images</strong>.</li>
				        <li>Do not paste log content or images into your email; all data must be sent as separate file attachments.</li>
				    </ol>

				    <p>Focusing your submission on the critical time window will allow our system to instantly analyze the data and significantly <strong>speed up your resolution.</strong></p>

				    <hr style="border: 0; border-top: 1px solid #eee; margin: 15px 0;">

				    <p style="font-size: 0.9em; color: #666;">
				        This response was generated by an automated assistant. Please feel free to resubmit your files in line with the policy outlined above. If successful, our assistant will provide immediate analysis; otherwise, a support agent will review your full submission in line with our standard support terms.
				    </p>
				</div>
				""");
		comment.setProcessed(true);
		comment.setSource(CommentSource.SYSTEM);
		comment.setPrivateComment(false);
		comment.setSuggested(false);
		comment.setCommentStatus(new UUIDReference(queueService.getQueueStatus(
				conversation.getQueue(), 
				StatusType.Open)));
		commentDatabase.saveOrUpdate(comment);
	}
	
	/**
	 * Generates one AI reply for a conversation and stores it as a comment from the queue's agent
	 * user. Earlier suggestions are deleted first, so at most one suggestion exists per run.
	 * Attachments over the limits stop the run after posting the explanatory reply, unlike
	 * extractKnowledge, which stops silently. Every other failure is only logged.
	 */
	private void suggestResponse(Conversation conversation) {
		
		try {
			
			
			// Remove any previously suggested responses
			for(Comment c : commentDatabase.list(Comment.class, SearchField.eq("conversation.uuid", conversation.getUuid()), SearchField.eq("suggested", true))) {
				commentDatabase.delete(c);
			}			
			
			// The newest public comment supplies the images and attachments sent to the AI and the
			// user passed to the customer context extenders.
			Comment lastComment = getLastComment(conversation);
			
			Map<String,String> privateTokens = new HashMap<>();
			// The same privateTokens map filled while building the history is handed to
			// restorePrivacyContent on the AI reply. It must not be replaced or shared between
			// conversations.
			String content = commentProcessing.createConversationHistory(conversation, privateTokens);
			
			List<AIContext> contexts = new ArrayList<>();
			conversation.getQueue().getResponseContexts().stream().
				filter(c ->  c.isLive()).forEach(c -> contexts.add(c));
			
			conversation.getTopic().getResponseContexts().stream().
				filter(c ->  c.isLive()).forEach(c -> contexts.add(c));
			
			if(Objects.nonNull(conversation.getCategory())) {
				conversation.getCategory().getResponseContexts().stream().
					filter(c ->  c.isLive()).forEach(c -> contexts.add(c));
			}
			
			// Each CustomerAIContextExtender bean adds one context about the conversation's
			// customer as seen by the last responder.
			for(CustomerAIContextExtender ext : App.beans(CustomerAIContextExtender.class)) {
				contexts.add(ext.getCustomerContext(conversation.getCustomer(), lastComment.getResponder()));
			}
			
			List<AIContent> additionalContent = new ArrayList<>();
			additionalContent.add(AIContent.fromText(content));
			
			processInlineImages(lastComment, additionalContent);

			List<FileAttachment> toProcess = new ArrayList<>();
			
			long logSize = 0l;
			int numImages = 0;
			
			// Unlike extractKnowledge, archives get no special case here; files with extensions
			// other than the listed ones are simply not sent.
			if(Objects.nonNull(lastComment.getAttachments())) {
				for(var att : lastComment.getAttachments()) {
					var filename = att.getFilename().toLowerCase();
					if(filename.endsWith(".txt") || filename.endsWith(".log")) {						
						logSize += att.getSize();
						if(logSize > MAX_TEXT_SIZE) {
							createAttachmentArchiveResponse(conversation);
							return;
						}
						toProcess.add(att);
					} else if(filename.endsWith(".png") 
							|| filename.endsWith(".jpg")
							|| filename.endsWith(".jpeg")
							|| filename.endsWith(".webp")
							|| filename.endsWith(".gif")) {
						numImages++;
						if(numImages > 5) {
							createAttachmentArchiveResponse(conversation);
							return;
						}
						if(att.getSize() > MAX_IMAGE_SIZE) {
							createAttachmentArchiveResponse(conversation);
							return;
						}
						toProcess.add(att);
					}
				}
			} 
			
			processAttachments(toProcess, additionalContent);
			
			String response = aiService.generateJsonResponse(contextService.getObjectByUUID(CONTEXT_SUGGEST_RESPONSE), additionalContent, AISchema.builder().type(AISchemaType.OBJECT).
					properties(ImmutableMap.of(
							"close", AISchema.builder().type(AISchemaType.BOOLEAN).build(), 
							"confidence", AISchema.builder().type(AISchemaType.INTEGER).build(), 
							"response", AISchema.builder().type(AISchemaType.STRING).build(), 
							"rationale", AISchema.builder().type(AISchemaType.STRING).build())
							).required(Arrays.asList("close", "confidence", "response", "rationale")).build(), 
							contexts.toArray(new AIContext[0]));
			
			var m = new ObjectMapper();
			var ai = m.readValue(response, AIResponse.class);
			
			// A confidence of zero or less means the AI declined, and nothing is stored. Otherwise
			// a close request posts a public comment with the Closing status. A score of exactly 4
			// on a queue that sends confident responses posts publicly with Open. Every other
			// case, for example a score of 3, is stored as a private suggestion.
			if(ai.getConfidence() > 0) {
				var comment = new Comment();
				comment.setConversation(new UUIDReference(
						conversation.getUuid(), conversation.getSubject()));
				comment.setResponder(conversation.getQueue().getAgentUser());
				comment.setHtmlText(commentProcessing.restorePrivacyContent(privateTokens, ai.getResponse()));
				comment.setProcessed(true);
				comment.setConfidence(ai.getConfidence());
				comment.setRationale(ai.getRationale());
				comment.setSource(CommentSource.SYSTEM);
				if(ai.isClose()) {
					log.info("Support agent is closing the conversation {}", conversation.getSubject());
					comment.setPrivateComment(false);
					comment.setSuggested(false);
					comment.setCommentStatus(new UUIDReference(queueService.getQueueStatus(
							conversation.getQueue(), 
							StatusType.Closing)));
				} else if(conversation.getQueue().getSendConfidentResponse() && ai.confidence == 4) {
					comment.setPrivateComment(false);
					comment.setSuggested(false);
					comment.setCommentStatus(new UUIDReference(queueService.getQueueStatus(
							conversation.getQueue(), 
							StatusType.Open)));
				} else {
					// Suggestions are private and flagged suggested. fireCommentEmails sends
					// nothing for them, and the next human moderator comment deletes them.
					comment.setPrivateComment(true);
					comment.setSuggested(true);
					comment.setCommentStatus(new UUIDReference(queueService.getQueueStatus(
							conversation.getQueue(), 
							StatusType.Open)));
				}
				commentDatabase.saveOrUpdate(comment);	
			} else {
				log.info("AI declined the request to provide a response to {}", conversation.getSubject());
			}
			
		} catch (Throwable e) {
			log.error("Failed to suggest response", e);
		}
	}

	/**
	 * Sends images embedded in the comment's HTML to the AI. removeImages returns the images found
	 * in the parsed document; each value is an image source. Only data URIs are used: the type
	 * comes from before the first semicolon and the bytes from the base64 after the first comma.
	 * An image that fails to resize is logged and skipped while the rest continue.
	 */
	private void processInlineImages(Comment comment, List<AIContent> additionalContent) {

		var doc = Jsoup.parse(comment.getHtmlText());
		var imgs = commentProcessing.removeImages(doc);
		
		for(var e : imgs.entrySet()) {
			// For example a source starting with data:image/png;base64 gives image/png; a source
			// not starting with data: gives null and is skipped with a warning.
			var contentType = getContentType(e.getValue());
			if(Objects.isNull(contentType)) {
				log.warn("Unsupported image type {}", StringUtils.abbreviate(e.getValue(), 256));
				continue;
			}
			// The resizer sets the output format, so the AI content type is image/ plus that
			// format rather than the original type.
			try (var in = new ByteArrayInputStream(getImageBytes(e.getValue()))) {
				additionalContent.add(
						AIContent.fromBinaryData(ImageResizer.resizeImage(in, 
						contentType), String.format("image/%s", ImageResizer.getOutputFormat(contentType))));
			} catch (IOException e1) {
				log.error("Failed to resize image for AI processing", e1);
			} 			
		}
	}

	/**
	 * Everything after the first comma is treated as base64 and trimmed before decoding.
	 */
	private byte[] getImageBytes(String value) {
		var base64 =  StringUtils.substringAfter(value, ",").trim();
		return Base64.decode(base64);
	}

	private String getContentType(String value) {
		if(value.startsWith("data:")) {
			return value.substring(5, value.indexOf(";"));
		} 
		return null;
	}

	/**
	 * Reads the attachments that passed the size checks. Text files are sent unchanged as
	 * text/plain, and images are resized using the content type recorded on the attachment. An
	 * IOException goes up to the caller, whose catch ends the whole AI request.
	 */
	private void processAttachments(List<FileAttachment> toProcess, List<AIContent> additionalContent)
			throws IOException {
		for(var att : toProcess) {
			var filename = att.getFilename().toLowerCase();
			if(filename.endsWith(".txt") || filename.endsWith(".log")) {						
				try (var in = attachmentService.getAttachmentContent(att.getUuid())) {
					additionalContent.add( AIContent.fromBinaryData(IOUtils.toByteArray(in), "text/plain"));
				}
			} else if(filename.endsWith(".png") 
					|| filename.endsWith(".jpg")
					|| filename.endsWith(".jpeg")
					|| filename.endsWith(".webp")
					|| filename.endsWith(".gif")) {
				try (var in = attachmentService.getAttachmentContent(att.getUuid())) {
					additionalContent.add( AIContent.fromBinaryData(ImageResizer.resizeImage(in, 
							att.getContentType()), String.format("image/%s", ImageResizer.getOutputFormat(att.getContentType()))));
				}
			}
		}
	}

	/**
	 * The queue's default Open status wins; otherwise getFirstStatus picks one of the queue's Open
	 * statuses.
	 */
	@Override
	public Status getFirstOpenStatus(Conversation conversation) {

		if(Objects.nonNull(conversation.getQueue().getDefaultOpenStatus())) {
			return conversation.getQueue().getDefaultOpenStatus();
		}
		return getFirstStatus(conversation, StatusType.Open);
	}

	@Override
	public Status getFirstClosingStatus(Conversation conversation) {
		return getFirstStatus(conversation, StatusType.Closing);
	}
	
	/**
	 * Pending in this service means the Inactive status type.
	 */
	@Override
	public Status getFirstPendingStatus(Conversation conversation) {
		return getFirstStatus(conversation, StatusType.Inactive);
	}
	
	/**
	 * Collects the queue's statuses of the given type. With more than one, the first system status
	 * wins; otherwise, or when none is system, the first in queue order is used. For example [A, B
	 * system] gives B, and [A, C] gives A. A queue with none of that type throws
	 * IllegalStateException.
	 */
	private Status getFirstStatus(Conversation conversation, StatusType statusType) {
		List<Status> open = new ArrayList<>();
		for (Status status : conversation.getQueue().getStatuses()) {
			if (status.getType() == statusType) {
				open.add(status);
			}
		}
		// With exactly one match it is returned even when it is not a system status.
		if (open.size() > 1) {
			for (Status s : open) {
				if (s.isSystem()) {
					return s;
				}
			}
		}
		if (!open.isEmpty()) {
			return open.get(0);
		}
		throw new IllegalStateException(String.format("Cannot find %s ticket status on queue %s", statusType.name(), conversation.getQueue().getName()));
	}

	/**
	 * Chooses which messages a stored comment triggers. AI suggestions trigger none. The first
	 * comment of a conversation sends the new-conversation messages; later ones notify the queue
	 * and, for public comments, the requestors, each when the queue allows it. Blank comment text
	 * sends nothing, yet a final comment still closes the conversation.
	 */
	private void fireCommentEmails(Conversation conversation, Comment comment) {

		if(comment.getSuggested()) {
			return;
		}
		
		// The comment is already stored when the created listener calls this, so a count of
		// exactly one means it is the conversation's first comment.
		boolean isFirst = commentDatabase.count(Comment.class, 
				SearchField.eq("conversation.uuid", comment.getConversation().getUuid())) == 1;

		if (StringUtils.isNotBlank(comment.getCommentText())) {
			if (isFirst) {
				fireNewConversationEmails(conversation);
			} else {
				if (conversation.getQueue().getNotifyQueue()) {
					notifyQueue(conversation, comment);
				}
				if (comment.getPrivateComment() == false) {
					if (conversation.getQueue().getNotifyRequestors()) {
						notifyRequestor(conversation, comment);
					}
				}
			}
		}
		if (comment.getFinalComment()) {
			closeTicketAutomatically(conversation);
		}
	}

	/**
	 * Told to the CC users and to the person whose emailed comment was refused.
	 */
	private void fireTicketClosedEmail(Conversation resource, User responder) {

		ConversationResolver ticketResolver = new ConversationResolver(resource,
				getPublicComments(resource, SortOrder.DESC),
				false, getCurrentTenant());
		Collection<User> to = new ArrayList<>(resource.getCc());
		to.add(responder);
		messageService.sendMessage(MESSAGE_REQUESTER_TICKET_CLOSED, 
				getReplyTo(resource), 
				ticketResolver, 
				convertToRecipientHolders(to));
	}

	/**
	 * Emails a public comment to the requestor and CC users, leaving out its author. For comments
	 * from outside the queue's users, a comment created within the configured threshold of the
	 * previous public comment is not emailed. For example with a threshold of 5 minutes after a
	 * comment at 10:00, one at 10:03 is held back while one at 10:06 is sent.
	 */
	private void notifyRequestor(Conversation original, Comment comment) {
		Conversation conversation = getObjectByUUID(comment.getConversation().getUuid());
		List<User> principals = new ArrayList<>(getExternalUsers(conversation));
		// The author is removed so people are not emailed their own comment.
		principals.remove(comment.getResponder());
		ConversationResolver ticketResolver = new ConversationResolver(conversation,
				getPublicComments(conversation, SortOrder.DESC), false, getCurrentTenant());

		for (User principal : principals) {
			if (StringUtils.isNotBlank(principal.getEmail())) {
				log.info("Notifying end user {}", principal.getEmail());
			}
		}

		if (principals.size() == 0) {
			log.info("There are no end users to notify!!");
		} else {
			
			Collection<User> moderators = getQueueUsers(conversation);
			// Throttling applies only to authors outside the queue's users; moderator and assignee
			// replies are always sent.
			if(!moderators.contains(comment.getResponder())) {
				Optional<Comment> previousComments = getPublicComments(conversation, SortOrder.DESC)
						.stream().filter(o -> !Objects.equals(o.getUuid(), comment.getUuid()))
						.sorted((o1,o2) -> -(o1.getCreated().compareTo(o2.getCreated()))).findFirst();
				if(!previousComments.isEmpty()) {
					var previous = previousComments.get();
					// The threshold is in minutes and is added to the creation time of the newest
					// other public comment.
					int val = ticketConfig.getObject(ConversationConfiguration.class).getReplyThreshold();
					var threshold = DateUtils.addMinutes(previous.getCreated(), val);
					if(comment.getCreated().before(threshold)) {
						log.info("Not emailing comment update because its within {} minutes of the previous", val);
						return;
					}
				}
			}
			
			messageService.sendMessage(MESSAGE_REQUESTER_NEW_COMMENT, 
					getReplyTo(conversation), 
					ticketResolver,
					convertToRecipientHolders(principals));
		}
	}

    /**
     * Emails a new comment to the queue's users, leaving out its author and the current user. The
     * resolver includes every comment, private ones too, since the audience is moderators.
     */
    private void notifyQueue(Conversation conversation, Comment comment){
        
        Collection<User> principals= new ArrayList<>(getQueueUsers(conversation));
        principals.remove(comment.getResponder());
        
        ConversationResolver ticketResolver= new ConversationResolver(conversation, 
        		getPrivateComments(conversation, SortOrder.DESC), 
        		false, getCurrentTenant());

		log.info("Not sending to current principal {}", getCurrentUser().getUsername());
		principals.remove(getCurrentUser());
        
        for(User principal : principals){
            log.info("Notifying moderator {}", principal.getEmail());
        }
        
        if(principals.size()==0){
            log.info("There are no moderators to notify!!");
        } else {
            messageService.sendMessage(MESSAGE_QUEUE_NEW_COMMENT, 
            		getReplyTo(conversation), 
            		ticketResolver, 
            		convertToRecipientHolders(principals));            
        }
    }
	
	/**
	 * Tells the CC users and the responder when the queue next opens; the resolver carries the
	 * next opening hours from the queue service.
	 */
	private void fireOutOfHoursEmail(Conversation resource, User responder) {
		ConversationResolver ticketResolver = new ConversationResolver(resource,
				queueService.getNextOpeningHours(resource.getQueue()), 
				getPublicComments(resource, SortOrder.DESC), getCurrentTenant());
		
		List<User> ticketUsers = new ArrayList<>();
		ticketUsers.addAll(resource.getCc());
		ticketUsers.add(responder);
		
		messageService.sendMessage(MESSAGE_REQUESTER_OUT_OF_HOURS, 
				getReplyTo(resource), 
				ticketResolver, 
				convertToRecipientHolders(ticketUsers));
	}

	/**
	 * Wraps each user as a message recipient, keeping the collection's order.
	 */
	private Collection<RecipientHolder> convertToRecipientHolders(Collection<User> users) {
		return users.stream().map(u -> new RecipientHolder(u)).collect(Collectors.toList());
	}

	/**
	 * Needs the queues.change permission before anything changes. An assignee without any of the
	 * new queue's roles is removed. A status the new queue does not offer is swapped for that
	 * queue's first New status, so the conversation never holds a status from another queue.
	 */
	@Override
	public void changeQueue(Conversation resource, Queue queue) {
		assertPermission("queues.change");
		resource.setQueue(queue);
		if (resource.getAssignee() != null) {
			// Only roles are checked here, so an assignee who is a direct queue member without a
			// role is still removed.
			if (!roleService.hasRole(resource.getAssignee(), queue.getRoles())) {
				resource.setAssignee(null);
			}
		}
		if (!queue.getStatuses().contains(resource.getStatus())) {
			resource.setStatus(getFirstNewStatus(queue));
		}
		saveOrUpdate(resource);
	}

	@Override
	public Collection<Conversation> getConversationsByRequestor(User requestor) {
		return objectDatabase.searchObjects(getResourceClass(), SearchField.eq("requestor.uuid", requestor.getUuid()));
	}

	/**
	 * Matches the Inactive type name against the status field, unlike the date-driven jobs, which
	 * match status UUIDs.
	 */
	@Override
	public Collection<Conversation> getInactiveConversations() {
		return objectDatabase.searchObjects(getResourceClass(), 
			SearchField.in("status", StatusType.Inactive.name()));
	}
	
	@Override
	public Collection<Conversation> getClosingConversations() {
		return objectDatabase.searchObjects(getResourceClass(), 
			SearchField.in("status", StatusType.Closing.name()));
	}
	
	/**
	 * Builds the HTML for one cell of a conversation or status list. Status names become CSS badge
	 * classes, priorities become warning icons, and modification times become relative ages.
	 * Columns not listed fall back to the translated resource name.
	 */
	@Override
	public Element renderColumn(String column, 
								AbstractObject obj, 
								ObjectTemplate rowTemplate) {

		return switch(column) {
		
			case "badgeColor" -> {
				var name = (String)obj.getValue("name");
				// The class is the lower-cased name with spaces turned into hyphens. For example
				// Follow Up gives badge status-follow-up.
				yield Html.span(name).addClass("badge status-" + StringUtils.replace(name.toLowerCase(), " ", "-"));
			}
			case "starterType" -> {
				yield Html.i18n(templateService.get(obj.getResourceKey()).getBundle(), obj.getResourceKey()+".name");
			}
			
			case "status" -> {

				var s = statusDatabase.get(obj.getChild("status").getUuid(), Status.class);
				yield Html.span(s.getName()).addClass("badge status-" + StringUtils.replace(s.getName().toLowerCase(), " ", "-"));
			}
			
			// Escalated shows two red icons, Urgent one red, High one amber and Normal one green;
			// Low yields null so the cell holds no element.
			case "priority" -> {
				var pri = ConversationPriority.valueOf(obj.getValue("priority").toString());
				yield switch(pri) {
					case Escalated -> {
						
						var span = Html.span();
						span.appendChild(Html.i("fa-solid", "fa-triangle-exclamation", "text-danger", "ms-1 me-1")); 
						span.appendChild(Html.i("fa-solid", "fa-triangle-exclamation", "text-danger", "me-1"));
						yield span;
					}
					case Urgent -> {
						
						yield Html.i("fa-solid", "fa-triangle-exclamation", "text-danger", "ms-3");
					}
					case High -> {
						
						yield Html.i("fa-solid", "fa-triangle-exclamation", "text-warning", "ms-3");
					}
					case Normal -> {
						
						yield Html.i("fa-solid", "fa-triangle-exclamation", "text-success", "ms-3");
					}
					case Low -> {
						
						yield null;
					}
					// Any other priority constant shows the age since the last modification
					// instead of an icon.
					default -> {
						
						yield Html.span(formatDurationWords(System.currentTimeMillis() - ((Date)obj.getValue("lastModified")).getTime()));
					}
				};
			
			}
			
			case "lastModified" -> Html.span(formatDurationWords(System.currentTimeMillis() - ((Date)obj.getValue("lastModified")).getTime()));
			default -> Html.i18n(rowTemplate.getBundle(), obj.getResourceKey()+".name");
		};

	}
	
	/**
	 * Turns an age in milliseconds into words with one unit. Under a minute it uses seconds, under
	 * an hour minutes, under a day hours, under 31 days days, under 365 days months, and beyond
	 * that years and months. Each unit is truncated, so 150000 ms is 2 minutes ago and 25 days is
	 * 25 days ago.
	 */
	public static String formatDurationWords(final long durationMillis) {
		
		String duration;
		
		if (durationMillis < 60000) {
			duration = DurationFormatUtils.formatDuration(durationMillis, "s' seconds ago'");
		} else if(durationMillis < 60000 * 60) {
			duration = DurationFormatUtils.formatDuration(durationMillis, "m' minutes ago'");
		} else if(durationMillis < Duration.ofDays(1).toMillis()) {
			duration = DurationFormatUtils.formatDuration(durationMillis, "H' hours ago'");
		} else if(durationMillis < Duration.ofDays(31).toMillis()) {
			duration = DurationFormatUtils.formatDuration(durationMillis, "d' days ago'");
		} else if(durationMillis < Duration.ofDays(365).toMillis()) {
			// formatPeriod measures a calendar period from time zero, so months follow real month
			// lengths. For example 40 days gives 1 months, which the replacements below turn into
			// 1 month.
			duration = DurationFormatUtils.formatPeriod(0, durationMillis,"M' months ago'");
		} else {
			duration = DurationFormatUtils.formatPeriod(0, durationMillis,"y' years, 'M' months ago'");
		}

		// The leading space makes the replacements match only a whole number 1. " 11 minutes" does
		// not contain " 1 minutes", so 11 minutes ago keeps its plural while 1 minutes ago becomes
		// 1 minute ago.
		duration = " " + duration;
		duration = StringUtils.replaceOnce(duration, " 1 minutes", " 1 minute");
		duration = StringUtils.replaceOnce(duration, " 1 hours", " 1 hour");
		duration = StringUtils.replaceOnce(duration, " 1 days", " 1 day");
		duration = StringUtils.replaceOnce(duration, " 1 months", " 1 month");
		duration = StringUtils.replaceOnce(duration, " 1 years", " 1 year");
		
		return duration.trim();
	}

	/**
	 * Finds a conversation by ticket number or by the migration number, whichever matches.
	 */
	@Override
	public Conversation conversation(Long ticketId) {
		return objectDatabase.get(Conversation.class, SearchField.or(
				SearchField.eq("migrationId", ticketId),
				SearchField.eq("ticketId", ticketId)));
	}

	@Override
	public void saveComment(Comment comment) {
		commentDatabase.saveOrUpdate(comment);
	}
	
	/**
	 * The oldest public emailed comment by the user in this conversation, ordered by last
	 * modification, or null when there is none.
	 */
	@Override
	public Comment getFirstEmailComment(Conversation conversation, User user) {

		Collection<Comment> results = commentDatabase.searchObjects(
				Comment.class, 
				SortOrder.ASC, 
				"lastModified",
				SearchField.eq("conversation.uuid", conversation.getUuid()),
				SearchField.eq("responder.uuid", user.getUuid()),
				SearchField.eq("source", CommentSource.EMAIL.name()),
				SearchField.eq("privateComment", false));
		if (results.isEmpty()) {
			return null;
		}
		return results.iterator().next();
	}

	@Override
	public Comment getLastEmailComment(Conversation conversation, User user) {

		Collection<Comment> results = commentDatabase.searchObjects(Comment.class, SortOrder.DESC, "lastModified",
				SearchField.eq("conversation.uuid", conversation.getUuid()),
				SearchField.eq("responder.uuid", user.getUuid()), SearchField.eq("source", CommentSource.EMAIL.name()),
				SearchField.eq("privateComment", false));
		if (results.isEmpty()) {
			return null;
		}
		return results.iterator().next();
	}
	
	/**
	 * The newest public comment from any source, or null. Classification, suggestions and pending
	 * reminders take their responder and attachments from it.
	 */
	@Override
	public Comment getLastComment(Conversation conversation) {

		Collection<Comment> results = commentDatabase.searchObjects(Comment.class, SortOrder.DESC, "lastModified",
				SearchField.eq("conversation.uuid", conversation.getUuid()),
				SearchField.eq("privateComment", false));
		if (results.isEmpty()) {
			return null;
		}
		return results.iterator().next();
	}

	/**
	 * Creates a conversation with an optional first comment. The conversation is saved first so
	 * the comment can refer to its UUID; that save runs the creating listener, which sets the
	 * ticket number. A customer found through tags is set here; otherwise the creating listener
	 * may copy it. Automation rules run last.
	 */
	@Override
	public Conversation createConversation(ConversationStarter starter, Queue queue, Topic topic, User responder, CommentSource source,
			String subject, String message, String originalMessage, String lang, String translated, boolean processed, FileAttachment... attachments) {
		Conversation conversation = new Conversation();
		conversation.setQueue(queue);
		conversation.setRequestor(responder);
		conversation.setSubject(subject);
		conversation.setStarter(starter);
		conversation.setLang(lang);
		// Same default New status rule as processDefaultFields, applied here because the
		// conversation is saved before any other default is filled in.
		if(Objects.nonNull(queue.getDefaultNewStatus())) {
			conversation.setStatus(queue.getDefaultNewStatus()); 
		} else {				
			conversation.setStatus(queueService.getQueueStatus(queue, StatusType.New));
		}
		if(Objects.isNull(topic)) {
			conversation.setTopic(queueService.getUnclassifiedType());
		} else {
			conversation.setTopic(topic);
		}
		
		// Starter tags are added to the customer only when the requestor is a CRMUser with a
		// customer and the starter has tags; in that case the customer is also linked to the
		// conversation.
		if(responder instanceof CRMUser && !starter.getTags().isEmpty()) {
			Customer customer = ((CRMUser) responder).getCustomer();
			if(Objects.nonNull(customer)) {
				customerService.addCustomerTags(customer, starter.getTags());
				conversation.setCustomer(customer);
			}
		}
		
		objectDatabase.saveOrUpdate(conversation);
		// A blank message creates no comment, so the comment listeners, emails and classification
		// do not run for this conversation yet.
		if (StringUtils.isNotBlank(message)) {
			Comment comment = new Comment();
			comment.setHtmlText(message);
			comment.setResponder(responder);
			comment.setConversation(new UUIDReference(conversation.getUuid(), conversation.getSubject()));
			comment.setSource(source);
			comment.setProcessed(processed);
			comment.setAttachments(Arrays.asList(attachments));
			comment.setPrivateComment(Boolean.FALSE);
			comment.setOriginalText(originalMessage);
			comment.setTranslatedText(translated);
			comment.setCommentStatus(new UUIDReference(getFirstNewStatus(queue)));
			
			// The flag is reset in finally so a rejected comment cannot leave it set for later
			// work on the same thread.
			creatingConversation.set(true);
			try {
				saveComment(comment);
			} finally {
				creatingConversation.set(false);
			}
		}
		
		automationService.processRules(conversation, responder);
		
		// The comment listeners loaded and saved their own copy of the conversation, so it is
		// reloaded to return the stored status, topic and customer.
		return getObjectByUUID(conversation.getUuid());
	}

	@Override
	public void notifyNewParticipants(List<User> ticketUsers, Conversation conversation) {
		ConversationResolver ticketResolver = new ConversationResolver(conversation,
				getPublicComments(conversation, SortOrder.DESC), false, getCurrentTenant());

		messageService.sendMessage(MESSAGE_REQUESTER_CC_ADDED, 
				getReplyTo(conversation), 
				ticketResolver, 
				convertToRecipientHolders(ticketUsers));
	}

	/**
	 * Passes an empty message, so no first comment is created and only the conversation and
	 * automation rules run.
	 */
	@Override
	public Conversation createConversation(ConversationStarter starter, Queue queue, Topic topic, User user, CommentSource manual,
			String subject) {
		return createConversation(starter, queue, topic, user, manual, subject, "", "", "", "", false);
	}

	/**
	 * Reopens conversations whose follow-up date is today or earlier and whose status is of any
	 * FollowUp type, using the queue's Open status. It clears the date so the same conversation is
	 * not picked again.
	 */
	@Override
	public void processFollowupConversations() {
		
		for(var conversation : objectDatabase.list(Conversation.class, 
				SearchField.and( 
					SearchField.not("nextFollowUp", null), 
					SearchField.lte("nextFollowUp", Utils.today())
				), 
				SearchField.in("status.uuid", getFollowUpUUIDs()))		
		) {
			conversation.setStatus(queueService.getQueueStatus(conversation.getQueue(), StatusType.Open));
			conversation.setNextFollowUp(null);
			saveOrUpdate(conversation);
		}
		
	}
	
	/**
	 * Closes every conversation in a Closing-type status whose close date has been reached; one
	 * failure is logged and the rest continue. Then, for each queue flagged for auto-delete,
	 * deletes its conversations not modified for 30 days, whatever their status. For example on
	 * day 40 the cutoff is day 10.
	 */
	@Override
	public void processClosingConversations() {
		
		for(var conversation : objectDatabase.list(Conversation.class, 
				SearchField.and( 
					SearchField.not("closeDate", null), 
					SearchField.lte("closeDate", Utils.today())
				), 
				SearchField.in("status.uuid", getClosingStatusUUIDs()))		
		) {
			try {
				closeConversations(conversation);
			} catch(Throwable e) {
				log.error("Conversation could not be closed {}", conversation.getSubject(), e);
			}
		}
		
		
		// Auto-delete runs after the closing pass in the same call, so a conversation closed just
		// now has a fresh modification time and is not deleted in the same run.
		for(var queue : queueService.allObjects()) {
			if(queue.getAutoDelete()) {
				for(var conversation : objectDatabase.list(Conversation.class, 
					SearchField.lte("lastModified", DateUtils.addDays(Utils.today(), -30)),
					SearchField.eq("queue.uuid", queue.getUuid()))		
				) {
					try {			
						log.info("Deleting conversation {} because it is past the auto delete threshold for queue {}", 
								conversation.getSubject(),
								queue.getName());
						deleteObject(conversation);
					} catch(Throwable e) {
						log.error("Conversation could not be deleted {}", conversation.getSubject(), e);
					}
				}			
			}
		
		}
		
	}
	
	private Collection<String> getClosingStatusUUIDs() {
		return getStatusUUIDs(StatusType.Closing);
	}
	
	private Collection<String> getFollowUpUUIDs() {
		return getStatusUUIDs(StatusType.FollowUp);
	}
	
	private Collection<String> getInactiveUUIDs() {
		return getStatusUUIDs(StatusType.Inactive);
	}
	
	/**
	 * Collects the status UUIDs of the given type across all queues, because each queue has its
	 * own status records.
	 */
	private Collection<String> getStatusUUIDs(StatusType type) {
		var results = new ArrayList<String>();
		for(var status : statusDatabase.list(Status.class, SearchField.eq("type", type.name()))) {
			results.add(status.getUuid());
		}
		return results;
	}

	/**
	 * Creates a conversation from a submitted form. A moderator form may name another requestor,
	 * an assignee and CC users; any other form uses the current user as requestor. The message is
	 * stored as both the text and the original text. The moderator's assignee and CC are applied
	 * after creation, with a second save.
	 */
	@Override
	public void createConversation(NewConversationTemplate message) {
		User requestor = null;
		if(message instanceof NewModeratorConversationTemplate moderator) {
			requestor = Objects.isNull(moderator.getRequestor())  ? getCurrentUser() : moderator.getRequestor();
		} else {
			requestor = getCurrentUser();
		}
		var c = createConversation(message.getStarter(), 
				message.getStarter().getQueue(), 
				message.getStarter().getTopic(), 
				requestor, 
				CommentSource.FORM, 
				message.getSubject(), 
				message.getMessage(), 
				message.getMessage(), "", "", false, message.getAttachments().toArray(new FileAttachment[0]));
		// Applied after the first comment has been processed, so the first-comment messages went
		// out before these CC users were added.
		if(message instanceof NewModeratorConversationTemplate moderator) {
			if(Objects.nonNull(moderator.getAssignee())) {
				c.setAssignee(moderator.getAssignee());
			}
			if(moderator.getCc().size() > 0) {
				c.getCc().addAll(moderator.getCc());
			}
			saveOrUpdate(c);			
		}
	}

	/**
	 * Passes the comment text through every stored script filter in turn. Each script gets the
	 * current text as commentText, and its result becomes the input of the next. With no filters
	 * the text is unchanged. A script that returns a Throwable, or fails to run, stops the comment
	 * with IllegalStateException; a failed run first sends the rejection reason to an emailing
	 * sender.
	 */
	private void checkFilters(Comment comment) {
		
		ScriptEngineManager manager = null;
		ScriptEngine engine = null;
		String commentText = comment.getHtmlText();
		for (CommentFilter filter : filterDatabase.list(CommentFilter.class)) {
			// The script engine is created once and only when there is at least one filter.
			if (Objects.isNull(manager)) {
				manager = new ScriptEngineManager(this.getClass().getClassLoader());
				engine = manager.getEngineByName("beanshell");
			}

			Bindings bindings = engine.createBindings();
			bindings.put("commentText", commentText);

			try {
				// Each script gets fresh bindings, so only commentText carries from one filter to
				// the next.
				Object result = engine.eval(filter.getScript(), bindings);
				if (result instanceof Throwable) {
					log.error("Script returned an error", (Throwable) result);
					throw new IllegalStateException(((Throwable) result).getMessage(), ((Throwable) result));
				}
				commentText = (String) result;
			} catch (ScriptException e) {

				log.error("Script did not complete", e);			
				if (comment.getSource() == CommentSource.EMAIL) {

					Conversation c = getObjectByUUID(comment.getConversation().getUuid());
					ConversationResolver ticketResolver = new ConversationResolver(c,
							getPublicComments(c, SortOrder.DESC), false, getCurrentTenant());
					ticketResolver.addToken("reason", filter.getRejectionReason());
					messageService.sendMessage(MESSAGE_UPDATE_REJECTED , 
							ticketResolver, 
							Arrays.asList(new RecipientHolder(comment.getResponder())));
				}
				throw new IllegalStateException(filter.getRejectionReason());
			}
		}
		// The filtered text replaces the comment's HTML before any AI cleaning runs.
		comment.setHtmlText(commentText);
	}

	/**
	 * A user moderates a conversation when they are an administrator, a direct member of its
	 * queue, the queue's agent user, or hold one of the queue's roles. A null user never does.
	 */
	@Override
	public boolean isModerator(Conversation conversation, User user) {
		return Objects.nonNull(user) && (permissionService.isAdministrator(user) 
				|| conversation.getQueue().getUsers().contains(user) 
				|| ( Objects.nonNull(conversation.getQueue().getAgentUser()) && conversation.getQueue().getAgentUser().equals(user) )
				|| roleService.hasRole(user, conversation.getQueue().getRoles()));
		
	}

	/**
	 * In a context without a user the answer is false, so system work is never treated as a
	 * moderator.
	 */
	@Override
	public boolean isModerator(Conversation conversation) {
		return hasUserContext() && isModerator(conversation, getCurrentUser());
	}

	/**
	 * Public entry point that summarises and then saves; the private method below only sets the
	 * field.
	 */
	@Override
	public void summarise(String uuid) {
		var conversation = getObjectByUUID(uuid);
		summarise(conversation);
		saveOrUpdate(conversation);
	}
	
	/**
	 * Builds the history with privacy tokens, asks the AI for a text summary and restores the
	 * tokens in the result before storing it on the conversation.
	 */
	private void summarise(Conversation conversation) {
		Map<String,String> privacyTokens = new HashMap<>();
		var content = commentProcessing.createConversationHistory(conversation, privacyTokens);
		var summary = App.bean(AIService.class)
				.generateTextResponse(contextService.getObjectByUUID(CONTEXT_SUMMARIZE),
				Arrays.asList(AIContent.fromText(content)), new AIContext[0]);
		// Removes the html code fence markers, so the stored summary is plain HTML.
		summary = summary.replaceAll("```html", "").replaceAll("```", "").trim();
		conversation.setSummary(commentProcessing.restorePrivacyContent(privacyTokens, summary));
	}

	/**
	 * Lists the mailbox addresses this helpdesk receives on: each email starter's username and
	 * extra addresses, plus every queue's email address. The result is a list, so an address
	 * configured in two places appears twice.
	 */
	@Override
	public Collection<String> generateHelpdeskEmailAddresses() {
		
		var results = new ArrayList<String>();
		
		for(var starter : starterDatabase.list(EmailConversationStarter.class, SearchField.eq("resourceKey", "emailConversationStarter"))) {
			results.add(starter.getUsername());
			if(Objects.nonNull(starter.getOtherAddresses()) && !starter.getOtherAddresses().isEmpty()) {
				results.addAll(starter.getOtherAddresses());
			}
		}
		
		for(var queue : queueService.allObjects()) {
			if(StringUtils.isNotBlank(queue.getEmailAddress())) {
				results.add(queue.getEmailAddress());
			}
		}
		
		return results;
	}

	/**
	 * Conversations in any New-type status, from any queue, together with those assigned to the
	 * user.
	 */
	@Override
	public Iterable<Conversation> getAssignedOrNewConversations(User user) {
	
		return objectDatabase.list(Conversation.class,
				SearchField.or(
					SearchField.in("status.uuid", getStatusUUIDs(StatusType.New)),
					SearchField.eq("assignee.uuid", user.getUuid())
				)
		);
	}

	/**
	 * Moves the conversation to its queue's Inactive status and saves it.
	 */
	@Override
	public void inactivateConversation(Conversation c) {
		c.setStatus(queueService.getQueueStatus(c.getQueue(), StatusType.Inactive));
		saveOrUpdate(c);
	}


	/**
	 * Sends AI reminders for inactive conversations whose last modification falls in the one-day
	 * window that starts seven days ago. Conversations without an agent user or without public
	 * comments are skipped. If the agent already wrote last, the conversation is reopened for a
	 * moderator. Otherwise the AI decides whether to post a reminder from the agent, which moves
	 * the conversation to Closing or back to an Inactive status.
	 */
	@Override
	public void processPendingConversations() {
		
		// The window covers one day only, so a job run once a day sees each untouched conversation
		// once.
		var from =Utils.sevenDaysAgo();
		var to = Utils.nextDay(from);
		
		var m = new ObjectMapper();
		var schema = AISchema.builder().type(AISchemaType.OBJECT).properties(
				ImmutableMap.of("response", AISchema.builder().type(AISchemaType.STRING).build(), "respond", AISchema.builder().type(AISchemaType.BOOLEAN).build())
				).required(Arrays.asList("response", "respond")).build();
		
		// Only statuses of Inactive type are considered, matched by the UUIDs gathered across all
		// queues.
		for(var conversation : objectDatabase.list(Conversation.class, 
				SearchField.and( 
						SearchField.gte("lastModified", from),
						SearchField.lt("lastModified", to)
				), 
				SearchField.in("status.uuid", getInactiveUUIDs()))		
		) {
			
			if(Objects.isNull(conversation.getQueue().getAgentUser())) {
				log.info("Not processing conversation followup because there is no agent queue={} subject={}", 
						conversation.getQueue().getName(),
						conversation.getSubject());
			} else {
				var c = getLastComment(conversation);
				if(Objects.isNull(c)) {
					log.info("Not processing conversation followup because there are no public comments queue={} subject={}", 
							conversation.getQueue().getName(),
							conversation.getSubject());
				} else if(c.getResponder().equals(conversation.getQueue().getAgentUser())) {
					// A reminder from the agent is already the latest comment and got no reply, so
					// a second reminder is not sent and the conversation goes back to Open.
					log.info("Reopening for moderator to decide what to do as a reminder has already been sent queue={} subject={}", 
							conversation.getQueue().getName(),
							conversation.getSubject());
					conversation.setStatus(getFirstOpenStatus(conversation));
					saveOrUpdate(conversation);
				} else {
				
					Map<String,String> privacyTokens = new HashMap<>();
					var content = commentProcessing.createConversationHistory(conversation, privacyTokens);
					
					var response = aiService.generateJsonResponse(
						contextService.getObjectByUUID(CONTEXT_PENDING_REMINDER),
						Arrays.asList(AIContent.fromText(content)),
						schema,
						new AIContext[0]);
					
					try {
						// A reply that cannot be parsed is logged and only that conversation is
						// skipped; an exception from the AI call itself is not caught here and
						// ends the loop.
						var res = m.readValue(response, AIResponse.class);
						
						if(!res.isRespond()) {
							log.info("Not processing conversation followup because the AI did not want to respond queue={} subject={}", 
									conversation.getQueue().getName(),
									conversation.getSubject());
						} else {
							content = commentProcessing.restorePrivacyContent(privacyTokens, res.getResponse());
							var comment = new Comment();
							comment.setConversation(new UUIDReference(conversation.getUuid(), conversation.getSubject()));
							comment.setResponder(conversation.getQueue().getAgentUser());
							comment.setHtmlText(content);
							comment.setPrivateComment(false);
							comment.setProcessed(true);
							// A close request moves the conversation to Closing through the
							// comment's status. Otherwise it returns to an Inactive status, so the
							// seven-day wait starts again.
							if(res.isClose()) {
								comment.setCommentStatus(new UUIDReference(getFirstClosingStatus(conversation)));
							} else {
								comment.setCommentStatus(new UUIDReference(getFirstPendingStatus(conversation)));
							}
							comment.setSource(CommentSource.AGENT);
							commentDatabase.saveOrUpdate(comment);
						}
						
					} catch (IOException e) {
						log.error("Failed to parse AI response {}", response, e);
					}
				}
			}

		}
		
	}

	/**
	 * Public comments of the conversation with no sort order requested.
	 */
	@Override
	public Collection<Comment> getPublicComments(Conversation conversation) {
		return commentDatabase.searchObjects(Comment.class,
				SearchField.eq("conversation.uuid", conversation.getUuid()), 
				SearchField.eq("privateComment", false));
	}

	/**
	 * Stores text provided by a moderator as new knowledge named Agent: followed by the subject.
	 * It attaches the knowledge to the conversation's topic when the type is topic and to its
	 * queue for every other value. Then it generates a new suggestion right away, without waiting.
	 */
	@Override
	public void updateAIContext(String uuid, String type, String subject, String content) {
		
		var c = getObjectByUUID(uuid);
		var ctx = AIContext.from(UUID.randomUUID().toString(), String.format("Agent: %s", subject), content, "text/plain", false);
		contextService.saveOrUpdate(ctx);
		
		switch(type) {
		case "topic" -> {
			c.getTopic().getResponseContexts().add(ctx);
			topicDatabase.saveOrUpdate(c.getTopic());
		}
		default -> {
			c.getQueue().getResponseContexts().add(ctx);
			queueService.saveOrUpdate(c.getQueue());
		}
		}
		
		// Runs synchronously in the caller's thread; suggestResponse logs its own failures, so the
		// new context stays saved even when the suggestion fails.
		suggestResponse(c);
		
	}
}
