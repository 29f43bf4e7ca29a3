/*
 * Polls each enabled inbox starter on a schedule and turns each collected email into either a new
 * conversation or a comment on an existing one. execute lists the starters, picks the collector
 * whose collection class matches each starter's inbox, and hands every message to processEmail.
 * processEmail first looks for "#digits" references in the subject to find an existing
 * conversation and then runs the content processor. Inside one transaction it resolves or creates
 * the sending user, stores attachments, and creates the conversation or comment. CC recipients are
 * added afterwards, outside that transaction.
 */
package com.elvevik.plugins.conversations.starters.email;

import com.elvevik.api.app.J;
import com.elvevik.api.db.SearchField;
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
import com.elvevik.plugins.conversations.ConversationService;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.inbox.EmailMessage;
import com.elvevik.plugins.inbox.Inbox;
import com.elvevik.plugins.inbox.InboxCollector;
import com.elvevik.utils.Utils;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.TaskConfig;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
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

/**
 * With the usual six-field cron layout (seconds first), the expression fires at second zero of
 * every minute; the task key and IGNORE conflict setting are handed to the scheduler.
 */
@Extension
@TaskConfig(
    key = "inboxConversationStarterJob",
    bundle = "conversationStarters",
    onConflict = ConflictResolution.IGNORE
)
@ScheduledTaskConfig("0 */1 * * * *")
public class InboxConversationStarterJob implements ScheduledTask {

    private static final long serialVersionUID = 3199138169269612351L;

    static Logger log = LoggerFactory.getLogger(InboxConversationStarterJob.class);

    @Autowired
    private ConversationService conversationService;

    @Autowired
    private TenantAwareObjectDatabase<InboxConversationStarter<?>> starterDatabase;

    @Autowired
    private FileAttachmentService fileService;

    @Autowired
    private CRMUserDatabase accountDatabase;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private CommentProcessingService commentProcessor;

    /**
     * Each starter's work has its own catch, so a failure in one starter does not stop the others.
     * Errors are collected and rethrown together at the end, so the run is still reported as
     * failed.
     */
    public void execute() throws Exception {

        log.info("Starting Inbox collection");

        List<String> errors = new ArrayList<>();
        int total = 0;
        // Only objects stored under the resource key "inboxConversationStarter" are polled.
        for (InboxConversationStarter<?> starter : starterDatabase.list(InboxConversationStarter.class, SearchField.eq("resourceKey", "inboxConversationStarter"))) {

            // Boolean.TRUE.equals treats a null enabled flag as disabled, and skipped starters are
            // not counted in total.
            if (!Boolean.TRUE.equals(starter.getEnabled())) {
                log.info("Will not check for mail inbox {} as it's not enabled", starter.getName());
                continue;
            }
            log.info("Starting inbox check for starter {}", starter.getName());
            total++;

            try {

                @SuppressWarnings("unchecked")
                InboxCollector<Inbox> collector = (InboxCollector<Inbox>) resolveCollector(starter.getInbox());
                for( var m : collector.collect(starter.getInbox())) {
                    processEmail(m, starter);
                }

                log.info("Finished mail check for starter {}", starter.getName());
            } catch (Throwable e) {
                log.error("Failed to process email starter", e);
                // A null message is replaced so the joined summary always has readable text for
                // each failure.
                errors.add(e.getMessage() == null ? "No message supplied." : e.getMessage());
            }

        }

        log.info("Finished email starter Inbox checks");
        // Example: three enabled starters with one failure gives "Failed to check 1 of 3
        // conversation starters", followed by the collected messages joined with commas.
        if (!errors.isEmpty()) {
            throw new IOException(MessageFormat.format("Failed to check {0} of {1} conversation starters. Errors include :- {2}" , errors.size(), total, String.join(", ", errors)));
        }
    }

    @SuppressWarnings("unchecked")
    private InboxCollector<?> resolveCollector(final Inbox inbox) {
        for (InboxCollector<?> collector : J.ls(InboxCollector.class)) {
            final Class<?> collectionClass = collector.getCollectionClz();
            if (collectionClass.equals(inbox.getClass())) {
               return (InboxCollector<Inbox>)  collector;
            }
        }
        throw new IllegalStateException(String.format("No collector registered for %s", inbox.getClass().getSimpleName()));
    }

