/*
 * Manages support tickets. It fills in missing fields before a save, creates tickets and comments,
 * moves tickets between queues and statuses, and sends templated messages to requesters, CC users
 * and queue staff. createComment puts each new comment in a per-thread slot, and the notification
 * steps that follow read it from there; the comment-creating paths then clear that slot. A
 * listener registered per tenant compares the previous and updated ticket on each update and sends
 * messages about changed assignee, requester, CC list and queue. Every message goes through the
 * message service under a template key, with the queue's email name and address as reply-to.
 */
package com.elvevik.plugins.ticketing.tickets;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.events.EventService;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.user.User;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.email.EmailAttachment;
import com.elvevik.plugins.email.EmailNotificationService;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.templates.MessageService;
import com.elvevik.plugins.ticketing.queues.QueueResource;
import com.elvevik.plugins.ticketing.queues.QueueResourceService;
import com.elvevik.plugins.ticketing.status.TicketStatusResource;
import com.elvevik.plugins.ticketing.status.TicketStatusType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service for TicketResource. getResourceClass binds the inherited UUID persistence to that
 * type, and TenantAware gives the platform the initializeSystem and initializeTenant hooks.
 */
@Service
public class TicketResourceServiceImpl extends AbstractUUIDObjectServceImpl<TicketResource> implements TicketResourceService, TenantAware {
	
	public static final String RESOURCE_BUNDLE = "TicketResourceService";
	public static final String EMAIL_TERMINATOR_TAG = "## Do not write below this line ##";
	
	static Logger log = LoggerFactory.getLogger(TicketResourceServiceImpl.class);

	@Autowired
	private EventService eventService; 
	 
	@AutowiredExtension
	private MessageService messageService;
	
	@Autowired
	private QueueResourceService queueService;
	
	@AutowiredExtension
	private EmailNotificationService emailService;
	
	@Autowired
	private RoleService roleService;
	 	
	@Autowired
	private CRMUserDatabase userDatabase;
	 
	@Autowired
	private SingletonObjectDatabase<TicketConfiguration> ticketConfig;

	/**
	 * Holds the comment most recently built by createComment on this thread, so fireCommentEmails
	 * can reach it without a parameter. A value stays until remove is called, which is why each
	 * comment-creating path clears it before it returns.
	 */
	ThreadLocal<Comment> newComment = new ThreadLocal<Comment>();
	
	/**
	 * Template keys passed to messageService.sendMessage. The TicketResolver given with each key
	 * supplies the ticket values for that template.
	 */
	public static final String MESSAGE_REQUESTER_NEW_TICKET = "ticketService.requesterNewTicket";
	public static final String MESSAGE_REQUESTER_NEW_COMMENT = "ticketService.requesterNewComment";
	public static final String MESSAGE_REQUESTER_TICKET_CLOSED = "ticketService.requesterTicketClosed";
	public static final String MESSAGE_REQUESTER_CC_ADDED = "ticketService.requesterCCAdded";
	public static final String MESSAGE_REQUESTER_CHANGED = "ticketService.requesterChanged";
	public static final String MESSAGE_REQUESTER_OUT_OF_HOURS = "ticketService.outOfHours";
	public static final String MESSAGE_REQUESTER_AUTO_CLOSE = "ticketService.autoClose";
	public static final String MESSAGE_REQUESTER_PRIVATE_QUEUE = "ticketService.privateQueue";
	public static final String MESSAGE_QUEUE_NEW_TICKET = "ticketService.queueNewTicket";
	public static final String MESSAGE_QUEUE_NEW_COMMENT = "ticketService.moderatorNewComment";
	public static final String MESSAGE_QUEUE_PRINCIPAL_ASSIGNMENT = "ticketService.moderatorAssignment";
	public static final String MESSAGE_QUEUE_PRIVATE_COMMENT = "ticketService.privateComment";
	
	public static final String MENU_TICKETS = "ticketMenu";
	
	@Override
	protected Class<TicketResource> getResourceClass() {
		return TicketResource.class;
	}

	@Override
	public void initializeSystem(boolean newSchema) {
		// Runs the tenant setup for whichever tenant is current when the system starts.
		initializeTenant(getCurrentTenant(), newSchema);	
	}
	
	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {

		// Each update of a TicketResource reaches fireNonStandardEvents with the stored previous
		// state and the new object.
		eventService.updated(TicketResource.class, (event) -> {
			fireNonStandardEvents(event.getPrevious(), event.getObject());
		});
		

	}
	

