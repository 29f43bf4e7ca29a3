/*
 * Polls the mail inbox of every enabled email conversation starter once a minute. Each downloaded
 * message becomes either a new conversation or a comment on an existing one. execute walks the
 * starters, records the current one in a thread-local and hands this object to InboxProcessor as
 * its callback, so processEmail is called for each message while that starter is set. processEmail
 * finds conversations referenced by ticket numbers in the subject and cleans the HTML body. Then,
 * in one transaction, it resolves or creates the sender's account, stores attachments, writes the
 * conversation or comment and adds CC recipients as participants. Failures are gathered per
 * starter and reported together once every starter has been tried.
 */
package com.elvevik.plugins.conversations.starters.email;

import com.elvevik.api.db.ClassLoaderService;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.db.TransactionService;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.files.FileAttachmentService;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.ScheduledTaskConfig;
import com.elvevik.api.user.User;
import com.elvevik.plugins.conversations.AIContentResponse;
import com.elvevik.plugins.conversations.Comment;
import com.elvevik.plugins.conversations.CommentProcessingService;
import com.elvevik.plugins.conversations.CommentSource;
import com.elvevik.plugins.conversations.Conversation;
import com.elvevik.plugins.conversations.ConversationConfiguration;
import com.elvevik.plugins.conversations.ConversationService;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.inbox.EmailAttachment;
import com.elvevik.plugins.inbox.EmailProcessor;
import com.elvevik.plugins.inbox.InboxProcessor;
import com.elvevik.utils.Utils;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.TaskConfig;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@TaskConfig(key = "emailConversationStarterJob", bundle = "conversationStarters", onConflict = ConflictResolution.IGNORE)
@ScheduledTaskConfig("0 */1 * * * *")
// Check every min
public class EmailConversationStarterJob implements ScheduledTask,
		EmailProcessor {

	private static final long serialVersionUID = 3199138169269612351L;

	static Logger log = LoggerFactory.getLogger(EmailConversationStarterJob.class);

	@Autowired
	private ConversationService conversationService;
	
	@Autowired
	private SingletonObjectDatabase<ConversationConfiguration> config; 
	
	@Autowired
	private TenantAwareObjectDatabase<EmailConversationStarter> starterDatabase;
	
	@Autowired
	private FileAttachmentService fileService;
	
	@Autowired
	private CRMUserDatabase accountDatabase;
	
	@Autowired
	private ClassLoaderService classService;
	
	@Autowired
	private TransactionService transactionService;
	
	@Autowired
	private CommentProcessingService commentProcessor;

	/**
	 * Holds the starter whose inbox is being downloaded, because the processEmail callback
	 * receives no starter argument. execute sets it before downloading and clears it in finally,
	 * so the thread keeps no starter after the check.
	 */
	ThreadLocal<EmailConversationStarter> currentStarter = new ThreadLocal<>(); 
	
	@Override
	public void execute() throws Exception {
		
		log.info("Starting email starter Inbox checks");
		// Errors are collected instead of thrown so that one failing inbox does not stop the
		// remaining starters from being checked.
		var errors = new ArrayList<String>();
		// Counts only enabled starters and supplies the "of N" figure in the final error message.
		var total = 0;
		for(var starter : starterDatabase.list(EmailConversationStarter.class, SearchField.eq("resourceKey", EmailConversationStarter.RESOURCE_KEY))) {
			
			if(!starter.getEnabled()) {
				log.info("Will not check for mail for starter {} as it's not enabled", starter.getName());
				continue;
			}
			
			log.info("Starting mail check for starter {}", starter.getName());
			total++;

			currentStarter.set(starter);
			// The plugin's class loader is installed as the thread context loader for the
			// download, and the previous loader is restored in finally.
			var cl = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(classService.getClassLoader());
			try {
				var processor = new InboxProcessor();
				// This object is passed as the EmailProcessor, so the downloader hands each
				// message to processEmail while currentStarter still holds this starter.
				processor.downloadEmails(starter.getInboxType().name().toLowerCase(), 
						starter.getHostname(), 
						starter.getPort(), 
						starter.getUsername(), 
						starter.getPassword(), 
						false, 
						starter.getUseSSL(), 
						null, 
						this);
				log.info("Finished mail check for starter {}", starter.getName());
			} catch(Throwable e) {
				log.error("Failed to process email starter", e);
				// A null exception message is replaced so the joined summary keeps one readable
				// entry per failure.
				errors.add(e.getMessage() == null ? "No message supplied." : e.getMessage());
			} finally {
				currentStarter.remove();
				Thread.currentThread().setContextClassLoader(cl);
			}
		}
		log.info("Finished email starter Inbox checks");
		
		// Example: with three enabled starters of which two fail, the message reads "Failed to
		// check 2 of 3 conversation starters", followed by both error messages joined by commas.
		if(!errors.isEmpty()) {
			throw new IOException(MessageFormat.format(
					"Failed to check {0} of {1} conversation starters. Errors include :- {2}",
					errors.size(),
					total,
					String.join(", ", errors))
				);
		}
	}

	@Override
	public void processEmail(Address[] from, Address[] replyTo, Address[] to, Address[] cc, String subject,
			String textContent, String htmlContent, String rawSource, Date sent, Date received, String messageId,
			String threadId, EmailAttachment... attachments) {
		
		// A ticket reference such as #10042 in the subject selects an existing conversation to
		// reply to.
		var ticketIds = parseContentForTicketIds(rawSource, subject);
		// Plain-text-only messages are processed and converted to HTML, so the rest of the method
		// always works on an HTML body.
		if(StringUtils.isBlank(htmlContent)) {
			htmlContent = Utils.textToHTML(commentProcessor.processPlainComment(textContent, true));
		}

		var processingText = new StringBuilder();
		processingText.append(htmlContent);
				
		var conversation = new MutableObject<Conversation>();
		// Every referenced id is looked up, and ids with no conversation are ignored. When several
		// ids resolve, the one looked up last is kept.
		if(!ticketIds.isEmpty()) {
			for(var ticketId : ticketIds) {
				try {
					conversation.setValue(conversationService.conversation(ticketId));
				} catch(ObjectNotFoundException e) {
					
				}
			}
		}
		
		// Cleaning runs before the transaction. It uses the current starter's intelligent-clean
		// setting and the matched conversation, which is null for a new thread.
		var response = commentProcessor.processHtmlEmail(processingText.toString(),
				currentStarter.get().getUseInteligentClean(), conversation.getValue());
		
		transactionService.executeTransaction(() -> {
			
			User user;
			// The author comes from the first Reply-To address when there is one, otherwise from
			// the first From address. InternetAddress values use their parsed personal name; other
			// address types are parsed from their string form.
			if(Objects.nonNull(replyTo) && replyTo.length > 0) {
				if(replyTo[0] instanceof InternetAddress) {
					user = userFromEmailAddress((InternetAddress)replyTo[0]);
				} else {
					user = userFromEmailAddress(replyTo[0].toString());
				}
			} else {
				if(from[0] instanceof InternetAddress) {
					user = userFromEmailAddress((InternetAddress)from[0]);
				} else {
					user = userFromEmailAddress(from[0].toString());
				}
			}
			
			var files = new ArrayList<FileAttachment>();
			// A failing attachment is logged and dropped so the message itself is still recorded.
			for(var attachment : attachments) {
				try {
					files.add(fileService.createAttachment(attachment.getInputStream(), attachment.getFilename(), attachment.getContentType(), "attachments", "comments"));
				} catch (IOException e) {
					log.error("Failed to process attachment", e);
				}
			}
			
			if(Objects.isNull(conversation.getValue())) {
				// With no matched conversation a new one is created. The first To address, or an
				// empty string when there is none, chooses the queue.
				conversation.setValue(createNewConversation(subject, currentStarter.get(), Objects.nonNull(to) && to.length > 0 ? to[0].toString() : "", user, response.getContent(), processingText.toString(), response.getLang(), response.getTranslated(), true, files.toArray(new FileAttachment[0])));
			} else {
				
				// A detected language is copied only when the conversation has none yet, so a
				// reply never overwrites an established language.
				if(StringUtils.isBlank(conversation.getValue().getLang()) && StringUtils.isNotBlank(response.getLang())) {
					conversation.getValue().setLang(response.getLang());
				}
				
				var comment = new Comment();
				comment.setConversation(new UUIDReference(conversation.getValue().getUuid(), conversation.getValue().getSubject()));
				comment.setSource(CommentSource.EMAIL);
				comment.setPrivateComment(Boolean.FALSE);
				comment.setResponder(user);
				comment.setOriginalText(response.getOriginalContent());
				comment.setHtmlText(response.getContent());
				comment.setProcessed(true);
				comment.setAttachments(files);
				comment.setTranslatedText(response.getTranslated());
				// An emailed reply is given the conversation's first open status.
				comment.setCommentStatus(new UUIDReference(conversationService.getFirstOpenStatus(conversation.getValue())));
				conversationService.saveComment(comment);
			}
	
			// Runs for both new and existing conversations, inside the same transaction, with the
			// resolved author as the sender.
			processCC(conversation.getValue(), cc, user);

		});
	}

	/**
	 * Adds the author and the CC recipients to the conversation's CC list in place, and notifies
	 * only those newly added. A moderator replying on a conversation with a requestor other than
	 * themselves is added unless already listed. Each CC address goes through the string lookup,
	 * which creates a customer account when no user has that email. Users already in the list are
	 * skipped.
	 */
	private void processCC(Conversation conversation, Address[] cc, User from) {
		
		if(Objects.isNull(cc))
			return;
		
		var added = new ArrayList<User>();
		if(conversationService.isModerator(conversation, from) 
				&& Objects.nonNull(conversation.getRequestor()) 
				&& !(from.equals(conversation.getRequestor())) 
				&& !(conversation.getCc().contains(from))) {
			conversation.getCc().add(from);
			added.add(from);
		}
		for(var addr : cc) {
			var user = userFromEmailAddress(addr.toString());
			if(!conversation.getCc().contains(user)) { 
				conversation.getCc().add(user);
				added.add(user);
			}
		}
		if(!added.isEmpty()) {
			conversationService.notifyNewParticipants(added, conversation);
		}
	}
	
	private Queue resolveQueue(EmailConversationStarter starter, String to) {
		var queue = starter.getQueue();
		
		var emailAddress = getEmailAddress(to);
		var q = getEmailQueue(starter, emailAddress);
		if(Objects.nonNull(q)) {
			queue = q;
		}
		return queue;
	}

	private Conversation createNewConversation(String subject,
			EmailConversationStarter starter, String to, User from, String message, String originalMessage,
			String lang,
			String translated, boolean processed,
			FileAttachment... attachments) {

		// The conversation is created in the starter's topic with email as its source. The cleaned
		// and original bodies, language, translation and attachments are passed through unchanged.
		return conversationService.createConversation(starter, resolveQueue(starter, to), starter.getTopic(), from, CommentSource.EMAIL,
				subject, message, originalMessage, lang, translated, processed, attachments);
	}
	
	private User userFromEmailAddress(String addr) {
		
		var emailAddress = getEmailAddress(addr);
		var name = getEmailName(addr);
		log.info("Looking up user {} with email {}", name, emailAddress);
		var users = accountDatabase.usersWithEmail(emailAddress);
		if(users.isEmpty()) {
			log.info("Creating user account for {} with email {}", name, emailAddress);
			return accountDatabase.createCustomerAccount(name.replace("\"", ""), emailAddress);
		}
		return users.iterator().next();
	}

	private User userFromEmailAddress(InternetAddress addr) {
		
		var emailAddress = getEmailAddress(addr.getAddress());
		var name = StringUtils.defaultIfBlank(addr.getPersonal(), StringUtils.substringBefore(emailAddress, "@"));
		log.info("Looking up user {} with email {}", name, emailAddress);
		var users = accountDatabase.usersWithEmail(emailAddress);
		if(users.isEmpty()) {
			log.info("Creating user account for {} with email {}", name, emailAddress);
			return accountDatabase.createCustomerAccount(name.replace("\"", ""), emailAddress);
		}
		return users.iterator().next();
	}
	
	/**
	 * Returns null when no queue address matches, which leaves resolveQueue on the default queue.
	 */
	private Queue getEmailQueue(EmailConversationStarter starter, String emailAddress) {
		for(var queue : starter.getQueues()) {
			if(queue.getEmailAddress().equalsIgnoreCase(emailAddress)) {
				return queue;
			}
		}
		return null;
	}
	
	private Set<Long> parseContentForTicketIds(String rawSource, String subject) {
		var ticketIds = new HashSet<Long>();
		parseContentForTicketIds(subject, ticketIds);
		return ticketIds;
	}

	/**
	 * Collects every run of five or more digits that follows a #. For the subject "Re: Printer
	 * #10042 and #12", only 10042 is found. A run too long for a long fails to parse and is
	 * skipped.
	 */
	private void parseContentForTicketIds(String content, Set<Long> ticketIds) {
		// Messages without a subject have nothing to scan
		if(Objects.isNull(content)) {
			return;
		}
		var ticketPattern = Pattern.compile("#([0-9]{5,})");
		var matcher = ticketPattern.matcher(content);
		while(matcher.find()) {
			var t = matcher.group(1);
			try {
				ticketIds.add(Long.parseLong(t));
			} catch(NumberFormatException e) {
				continue;
			}
			if(log.isInfoEnabled()) {
				log.info(String.format("Found reference to ticket %s", t));
			}
		}
	}
	
	/**
	 * Returns the display-name text before the first angle-bracketed address, with line breaks
	 * removed and quote characters stripped from its ends. Input with no angle brackets gives an
	 * empty string.
	 */
	private String getEmailName(String val) {
		Pattern p = Pattern.compile("(.*?)<([^>]+)>\\s*,?");
		Matcher m = p.matcher(val);
		if(m.find()) {
			String ret = m.group(1).replaceAll("[\\n\\r]+", "");
			return StringUtils.strip(ret, "\"'");
		} else {
			return "";
		}
	}
		
	private String getEmailAddress(String val) {
		Pattern p = Pattern.compile("(.*?)<([^>]+)>\\s*,?");
		Matcher m = p.matcher(val);
		if(m.find()) {
			String ret = m.group(1).replaceAll("[\\n\\r]+", "");
			String email = m.group(2).replaceAll("[\\n\\r]+", "");
			if(Pattern.matches("^[a-zA-Z0-9_!#$%&'*+/=?`{|}~^.-]+@[a-zA-Z0-9.-]+$",email)) {
				return email;
			} else {
				return null;
			}
		} else {
			if(Pattern.matches("^[a-zA-Z0-9_!#$%&'*+/=?`{|}~^.-]+@[a-zA-Z0-9.-]+$",val)) {
				return val;
			} else {
				return null;
			}
		}
	}
}