    /**
     * Order matters: the existing conversation must be found before processHtmlEmail is called,
     * because that call receives it. The user, attachment and conversation writes then happen in
     * one transaction, and CC handling comes last and sees the conversation found or created here.
     */
    public void processEmail(final EmailMessage m, final InboxConversationStarter<?> starter) {
        // Collects distinct numeric references from the subject, for example 10234 from "Re:
        // #10234 printer".
        Set<Long> ticketIds = parseContentForTicketIds(m.rawSource(), m.subject());

        String htmlContent = m.htmlBody();
        // With no usable HTML body, the plain body is processed and converted to HTML, so the
        // later steps always work on HTML.
        if(StringUtils.isBlank(htmlContent)) {
            htmlContent = Utils.textToHTML(commentProcessor.processPlainComment(m.plainBody(), true));
        }
        StringBuilder processingText = new StringBuilder();
        processingText.append(htmlContent);

        // MutableObject holds the conversation because a local variable reassigned inside the
        // lambda below would not be effectively final.
        var conversation = new MutableObject<Conversation>();

        if(!ticketIds.isEmpty()) {
            // Each id that resolves overwrites the previous value, so with several valid
            // references the one kept depends on HashSet iteration order; unknown ids leave the
            // value unchanged.
            for (var ticketId : ticketIds) {
                try {
                    conversation.setValue(conversationService.conversation(ticketId));
                } catch (ObjectNotFoundException e) {
                    // Unknown ticket reference; ignore it
                }
            }
        }

        // TODO should we use X-Original-To, X-Forwarded-To or another to determine the TO?
        AIContentResponse response = commentProcessor.processHtmlEmail(processingText.toString(), starter.getUseInteligentClean(), conversation.getValue());

        transactionService.executeTransaction(() -> {

            // Reply-To is preferred over From, and each array contributes only its first address.
            // A lookup that finds no existing account creates a customer account.
            User user = userFromEmailAddress(m.replyTo());
            if (Objects.isNull(user)){
                user = userFromEmailAddress(m.from());
            }

            if (Objects.isNull(user)){
                log.error("Missing from/reply-to in email subject {}", m.subject());
                // This return only leaves the lambda; processCC below still runs with whatever
                // conversation the subject lookup found.
                return;
            }

            // TODO Do we care the user does not have permission to read a file?

            var files = new ArrayList<FileAttachment>();
            for (var attachment : m.attachments()) {
                try {
                    // Each attachment is stored separately, so one that fails with IOException is
                    // logged and left out while the others are kept.
                    files.add(fileService.createAttachment(attachment.getInputStream(), attachment.getFilename(), attachment.getContentType(), "attachments", "comments"));
                }
                catch (IOException e) {
                    log.error("Failed to process attachment", e);
                }
            }

            // When no referenced conversation was found, a new one is created with the queue
            // chosen from the To addresses and with the processed, original and translated text.
            if (Objects.isNull(conversation.getValue())) {

                conversation.setValue(
                    createNewConversation(m.subject(), starter, m.to(), user, response.getContent(), processingText.toString(), response.getLang(), response.getTranslated(),
                            true, files.toArray(new FileAttachment[0]))
                );

            } else {

                // If already exists then we don't override language
                if (StringUtils.isBlank(conversation.getValue().getLang()) && StringUtils.isNotBlank(response.getLang())) {
                    conversation.getValue().setLang(response.getLang());
                }

                // The reply is stored as a non-private email comment, already marked processed,
                // with the status returned by getFirstOpenStatus for this conversation.
                var comment = new Comment();
                // The reference carries both the conversation's UUID and its current subject.
                comment.setConversation(new UUIDReference(conversation.getValue().getUuid(), conversation.getValue().getSubject()));
                comment.setSource(CommentSource.EMAIL);
                comment.setPrivateComment(Boolean.FALSE);
                comment.setResponder(user);
                comment.setOriginalText(response.getOriginalContent());
                comment.setHtmlText(response.getContent());
                comment.setProcessed(true);
                comment.setAttachments(files);
                comment.setTranslatedText(response.getTranslated());
                comment.setCommentStatus(new UUIDReference(conversationService.getFirstOpenStatus(conversation.getValue())));

                conversationService.saveComment(comment);
            }
        });

        // Runs after the transaction has finished; if the email had neither a resolvable user nor
        // a referenced conversation, the value is null and processCC returns at once.
        processCC(conversation.getValue(), m.cc());
    }

    /**
     * Each CC address is resolved, or created, as a user and added to the conversation's CC list
     * when it is not already present. Only the newly added users are notified, in a single call. A
     * null array or null conversation does nothing.
     */
    private void processCC(Conversation conversation, String[] cc) {
        if (Objects.isNull(cc) || Objects.isNull(conversation)) {
            return;
        }

        List<User> added = new ArrayList<>();
        for(String addr : cc) {
            var user = userFromEmailAddress(addr);

            // The duplicate check relies on the User type's equality.
            if (!conversation.getCc().contains(user)) {
                conversation.getCc().add(user);
                added.add(user);
            }

        }

        if(!added.isEmpty()) {
            conversationService.notifyNewParticipants(added, conversation);
        }
    }