	@Override
	protected void beforeSave(TicketResource object) {
		// assignSelf is true here, so a ticket saved with no requester gets the acting user as
		// requester.
		processDefaultFields(object, true);
	}

	/**
	 * Returns false on every path that does not throw. Any Throwable is logged and rethrown as
	 * IllegalStateException, so a failure while sending reaches the code that fired the update.
	 */
	private boolean fireNonStandardEvents(TicketResource previous, TicketResource resource) {
		
		try {
			
			List<User> ticketUsers = new ArrayList<>(resource.getCc());
			
			if(Objects.nonNull(resource.getQueue()) && resource.getQueue().getNotifyQueue()) {
				ticketUsers.addAll(getTicketUsers(resource));
			} else {
				ticketUsers.add(resource.getRequestor());
			}
			
			ticketUsers.remove(getCurrentUser());
			// Role members of the ticket's current queue, minus the acting user. Only the
			// queue-change message below uses them.
			Collection<User> queueUsers = roleService.getUsersByRoles(resource.getQueue().getRoles());
			queueUsers.remove(getCurrentUser());
	
			// Requester-facing messages get only the public comments. Staff-facing messages get
			// the full list in privateComments.
			Collection<Comment> publicComments = resource.getComments().stream().filter((c) -> c.getPublicComment()).collect(Collectors.toList());
			Collection<Comment> privateComments = resource.getComments();
	
			// The outer test compares by reference. The inner test repeats the comparison with
			// Objects.equals, so a message goes out only when the two values are also unequal by
			// equals.
			if(previous.getAssignee()!=resource.getAssignee()) {
				
				TicketResolver ticketResolver = new TicketResolver(resource, previous.getAssignee(), privateComments, getCurrentTenant());
				// Nothing is sent when the ticket becomes unassigned or when the acting user
				// assigned it to themselves.
				if(!Objects.isNull(resource.getAssignee()) && !getCurrentUser().equals(resource.getAssignee()) && !Objects.equals(previous.getAssignee(), resource.getAssignee())) {
					Collection<RecipientHolder> to = Arrays.asList(new RecipientHolder(resource.getAssignee()));
					
					messageService.sendMessage(MESSAGE_QUEUE_PRINCIPAL_ASSIGNMENT,
							getReplyTo(resource), ticketResolver, to, new EmailAttachment[] {});
				}
	
			}
	
			if(previous.getRequestor()!=resource.getRequestor()) {
				if(!Objects.isNull(resource.getRequestor()) && !getCurrentUser().equals(resource.getRequestor()) && !Objects.equals(previous.getRequestor(), resource.getRequestor())) {
	
					// The new requester gets a resolver built from the public comments only.
					TicketResolver ticketResolver = new TicketResolver(resource, resource.getRequestor(), publicComments, getCurrentTenant());
	
					Collection<RecipientHolder> to = Arrays.asList(new RecipientHolder(resource.getRequestor()));
	
					messageService.sendMessage(MESSAGE_REQUESTER_CHANGED, ticketResolver, to, new EmailAttachment[] {});
					
				}
	
			}
	
			// CC users present now but not before. For example, previous CC {A, B} and new CC {B,
			// C} give added [C]; the list further down gives removed [A].
			Collection<User> addedUsers = resource.getCc().stream().filter(
					u -> !previous.getCc().contains(u)).collect(Collectors.toList());
	
			if(!addedUsers.isEmpty()) {
				
				// If the acting user was the only user added, the recipient list passed on below
				// is empty.
				addedUsers.remove(getCurrentUser());
	
				TicketResolver ticketResolver = new TicketResolver(resource, false, publicComments, getCurrentTenant());
				
				messageService.sendMessage(MESSAGE_REQUESTER_CC_ADDED, getCurrentTenant(), getReplyTo(resource), ticketResolver,
						addedUsers.stream().map((u) -> new RecipientHolder(u)).collect(Collectors.toList()),  new EmailAttachment[] {});
	
	
			}

			Collection<User> removedUsers = previous.getCc().stream().filter(
					u -> !resource.getCc().contains(u)).collect(Collectors.toList());

			if(!removedUsers.isEmpty()) {
			}

			if(previous.getQueue()!=resource.getQueue()) {
				
				// The resolver carries the previous queue, so the template can show where the
				// ticket came from.
				TicketResolver ticketResolver = new TicketResolver(resource, previous.getQueue(), privateComments, getCurrentTenant());
				
				// Only an unassigned ticket is announced to the new queue's role members. An
				// assigned ticket moves without this message.
				if(Objects.isNull(resource.getAssignee())) {
					messageService.sendMessage(MESSAGE_QUEUE_PRINCIPAL_ASSIGNMENT, getCurrentTenant(), getReplyTo(resource), ticketResolver, 
							queueUsers.stream().map((u) -> new RecipientHolder(u)).collect(Collectors.toList()), new EmailAttachment[] {});
				}
				
			}
	
			if(previous.getStatus()!=resource.getStatus()) {
			}
	
			if(previous.getType()!=resource.getType()) {
			}
	
			if(previous.getPriority()!=resource.getPriority()) {
			}
			
			return false;
		
		} catch(Throwable ex) {
			log.error("Caught error in non-standard events", ex);
			throw new IllegalStateException(ex.getMessage(), ex);
		}

	}

	private RecipientHolder getReplyTo(TicketResource resource) {
		// Builds the reply-to from the ticket's queue, so the ticket must have a queue when a
		// message is sent.
		return new RecipientHolder(resource.getQueue().getEmailName(), resource.getQueue().getEmailAddress());
	}
	
	/**
	 * Collects the CC users, then the queue's users when the queue is set to notify, then the
	 * requester. The result is a list, so a requester who is also in CC appears twice.
	 */
	private Collection<User> getTicketUsers(TicketResource ticket)
	{
		List<User> ticketUsers = new ArrayList<User>(ticket.getCc());
		
		if(Objects.nonNull(ticket.getQueue()) && ticket.getQueue().getNotifyQueue()) {
			ticketUsers.addAll(roleService.getUsers(ticket.getQueue()));
		}
 
		if(Objects.nonNull(ticket.getRequestor())) {
			ticketUsers.add(ticket.getRequestor());
		}
		
		return ticketUsers;
	}

	@Override
	public void closeTicketAutomatically(TicketResource ticket) {
		// Takes the queue's own CLOSED-type status. This method sends the auto-close message to
		// every ticket user but does not save the ticket itself.
		ticket.setStatus(queueService.getQueueStatus(ticket.getQueue(), TicketStatusType.CLOSED));
		TicketResolver ticketResolver = new TicketResolver(ticket, false, ticket.getComments().stream().filter(
				c -> c.getPublicComment()).collect(Collectors.toList()), getCurrentTenant());
		
		messageService.sendMessage(MESSAGE_REQUESTER_AUTO_CLOSE, getReplyTo(ticket), ticketResolver, 
				getTicketUsers(ticket).stream().map(RecipientHolder::new).collect(Collectors.toList()), new EmailAttachment[] {});
		
	}

	@Override
	public void closeTicket(TicketResource ticket) {
		// Sets the queue's CLOSED-type status and saves straight through the object database. No
		// message is sent.
		ticket.setStatus(queueService.getQueueStatus(ticket.getQueue(), TicketStatusType.CLOSED));
		objectDatabase.saveOrUpdate(ticket);
	}


	@Override
	public void pauseTicket(TicketResource ticket) {
		ticket.setStatus(queueService.getQueueStatus(ticket.getQueue(), TicketStatusType.INACTIVE));
		objectDatabase.saveOrUpdate(ticket);
	}

	 
	/**
	 * The queue is resolved first because the assignee check, the NEW status and the unclassified
	 * type all read from it. The acting user becomes assignee only if they hold one of the queue's
	 * roles.
	 */
	private void processDefaultFields(TicketResource resource, boolean assignSelf) {
		
		if(Objects.isNull(resource.getQueue())) {
			resource.setQueue(getDefaultQueue());
		}
		
		if(assignSelf && Objects.isNull(resource.getRequestor())) {
			resource.setRequestor(getCurrentUser());
		}
		
		if(Objects.isNull(resource.getAssignee()) && roleService.hasRole(getCurrentUser(), resource.getQueue().getRoles())) {
			resource.setAssignee(getCurrentUser());
		}
		
		if(Objects.isNull(resource.getPriority())) {
			resource.setPriority(TicketPriority.NORMAL);
		}
		
		if(Objects.isNull(resource.getStatus())) {
			resource.setStatus(getFirstNewStatus(resource.getQueue()));
		}
		
		if(Objects.isNull(resource.getType())) {
			resource.setType(queueService.getUnclassifiedType(resource.getQueue()));
		}
		
	}

	private QueueResource getDefaultQueue() {
		// Takes the first queue the acting user can see. If they can see none, the iterator throws
		// NoSuchElementException.
		return queueService.getVisibleQueues(getCurrentUser()).iterator().next();
	}