    /**
     * Starts from the starter's default queue, and each To address that matches a queue's email
     * address replaces it, so with several matches the last one in the To list wins. Example: To
     * holding a sales address and then a support address, both configured, gives the support
     * queue.
     */
    private Queue resolveQueue(InboxConversationStarter<?> starter, String[] to) {
        // Find correct email queue against email address
        var queue = starter.getQueue();

        for(var addr : to) {
            var emailAddress = getEmailAddress(addr);
            Queue q = getEmailQueue(starter, emailAddress);
            if (Objects.nonNull(q)) {
                queue = q;
            }
        }
        return queue;
    }

    private Conversation createNewConversation(final String subject,
                                               final InboxConversationStarter<?> starter,
                                               final String[] to,
                                               final User from,
                                               final String message,
                                               final String originalMessage,
                                               final String lang,
                                               final String translated,
                                               boolean processed,
                                               FileAttachment... attachments) {

        return conversationService.createConversation(starter,
                resolveQueue(starter, to),
                starter.getTopic(),
                from,
                CommentSource.EMAIL,
                subject,
                message,
                originalMessage,
                lang,
                translated,
                processed,
                attachments);
    }

    /**
     * Only the first element is used; a null or empty array yields null, which makes the caller
     * fall back to From or give up.
     */
    private User userFromEmailAddress(String[] addr) {
        if(addr != null && addr.length != 0) {
            return userFromEmailAddress(addr[0]);
        }

        return null;
    }

    /**
     * Example: "\"Name\" <local@domain>" gives the name Name and the address local@domain. The
     * first account with that email is returned; otherwise a customer account is created, with any
     * quotes still inside the name removed first.
     */
    private User userFromEmailAddress(String addr) {
        var emailAddress = getEmailAddress(addr);
        var name = getEmailName(addr);

        // Try to resolve user from email address
        log.info("Looking up user {} with email {}", name, emailAddress);
        var users = accountDatabase.usersWithEmail(emailAddress);
        if (users.isEmpty()) {

            // Create a new account
            log.info("Creating user account for {} with email {}", name, emailAddress);
            return accountDatabase.createCustomerAccount(name.replace("\"", ""),  emailAddress);
        } else {
            return users.iterator().next();
        }
    }

    /**
     * The comparison ignores case, and a null emailAddress never matches because equalsIgnoreCase
     * returns false for null; the first matching queue wins.
     */
    private Queue getEmailQueue(InboxConversationStarter<?> cs, String emailAddress) {
        for(var q: cs.getQueues()) {
            if (q.getEmailAddress().equalsIgnoreCase(emailAddress)) {
                return q;
            }
        }

        return null;
    }

    private Set<Long> parseContentForTicketIds(String rawSource, final String subject) {
        Set<Long> ticketIds = new HashSet<>();
        parseContentForTicketIds(subject, ticketIds);

        return ticketIds;
    }

    /**
     * Matches "#" followed by at least five digits, so "#1234" is ignored and "#123456" gives
     * 123456. A run of digits too large for a long throws NumberFormatException and is skipped,
     * and the Set drops repeats.
     */
    private void parseContentForTicketIds(final String content, Set<Long> ticketIds) {
        Pattern ticketPattern = Pattern.compile("#([0-9]{5,})");
        Matcher matcher = ticketPattern.matcher(content);

        while(matcher.find()) {
            String t = matcher.group(1);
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
     * Takes the text before the first "<...>" part, removes line breaks, and strips leading and
     * trailing double or single quotes; a value without angle brackets gives an empty name.
     */
    private String getEmailName(String val) {
        Pattern p = Pattern.compile("(.*?)<([^>]+)>\\s*,?");
        Matcher m = p.matcher(val);
        if(m.find()) {
            String ret = m.group(1).replaceAll("[\\n\\r]+", "");
            return StringUtils.strip(ret, "\"\'");
        } else {
            return "";
        }
    }

    /**
     * In "name <address>" form the bracketed part is used, with line breaks removed; otherwise the
     * whole value is used. Either way the result is returned only if it matches a simple
     * local@domain pattern, else null.
     */
    private String getEmailAddress(String val) {
        Pattern p = Pattern.compile("(.*?)<([^>]+)>\\s*,?");
        Matcher m = p.matcher(val);
        if(m.find()) {
            String ret = m.group(1).replaceAll("[\\n\\r]+", "");
            String email = m.group(2).replaceAll("[\\n\\r]+", "");
            if(Pattern.matches("^[a-zA-Z0-9_!#$%&'*+/=?`{|}~^.-]+@[a-zA-Z0-9.-]+$", email)) {
                return email;
            }

        } else {
            if(Pattern.matches("^[a-zA-Z0-9_!#$%&'*+/=?`{|}~^.-]+@[a-zA-Z0-9.-]+$", val)) {
                return val;
            }
        }

        return null;
    }

}