	@Override
	public TicketResource createTicket(String subject, String text, String html, User requestor, CommentSource source, String rawSource,
			Collection<String> cc, QueueResource queue, TicketPriority priority, TicketResource related, FileAttachment... attachments){
		
		// The ticket is not saved directly here. It is persisted only when createComment saves it,
		// which needs non-blank text or at least one attachment.
		TicketResource resource = new TicketResource();
		resource.setName(subject);
		resource.setQueue(queue);
		resource.setPriority(priority);
		resource.setRequestor(requestor);
		resource.setAssignee(null);
		resource.setStatus(getFirstNewStatus(queue));
		resource.setRelated(related);
		resource.setAutoClose(false);
		
		processCcEmails(resource, cc);
		// text is passed as both display text and plain text. When html is blank and text has none
		// of the recognised tags, it is escaped and converted by convertToHtml.
		createComment(resource, requestor, html, text, text, source, rawSource, false, new Date(), attachments);

		return processNewTicket(resource);
	}

	
	@Override
	public TicketResource createTicketNewUser(String subject, String text, String html, String fromName, String fromEmail, CommentSource source,
			String rawSource, Collection<String> emails, QueueResource queue, TicketPriority priority, TicketResource related, boolean sendNotifications,
			FileAttachment... attachments) {
		
		Map<String,String> properties = new HashMap<String,String>();
		properties.put("description", fromName);
		properties.put("email", fromEmail);
		
		// A customer account is created from the sender's name and address, and the normal path is
		// then used, without the new-ticket emails when notifications are off.
		User requestor = userDatabase.createCustomerAccount(fromName, fromEmail);
		// With notifications off, the ticket is built the same way as in createTicket but
		// processNewTicket is skipped, so no emails go out and the comment slot is cleared here.
		if(!sendNotifications) {
			TicketResource resource = new TicketResource();
			resource.setName(subject);
			resource.setQueue(queue);
			resource.setPriority(priority);
			resource.setRequestor(requestor);
			resource.setAssignee(null);
			resource.setStatus(getFirstNewStatus(queue));
			resource.setRelated(related);
			resource.setAutoClose(false);
			processCcEmails(resource, emails);
			createComment(resource, requestor, html, text, text, source, rawSource, false, new Date(), attachments);
			newComment.remove();
			return resource;
		}
		return createTicket(subject, text, html, requestor, source, rawSource, emails, queue, priority, related, attachments);
	}
	
	@Override
	public void updateTicket(TicketResource ticket, String text, String html, boolean publicComment, 
			User responder,  CommentSource source, String rawSource, Collection<String> additionalEmails, FileAttachment... attachments) {
		
		try {

			// When closing is configured as final and the queue does not accept email creation, a
			// reply to a closed ticket adds no comment. The responder only gets the closed notice.
			if(ticketConfig.getObject(TicketConfiguration.class).getCloseIsFinal() && !ticket.getQueue().getEmailCreation() &&
					ticket.getStatus().getType()==TicketStatusType.CLOSED) {
				fireTicketClosedEmail(ticket, responder);
				return;
			}
			
			// A reply from the requester or a CC user reopens an INACTIVE or CLOSED ticket. The
			// queue's default open status is used when one is set, otherwise getFirstOpenStatus.
			if((ticket.getRequestor().equals(responder) || ticket.getCc().contains(responder)) && 
					(ticket.getStatus().getType()==TicketStatusType.INACTIVE || ticket.getStatus().getType()==TicketStatusType.CLOSED)) {
				
				if(Objects.isNull(ticket.getQueue().getDefaultOpenStatus())) {
					ticket.setStatus(getFirstOpenStatus(ticket));
				} else {
					ticket.setStatus(ticket.getQueue().getDefaultOpenStatus());
				}
				
			}
	
			processCcEmails(ticket, additionalEmails);
			// The publicComment flag is inverted because createComment takes a privateComment
			// flag.
			createComment(ticket, responder, html, text, text, source, rawSource, !publicComment, new Date(), attachments);
			// Reads the comment that createComment just placed in the slot. If no comment was made
			// (blank text and no attachments), no comment emails are sent.
			fireCommentEmails(ticket);
	
			// The out-of-hours notice goes only to responders who hold none of the queue's roles.
			if(!queueService.isDuringBusinessHours(ticket.getQueue()) && !roleService.hasRole(responder, ticket.getQueue().getRoles())) {
				fireOutOfHoursEmail(ticket, responder);
			}
			
		} catch(Throwable t) {
			log.error("Caught error in ticket update", t);
			throw new IllegalStateException(t.getMessage(), t);
		} finally {
			// Clears the slot even when the update fails, so a later call on the same thread
			// cannot pick up this comment.
			newComment.remove();
		}
	}
	
	/**
	 * With several OPEN statuses, the first system status wins; otherwise the first OPEN one is
	 * used. For example, [Open (custom), Working (system)] gives Working, and [Open (custom),
	 * Working (custom)] gives Open. With no OPEN status it throws.
	 */
	private TicketStatusResource getFirstOpenStatus(TicketResource ticket) {
		
		List<TicketStatusResource> open = new ArrayList<TicketStatusResource>();
		
		for(TicketStatusResource status : ticket.getQueue().getStatuses()) {
			if(status.getType()==TicketStatusType.OPEN) {
				open.add(status);
			}
		}
		
		if(open.size() > 1) {
			for(TicketStatusResource s : open) {
				if(s.isSystem()) {
					return s;
				}
			}
		}
		
		if(!open.isEmpty()) {
			return open.get(0);
		}
		
		throw new IllegalStateException("Cannot find open ticket status on queue " + ticket.getQueue().getName());
		
	}

	private void fireCommentEmails(TicketResource resource) {
		
		Collection<User> principals = null;
		
		// The negated nonNull check means "no queue". Only the assignee is notified when a ticket
		// with an assignee has no queue or its queue does not notify; otherwise all ticket users
		// are.
		if(resource.getAssignee()!=null && (!Objects.nonNull(resource.getQueue()) || !resource.getQueue().getNotifyQueue())) {
			log.info("User should be assignee {}" , resource.getAssignee().getUsername());
			principals = new ArrayList<User>();
			principals.add(resource.getAssignee());
		} else {
			log.info("User should be queue members");
			principals = getTicketUsers(resource);
		}
		
		Comment comment = newComment.get();
		
		if(comment!=null) {
			// notifyQueue removes the acting user from principals in place, so notifyRequestor
			// sees the trimmed collection.
			notifyQueue(resource, comment, principals);
			notifyRequestor(resource, comment, principals);
		}
	}

	private void fireTicketClosedEmail(TicketResource resource, User responder)
	{
		// The closed notice goes only to the responder, with the public comments.
		TicketResolver ticketResolver = new TicketResolver(resource, getPublicComments(resource), false, getCurrentTenant());
		
		messageService.sendMessage(MESSAGE_REQUESTER_TICKET_CLOSED, getReplyTo(resource), ticketResolver, 
				convertToRecipientHolders(Arrays.asList(responder)), new EmailAttachment[] {});
	}
	
	/**
	 * End users are the CC users plus the requester, minus principals, the acting user and the
	 * comment's responder. When principals came from getTicketUsers, it already holds the CC users
	 * and the requester, so end users are left only on the assignee-only path.
	 */
	private void notifyRequestor(TicketResource resource, Comment comment, Collection<User> principals) {
		
		
		TicketResolver ticketResolver = new TicketResolver(resource, getPublicComments(resource), false, getCurrentTenant());
		
		log.info("Adding ticket principals");
		List<User> ticketUsers = new ArrayList<User>(resource.getCc());
		ticketUsers.add(resource.getRequestor());
		
		ticketUsers.removeAll(principals);
		
		log.info("Not sending to current principal {}" , getCurrentUser().getUsername());
		ticketUsers.remove(getCurrentUser());
		
		log.info("Not sending to comment responder {}", comment.getResponder().getUsername());
		ticketUsers.remove(comment.getResponder());
		
		// This loop only logs. Blank email addresses are not removed from the recipients.
		for(User principal : ticketUsers) {
			if(StringUtils.isNotBlank(principal.getEmail())) {
				log.info("Notifying end user {}", principal.getEmail());
			}
		}
		
		if(ticketUsers.isEmpty()) {
			log.info("There are no end users to notify!!");
		} else {
			
			Collection<User> moderators = getTicketUsers(resource);
			
			// Throttling applies only to responders outside the ticket users. The newest other
			// comment is found by sorting on created date, descending. For example, with a
			// threshold of 5 minutes and a previous comment by the same non-assignee at 10:00, a
			// new one at 10:03 is not emailed and one at 10:06 is.
			if(!moderators.contains(comment.getResponder())) {
				Optional<Comment> previousComment = resource.getComments().stream().filter(c -> c != comment).sorted((o1, o2) -> -o1.getCreated().compareTo(o2.getCreated())).findFirst();
				if(!previousComment.isEmpty()) {
					Comment previous = previousComment.get();
					if(previous.getResponder().equals(comment.getResponder()) && !Objects.equals(resource.getAssignee(), comment.getResponder())) {
						int replyThreshold = ticketConfig.getObject(TicketConfiguration.class).getReplyThreshold();
						Date threshold = DateUtils.addMinutes(previous.getCreated(), replyThreshold);
						
						if(comment.getCreated().before(threshold)) {
							log.info("Not emailing comment update because its within {} minutes of the previous", replyThreshold);
							return;
						}
						
					}
				}
			}
			
			messageService.sendMessage(MESSAGE_REQUESTER_NEW_COMMENT, getReplyTo(resource), ticketResolver, convertToRecipientHolders(ticketUsers), new EmailAttachment[] {});
		}
		
	}

	private void notifyQueue(TicketResource resource, Comment comment, Collection<User> principals) {

		// A public comment goes to every remaining principal. A private comment goes only to
		// principals who are neither in CC nor the requester, so end users never get it.
		if(comment.getPublicComment()) {
			
			TicketResolver ticketResolver = new TicketResolver(resource, resource.getComments(), false, getCurrentTenant());
			
			log.info("Not sending to current principal {}" , getCurrentUser().getUsername());
			principals.remove(getCurrentUser());
			
			for(User principal : principals) {
				log.info("Notifying moderator {}", principal.getEmail());
			}
				
			if(principals.isEmpty()) {
				log.info("There are no moderators to notify!!");
			} else {
				messageService.sendMessage(MESSAGE_QUEUE_NEW_COMMENT, getReplyTo(resource), ticketResolver, convertToRecipientHolders(principals), new EmailAttachment[] {});
			}
		} else {
			
			TicketResolver ticketResolver = new TicketResolver(resource, resource.getComments(), false, getCurrentTenant());
			principals.remove(getCurrentUser());
			
			Collection<User> moderators = principals.stream().filter(u -> !resource.getCc().contains(u) && !u.equals(resource.getRequestor())).collect(Collectors.toList());
			if(moderators.isEmpty()) {
				log.info("There are no moderators to notify!!");
			} else {
				messageService.sendMessage(MESSAGE_QUEUE_PRIVATE_COMMENT, getReplyTo(resource), ticketResolver, convertToRecipientHolders(moderators), new EmailAttachment[] {});
			}
			
		}

	}

	private void fireOutOfHoursEmail(TicketResource resource, User responder) {

		// The resolver carries the queue's next opening hours for the template.
		TicketResolver ticketResolver = new TicketResolver(resource, queueService.getNextOpeningHours(resource.getQueue()), getPublicComments(resource), getCurrentTenant());
		
		List<User> ticketUsers = new ArrayList<User>();
		ticketUsers.add(responder);
		
		messageService.sendMessage(MESSAGE_REQUESTER_OUT_OF_HOURS, getReplyTo(resource), ticketResolver, convertToRecipientHolders(ticketUsers), new EmailAttachment[] {});

	}
	
	private Collection<RecipientHolder> convertToRecipientHolders(Collection<User> users) {
		return users.stream().map(RecipientHolder::new).collect(Collectors.toList());
	}

	private Collection<Comment> getPublicComments(TicketResource resource) {
		return resource.getComments().stream().filter((u) -> u.getPublicComment()).collect(Collectors.toList());
	}
	
	/**
	 * Resolves each attachment UUID through getFileAttachment, then delegates to the
	 * FileAttachment overload.
	 */
	protected void createComment(TicketResource resource, User responder, String htmlText, String displayText,
			String plainText, CommentSource source,  String rawSource, boolean privateComment, Date timestamp, String... attachments) {
		
		List<FileAttachment> uploads = new ArrayList<FileAttachment>();
		
		for(String uuid : attachments) {
			uploads.add(getFileAttachment(uuid));
		}
		
		createComment(resource, responder, htmlText, displayText, plainText, source, rawSource, privateComment, timestamp, uploads.toArray(new FileAttachment[0]));
	}


	// TODO: COMPLETE
	
	private FileAttachment getFileAttachment(String uuid) {
		return null;
	}

	protected void createComment(TicketResource resource, User responder, String htmlText, String displayText,
			String plainText, CommentSource source,  String rawSource, boolean privateComment, Date timestamp, FileAttachment... attachments) {
		
		// Non-blank HTML always wins. Display text is kept only if it contains one of the tags
		// containsHtml recognises. For example, "Hi<br>there" is kept, while "a<b" is replaced by
		// the escaped plain text.
		if(StringUtils.isNotBlank(htmlText)) {
			displayText = htmlText;
		} else if(StringUtils.isBlank(displayText) || !containsHtml(displayText)) {
			displayText = convertToHtml(plainText);
		}
		
		// A comment is created only when there is text or an attachment. The given timestamp sets
		// both created and lastModified, which lets imports keep their original times.
		if(StringUtils.isNotBlank(displayText) || attachments.length > 0) {
			Comment comment = new Comment();
	        comment.setCreated(timestamp);
	        comment.setLastModified(timestamp);
	        comment.setHtmlText(displayText);
	        comment.setPublicComment(!privateComment);
	        comment.setResponder(responder);
	        comment.setSource(source);
	        comment.setRawSource(rawSource);
	        comment.getUploads().addAll(Arrays.asList(attachments));
	        
	        resource.getComments().add(comment);
	        // Saving the ticket here persists new tickets too, because the creation paths do not
	        // save them on their own.
	        saveOrUpdate(resource);
	        
	        newComment.set(comment);
		}
	}

	@Override
	public void changeQueue(TicketResource resource, QueueResource queue) {
		
		// The permission check runs before any field is changed.
		assertPermission("ticketQueues.change");
		
		resource.setQueue(queue);
		
		// Assignee, status and type are reset when they are not valid for the new queue. The reset
		// values are the queue's first NEW status and its unclassified type.
		if(resource.getAssignee()!=null && !roleService.hasRole(resource.getAssignee(), queue.getRoles())) {
			resource.setAssignee(null);
		}
		
		if(!queue.getStatuses().contains(resource.getStatus())) {
			resource.setStatus(getFirstNewStatus(queue));
		}
		
		if(!queue.getTypes().contains(resource.getType())) {
			resource.setType(queueService.getUnclassifiedType(queue));
		}
		
		saveOrUpdate(resource);
	}

	/**
	 * Returns the first NEW status in the queue's order. It throws when the queue has none.
	 */
	private TicketStatusResource getFirstNewStatus(QueueResource queue) {
		for(TicketStatusResource status : queue.getStatuses()) {
			if(status.getType()==TicketStatusType.NEW) {
				return status;
			}
		}
		throw new IllegalStateException("A queue must have a NEW type status");
	}

	/**
	 * Blank entries are skipped. Each other address is resolved by the email service and added to
	 * the watchers, not to the CC users.
	 */
	private void processCcEmails(TicketResource resource, Collection<String> cc) {
		for(String additionalEmail : cc) {
			
			if(StringUtils.isBlank(additionalEmail)) {
				continue;
			}

			resource.getWatchers().add(emailService.getEmailAddress(additionalEmail));
		}
	}
	
	/**
	 * End users are the CC users plus the requester. Staff are the ticket users minus the end
	 * users. The acting user is taken out of both, and the HashSet drops duplicate staff entries.
	 */
	private TicketResource processNewTicket(TicketResource resource) {
		
		List<User> ticketUsers = new ArrayList<User>(resource.getCc());
		ticketUsers.add(resource.getRequestor());
		ticketUsers.remove(getCurrentUser());
		
		Set<User> queueUsers = new HashSet<>();
		queueUsers.addAll(getTicketUsers(resource));
		queueUsers.removeAll(ticketUsers);
		
		queueUsers.remove(getCurrentUser());
			
		TicketResolver ticketResolverPrivate = new TicketResolver(resource, resource.getComments(), true, getCurrentTenant());
		TicketResolver ticketResolverPublic = new TicketResolver(resource, getPublicComments(resource), true, getCurrentTenant());
			
		// Staff are mailed first with all comments. The out-of-hours notice comes next, then the
		// requester message with public comments only.
		messageService.sendMessage(MESSAGE_QUEUE_NEW_TICKET, getReplyTo(resource), ticketResolverPrivate, convertToRecipientHolders(queueUsers), new EmailAttachment[] {});

		if(!queueService.isDuringBusinessHours(resource.getQueue()) && !roleService.hasRole(resource.getRequestor(), resource.getQueue().getRoles())) {
			fireOutOfHoursEmail(resource, resource.getRequestor());
		}
		
		messageService.sendMessage(MESSAGE_REQUESTER_NEW_TICKET, getReplyTo(resource), ticketResolverPublic, convertToRecipientHolders(ticketUsers), new EmailAttachment[] {});
		
		newComment.remove();
		return resource;
		
	}


	@Override
	public TicketResource importTicket( QueueResource queue, Long legacyId, String subject, String comment, String plainText, 
			User author, Date timestamp, boolean publicComment, List<FileAttachment> attachments, boolean isClosed) {
		
		// Picks the first OPEN and the first CLOSED status in queue order, stopping once both are
		// found. If the queue lacks the needed type, the ticket's status is null.
		TicketStatusResource openStatus = null;
		TicketStatusResource closedStatus = null;
		
		for(TicketStatusResource status : queue.getStatuses()) {
			
			if(Objects.isNull(openStatus) && status.getType()==TicketStatusType.OPEN) {
				openStatus = status;
			}
			
			if(Objects.isNull(closedStatus) && status.getType()==TicketStatusType.CLOSED) {
				closedStatus = status;
			}
			
			if(!Objects.isNull(closedStatus) && !Objects.isNull(openStatus)) {
				break;
			}
		}
		
		TicketResource ticket = new TicketResource();
		ticket.setStatus(isClosed ? closedStatus : openStatus);
		ticket.setRequestor(author);
		ticket.setCreated(timestamp);
		ticket.setLastModified(timestamp);
		ticket.setName(subject);
		ticket.setQueue(queue);
		ticket.setClosed(isClosed);
		// The first type in the queue's type collection is used, which throws if the queue has no
		// types.
		ticket.setType(queue.getTypes().iterator().next());

		// The comment HTML serves as both display text and raw source. The slot is cleared right
		// after because imports send no notifications.
		createComment(ticket, author, comment, convertToHtml(plainText), plainText, CommentSource.EMAIL, comment, !publicComment, timestamp, attachments.toArray(new FileAttachment[] {}));
		newComment.remove();
		
		return ticket;
	}
	
	
	@Override
	public void importComment( TicketResource ticket, String htmlText, String plainText, 
		 User author, Date timestamp, boolean publicComment, List<FileAttachment> attachments) {

		// Adds a comment with its original timestamp and no notifications. createComment saves the
		// ticket.
		createComment(ticket, author, htmlText, plainText, plainText, CommentSource.EMAIL, htmlText, !publicComment, timestamp, attachments.toArray(new FileAttachment[] {}));
		newComment.remove();
		
	}

	@Override
	public Collection<TicketResource> getTicketsByRequestor(User requestor) {
		// Matches tickets on the requester's UUID.
		return objectDatabase.searchObjects(getResourceClass(), SearchField.eq("requestor.uuid", requestor.getUuid()));
	}
	
	@Override
	public Collection<TicketResource> getInactiveTickets() {
		// Matches tickets whose status is stored as the name HOLD or INACTIVE.
		return objectDatabase.searchObjects(getResourceClass(), SearchField.in("status", TicketStatusType.HOLD.name(), TicketStatusType.INACTIVE.name()));
	}
	
	private boolean containsHtml(String value) {
		// Recognises only these exact tags. For example, "<p class=x>" or "<br />" does not count
		// as HTML.
		return value.contains("<br>") || value.contains("<br/>") || value.contains("<p>") || value.contains("<div>") || value.contains("<span>");
	}

	private String convertToHtml(String text) {
		
		StringBuilder builder = new StringBuilder();
		
		boolean previousWasASpace = false;
		
		// Example: "a  b\n\n" becomes "a &nbsp;b<br><br>", and the trailing breaks are then
		// stripped, leaving "a &nbsp;b". Runs of spaces alternate " " and "&nbsp;". A tab becomes
		// three &nbsp; separated by spaces.
		for (char c : text.toCharArray()) {
			
			// The second of two consecutive spaces becomes a non-breaking space
			if(c == ' ' && previousWasASpace)
	        {
	            builder.append("&nbsp;");
	            previousWasASpace = false;
	            continue;
	        }
	        
	        previousWasASpace = false;
			
			
			// Any character not listed, such as a carriage return, is copied unchanged, so "\r\n"
			// becomes "\r<br>".
			switch (c) {
	            case ' ':
	            	previousWasASpace = true;
	                builder.append(" ");
	                break;
	            case '&':
	                builder.append("&amp;");
	                break;
	            case '"':
	                builder.append("&quot;");
	                break;
	            case '\t':
	                builder.append("&nbsp; &nbsp; &nbsp;");
	                break;
	            case '<':
	                builder.append("&lt;");
	                break;
	            case '>':
	                builder.append("&gt;");
	                break;
	            case '\n':
	                builder.append("<br>");
	                break;
	            default:
	                builder.append(c);
	        }
		}
		
		String converted = builder.toString();
		
		while(converted.endsWith("<br/>")) {
			converted = converted.substring(0, converted.length() - 5);
		}
		
		while(converted.endsWith("<br>")) {
			converted = converted.substring(0, converted.length() - 4);
		}
		
		return converted;
	}
}
