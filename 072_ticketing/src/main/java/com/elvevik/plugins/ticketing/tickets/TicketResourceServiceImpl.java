/*
 * Runs the ticket lifecycle: it creates tickets with a first comment, adds replies, closes,
 * pauses, moves tickets between queues (Topic objects) and imports them, and it sends templated
 * emails through messageService along the way. Creation, replies and imports all go through
 * createComment. createComment appends and saves the comment and then parks it in the per-thread
 * newComment slot, where fireCommentEmails picks it up. Each path that creates a comment clears
 * that slot before it returns normally. Changes saved by other code reach fireNonStandardEvents
 * through the update listener registered in initializeTenant, which compares the previous and new
 * ticket. beforeSave fills missing fields through processDefaultFields.
 */
package com.elvevik.plugins.ticketing.tickets;

import com.elvevik.api.files.FileAttachment;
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
import com.elvevik.plugins.email.EmailNotificationService;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.templates.MessageService;
import com.elvevik.plugins.ticketing.status.ConversationStatus;
import com.elvevik.plugins.ticketing.status.ConversationStatusType;
import com.elvevik.plugins.ticketing.topics.Topic;
import com.elvevik.plugins.ticketing.topics.TopicService;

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
	private TopicService queueService; 
	
	@AutowiredExtension
	private EmailNotificationService emailService; 
	
	@Autowired
	private RoleService roleService; 
	
	@Autowired
	private CRMUserDatabase userDatabase; 
	
	@Autowired
	private SingletonObjectDatabase<TicketConfiguration> ticketConfig; 
	
	/**
	 * Holds the comment that createComment last built on this thread, so fireCommentEmails can
	 * read it without a parameter. createTicket, processNewTicket, updateTicket (in its finally
	 * block), importTicket and importComment remove it again, so a later call on a reused thread
	 * starts without a leftover comment.
	 */
	ThreadLocal<Comment> newComment = new ThreadLocal<>();
	
	/**
	 * Template keys handed to messageService.sendMessage by the notification methods below; the
	 * key chooses the message, while the recipient list is built separately by each caller.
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
	
	
	/**
	 * Also names the class searched in getTicketsByRequestor and getInactiveTickets.
	 */
	@Override
	protected Class<TicketResource> getResourceClass() {
		return TicketResource.class;
	}
	
	@Override
	public void initializeSystem(boolean newSchema) {
		initializeTenant(getCurrentTenant(), newSchema);
	}

	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		
		// Each update event carries the stored ticket before the change and the ticket after it,
		// so fireNonStandardEvents can diff them field by field.
		eventService.updated(TicketResource.class, (e) -> {
			
			fireNonStandardEvents(e.getPrevious(), 
					e.getObject());
			
		});

	}

	@Override
	protected void beforeSave(TicketResource object) {
		/**
		 * Assign default properties (queue, requestor, assignee, priority,
		 * status and type) that have not been set by the caller.
		 */
		processDefaultFields(object, true);
	}

	/**
	 * Compares the ticket before and after an update and sends the messages for a changed
	 * assignee, a changed requester, newly added CC users and a changed queue. It always returns
	 * false. Any failure is logged and rethrown as IllegalStateException, so a broken notification
	 * surfaces to whoever fired the update event. The queue's roles are read without a null check,
	 * so the ticket must have a queue here.
	 */
	private boolean fireNonStandardEvents(TicketResource previous,
			TicketResource resource) {
		
		try {
			
			List<User> ticketUsers = new ArrayList<>(resource.getCc());
			
			if(Objects.nonNull(resource.getQueue()) && resource.getQueue().getNotifyQueue()) {
				ticketUsers.addAll(getTicketUsers(resource));
			} else {
				ticketUsers.add(resource.getRequestor());
			}
			ticketUsers.remove(getCurrentUser());
			
		
			// Users holding the current queue's roles, minus the acting user; only the
			// queue-change branch below uses them.
			Collection<User> queueUsers = roleService.getUsersByRoles(resource.getQueue().getRoles());
			queueUsers.remove(getCurrentUser());
			
			// Private comments will not be included here
			Collection<Comment> publicComments = resource.getComments().stream().filter( c -> c.getPublicComment()).collect(Collectors.toList());
			// Private comments will be included here
			Collection<Comment> privateComments = resource.getComments();
			
			// Send ASSIGNMENT email if the assignee has changed
			if(previous.getAssignee() != resource.getAssignee()) {
				// The previous assignee and all comments, private ones included, go to the
				// resolver, because this message is addressed to staff.
				TicketResolver ticketResolver = new TicketResolver(resource,
						previous.getAssignee(), privateComments, getCurrentTenant());

				// CASE 1: assignment has changed to someone else. NOTE: they won't get the email if they changed it themselves
				if(!Objects.isNull(resource.getAssignee())
						&& !getCurrentUser().equals(resource.getAssignee())
						&& !Objects.equals(previous.getAssignee(),resource.getAssignee())) {
					Collection<RecipientHolder> to = Arrays.asList(new RecipientHolder(resource.getAssignee()));
					// Replies go to the queue's own mailbox, built by getReplyTo.
					messageService.sendMessage(MESSAGE_QUEUE_PRINCIPAL_ASSIGNMENT, getReplyTo(resource), ticketResolver, to);
				} 
				
				// CASE 3: assignment has changed from something to nothing: do nothing
			}
			
			// Send an email to the new requestor if the requestor has changed
			if(previous.getRequestor() != resource.getRequestor() && !Objects.isNull(resource.getRequestor()) 
					&& !getCurrentUser().equals(resource.getRequestor())
					&& !Objects.equals(previous.getRequestor(),resource.getRequestor())) {
					// The new requester gets a resolver with public comments only, so private
					// staff notes never reach them.
					TicketResolver ticketResolver = new TicketResolver(resource,
							resource.getRequestor(), publicComments, getCurrentTenant());

					Collection<RecipientHolder> to = Arrays.asList(new RecipientHolder(resource.getRequestor()));
					messageService.sendMessage(MESSAGE_REQUESTER_CHANGED, ticketResolver, to); 

			}
			
			// CC users present now but not before: previous {A}, now {A, B} gives [B], which is
			// then sent the CC-added message unless B is the acting user.
			Collection<User> addedUsers = resource.getCc().stream().filter(u -> !previous.getCc().contains(u)).collect(Collectors.toList());
			if(!addedUsers.isEmpty()) {
				addedUsers.remove(getCurrentUser());
				TicketResolver ticketResolver = new TicketResolver(resource, false, publicComments, getCurrentTenant());
				
				messageService.sendMessage(MESSAGE_REQUESTER_CC_ADDED, getCurrentTenant(), getReplyTo(resource), ticketResolver, addedUsers.stream().map(u -> new RecipientHolder(u)).collect(Collectors.toList()));
				
			}

			Collection<User> removedUsers = previous.getCc().stream().filter(u -> !resource.getCc().contains(u)).collect(Collectors.toList());
			if(!removedUsers.isEmpty()) {
			}
			
			// On a queue move, the new queue's role members are told only while nobody is
			// assigned; the resolver receives the queue the ticket came from.
			if(previous.getQueue() != resource.getQueue()) {

				TicketResolver ticketResolver = new TicketResolver(resource,
						previous.getQueue(), privateComments, getCurrentTenant());

					// Queue changed and nobody is assigned: email all queue users (except current user)
					if(Objects.isNull(resource.getAssignee())) {
						messageService.sendMessage(MESSAGE_QUEUE_PRINCIPAL_ASSIGNMENT, getCurrentTenant(), getReplyTo(resource), ticketResolver, queueUsers.stream().map(u -> new RecipientHolder(u)).collect(Collectors.toList()));
					}
			}
			
			if(previous.getStatus() != resource.getStatus()) {
			}
			
			if(previous.getType() != resource.getType()) {
			}
			
			if(previous.getPriority() != resource.getPriority()) {
			}
			
			return false;
		} catch(Throwable ex) {
			log.error("Caught error in non-standard events", ex);
			// Wraps checked and unchecked failures alike, keeping the original as the cause.
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Builds the reply-to address from the ticket's queue, so every caller needs a ticket with a
	 * non-null queue.
	 */
	private RecipientHolder getReplyTo(TicketResource resource) {
		return new RecipientHolder(resource.getQueue().getEmailName(), resource.getQueue().getEmailAddress());
	}

	/**
	 * Collects the CC users, then every member of the queue's roles when the queue has notifyQueue
	 * set, then the requester. The result is a plain list, so a user who is both CC and requester
	 * appears twice; processNewTicket copies it into a HashSet for that reason.
	 */
	private Collection<User> getTicketUsers(TicketResource ticket) {
		

		List<User> ticketUsers = new ArrayList<>(ticket.getCc());
		
		if(Objects.nonNull(ticket.getQueue()) && ticket.getQueue().getNotifyQueue()) {
			ticketUsers.addAll(roleService.getUsers(ticket.getQueue())
				);
		}

		if(Objects.nonNull(ticket.getRequestor())) {
			ticketUsers.add(ticket.getRequestor());
		}
		
		return ticketUsers;
	}
	
	@Override
	public void closeTicketAutomatically(TicketResource ticket) {
		// Takes the CLOSED status defined for this ticket's queue rather than a global one. Unlike
		// closeTicket, this method does not save the ticket.
		ticket.setStatus(queueService.getQueueStatus(ticket.getQueue(), ConversationStatusType.CLOSED));
		TicketResolver ticketResolver = new TicketResolver(ticket, false, 
				ticket.getComments().stream().filter( c -> c.getPublicComment()).collect(Collectors.toList()), getCurrentTenant());
		// Everyone from getTicketUsers, queue members included when the queue notifies, receives
		// the auto-close message with public comments only.
		messageService.sendMessage(
				MESSAGE_REQUESTER_AUTO_CLOSE,
				getReplyTo(ticket),
				ticketResolver,
				getTicketUsers(ticket).stream().map( u -> new RecipientHolder(u)).collect(Collectors.toList()));

	}
	
	@Override
	public void closeTicket(TicketResource ticket) {
		ticket.setStatus(queueService.getQueueStatus(ticket.getQueue(), ConversationStatusType.CLOSED));
		// Saves through objectDatabase directly; pauseTicket below does the same with the queue's
		// INACTIVE status.
		objectDatabase.saveOrUpdate(ticket);
	}
	
	@Override
	public void pauseTicket(TicketResource ticket) {
		ticket.setStatus(queueService.getQueueStatus(ticket.getQueue(), ConversationStatusType.INACTIVE));
		objectDatabase.saveOrUpdate(ticket);
	}
	
	/**
	 * The queue is defaulted first because every later step reads it: its roles for the assignee,
	 * its statuses for the status and its unclassified type. Each field is filled only when null,
	 * so values set by the caller are kept. The assignee defaults to the logged-in user only when
	 * roleService.hasRole reports that user holds the queue's roles.
	 */
	private void processDefaultFields(TicketResource resource, boolean assignSelf) {
		
		// If queue is not set, set to default queue
		if (Objects.isNull(resource.getQueue())) {
			resource.setQueue(getDefaultQueue());
		}
		
		// If requestor is not set, used currently logged in user
		if (assignSelf) {
			if (Objects.isNull(resource.getRequestor())) {
				resource.setRequestor(getCurrentUser());
			}
		}
			
		// If the assignToPrincipal is not set and the logged in user is assigned the queues roles, set assign
		// user to logged in user
		if (Objects.isNull(resource.getAssignee()) && roleService.hasRole(getCurrentUser(), resource.getQueue().getRoles())) {
			resource.setAssignee(getCurrentUser());
		}
		

		
		// If no priority has been set then set to normal priority
		if (Objects.isNull(resource.getPriority())) {
			resource.setPriority(TicketPriority.NORMAL);
		}
		// Set the status if the passed in status is null
		if (Objects.isNull(resource.getStatus())) {
			resource.setStatus(getFirstNewStatus(resource.getQueue()));
		}
		
		if(Objects.isNull(resource.getType())) {
			resource.setType(queueService.getUnclassifiedType(resource.getQueue()));
		}
		
	}
	
	private Topic getDefaultQueue() {
		// Takes the first queue visible to the current user; if none is visible, iterator().next()
		// throws NoSuchElementException.
		return queueService.getVisibleQueues(getCurrentUser()).iterator().next();
	}

	@Override
	public TicketResource createTicket(String subject, String text, String html, User requestor, CommentSource source, String rawSource, Collection<String> cc, Topic queue, TicketPriority priority, TicketResource related, FileAttachment... attachments) {
		
		// The public path always sends notifications; only createTicketNewUser can turn them off.
		return createTicket(subject, text, html, requestor, source, rawSource, cc, queue, priority, related, true, attachments);
	}

	/**
	 * Builds an unassigned ticket in its queue's first NEW status, so queue must be non-null and
	 * must have a NEW status. text is passed as both display and plain text, so plain input is
	 * escaped into HTML unless it already holds simple markup. The first comment is always public.
	 * Without notifications the parked comment is dropped at once; otherwise processNewTicket
	 * sends the mails and clears it.
	 */
	private TicketResource createTicket(String subject, String text, String html, User requestor, CommentSource source, String rawSource, Collection<String> cc, Topic queue, TicketPriority priority, TicketResource related, boolean sendNotifications, FileAttachment... attachments) {
		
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

		createComment(resource, requestor, html, text, text, source, rawSource, false, new Date(), attachments);
		
		if(!sendNotifications) {
			newComment.remove();
			return resource;
		}
		return processNewTicket(resource);
	}

	private void processCcEmails(TicketResource resource, Collection<String> cc) {

		// cc must not be null; blank and empty entries are skipped.
		for(String additionalEmail : cc) {
			if(StringUtils.isBlank(additionalEmail)) {
				continue;
			}
			
			// Each address is resolved through emailService and stored as a watcher, not as a CC
			// user.
			resource.getWatchers().add(emailService.getEmailAddress(additionalEmail));
		}
		
	}
	
	/**
	 * Sends three kinds of mail for a new ticket. Queue-side users (getTicketUsers, de-duplicated,
	 * minus the acting user) get the queue message with all comments. The requester gets an
	 * out-of-hours notice when the queue is closed and they hold none of its roles. CC users plus
	 * the requester, minus the acting user, get the requester message with public comments only.
	 */
	private TicketResource processNewTicket(TicketResource resource) {
		
		List<User> ticketUsers = new ArrayList<>(resource.getCc());
		ticketUsers.add(resource.getRequestor());
		ticketUsers.remove(getCurrentUser());

		Set<User> queueUsers = new HashSet<>();
		queueUsers.addAll(getTicketUsers(resource));
		
		queueUsers.remove(getCurrentUser());

		TicketResolver ticketResolverPrivate = new TicketResolver(resource, resource.getComments(), true, getCurrentTenant());
		TicketResolver ticketResolverPublic = new TicketResolver(resource, getPublicComments(resource), true, getCurrentTenant());
		
		messageService.sendMessage(MESSAGE_QUEUE_NEW_TICKET, getReplyTo(resource), ticketResolverPrivate, convertToRecipientHolders(queueUsers));
				

		
		// Send out of hours email
		if (!queueService.isDuringBusinessHours(resource.getQueue())
				&& !roleService.hasRole(resource.getRequestor(),resource.getQueue().getRoles())) {
			
			fireOutOfHoursEmail(resource, resource.getRequestor());
		}
		
		messageService.sendMessage(MESSAGE_REQUESTER_NEW_TICKET, getReplyTo(resource), ticketResolverPublic, convertToRecipientHolders(ticketUsers)); 
		
		newComment.remove();
		
		return resource;
	}


	/**
	 * Returns the first status of type NEW in the queue's iteration order; a queue without one
	 * makes ticket creation and changeQueue fail with IllegalStateException.
	 */
	private ConversationStatus getFirstNewStatus(Topic queue) {
		for(ConversationStatus status : queue.getStatuses()) {
			if(status.getType()==ConversationStatusType.NEW) {
				return status;
			}
		}
		throw new IllegalStateException("A queue must have a NEW type status");
	}

	@Override
	public TicketResource createTicketNewUser(String subject, String text, String html, String fromName, String fromEmail, CommentSource source, String rawSource, Collection<String> emails, Topic queue,
			TicketPriority priority, TicketResource related, boolean sendNotifications, FileAttachment... attachments) {
		
		Map<String,String> properties = new HashMap<>();
		properties.put("description", fromName);
		properties.put("email", fromEmail);
		
		// A customer account is created from the sender's name and address, and that account
		// becomes the ticket's requester.
		User requestor = userDatabase.createCustomerAccount(fromName, fromEmail);
		
		return createTicket(
				subject, 
				text, 
				html, 
				requestor,
				source,
				rawSource,
				emails,
				queue,
				priority,
				related,
				sendNotifications,
				attachments
		);
	}
	
	/**
	 * Adds a reply to an existing ticket. When closing is final, the queue does not allow email
	 * creation and the ticket is CLOSED, the responder only receives the ticket-closed message and
	 * no comment is stored. Otherwise a requester or CC user replying to a CLOSED or INACTIVE
	 * ticket reopens it, the comment is saved (private when publicComment is false), comment
	 * emails go out, and a non-moderator gets an out-of-hours notice when appropriate.
	 */
	@Override
	public void updateTicket(TicketResource ticket, String text, String html, boolean publicComment, User responder, CommentSource source, String rawSource, Collection<String> additionalEmails, FileAttachment... attachments) {
		
		try {

			if (ticketConfig.getObject(TicketConfiguration.class).getCloseIsFinal() 
					&& !ticket.getQueue().getEmailCreation()
					&& ticket.getStatus().getType() == ConversationStatusType.CLOSED) {

				fireTicketClosedEmail(ticket, responder);
				return;
			} else {

				// If the responder is the requestor or a CC'd user and the ticket is CLOSED/INACTIVE,
				// reopen it with the queue's open status.
				if ((ticket.getRequestor().equals(responder) || ticket.getCc().contains(responder))
						&& (ticket.getStatus().getType() == ConversationStatusType.INACTIVE
						|| ticket.getStatus().getType() == ConversationStatusType.CLOSED)) {


					// The queue's configured default open status wins; getFirstOpenStatus is only
					// the fallback.
					if (Objects.isNull(ticket.getQueue().getDefaultOpenStatus())) {
						ticket.setStatus(getFirstOpenStatus(ticket));
					} else {
						ticket.setStatus(ticket.getQueue().getDefaultOpenStatus());
					}

				}

				processCcEmails(ticket, additionalEmails);

				createComment(ticket, responder, html, text, text, source, rawSource, !publicComment, new Date(), attachments);
				// Relies on createComment having parked the new comment; if createComment skipped
				// an empty reply, nothing is parked and no comment emails are sent.
				fireCommentEmails(ticket);

				// Send an out of hours email if its out of hours AND the responder is not a moderator
				if (!queueService.isDuringBusinessHours(ticket.getQueue()) && !roleService.hasRole(responder, ticket.getQueue().getRoles())) {
					fireOutOfHoursEmail(ticket, responder);
				}

			}
			
		} catch(Throwable t) {
			log.error("Caught error in ticket update", t);
			throw new IllegalStateException(t.getMessage(), t);
		} finally {
			// Runs on every exit, including the closed-ticket early return and failures, so no
			// comment outlives this call on the thread.
			newComment.remove();
		}
	}

	/**
	 * Gathers the queue's OPEN statuses. With more than one, the first system status is preferred:
	 * [custom Open, system Open] gives the system one. Otherwise the first OPEN status is used,
	 * even a non-system one. A queue with no OPEN status raises IllegalStateException naming the
	 * queue.
	 */
	private ConversationStatus getFirstOpenStatus(TicketResource ticket) {
		List<ConversationStatus> open = new ArrayList<>();
		for(ConversationStatus status : ticket.getQueue().getStatuses()) {
			if(status.getType()==ConversationStatusType.OPEN) {
				open.add(status);
			}
		}
		
		if(open.size() > 1) {
			// Pick the system default
			for(ConversationStatus s : open) {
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
	
	/**
	 * Chooses the staff recipients. When the ticket has an assignee and the queue is missing or
	 * does not notify, that is the assignee alone. Otherwise it is getTicketUsers. Both branches
	 * yield a mutable list, which matters because notifyQueue removes the acting user from it.
	 * Staff are notified before end users, and notifyRequestor uses the same list to exclude
	 * staff.
	 */
	private void fireCommentEmails(TicketResource resource) {

		Collection<User> principals = null;
		if(resource.getAssignee()!=null) {
			if(!Objects.nonNull(resource.getQueue()) || !resource.getQueue().getNotifyQueue()) {
				log.info("User should be assignee {}", resource.getAssignee()
						.getUsername());
				principals = new ArrayList<>();
				principals.add(resource.getAssignee());
			} else {
				log.info("User should be queue members");
				principals = getTicketUsers(resource);
			}
		} else {
			log.info("User should be queue members");
			principals = getTicketUsers(resource);
		}
		
		Comment comment = newComment.get();
		
		if(comment!=null) {

			// Notify the moderators first, then the end users
			notifyQueue(resource, comment, principals);
			notifyRequestor(resource, comment, principals);
			
		}
	}

	
	/**
	 * Only the user who replied is told, with public comments, since their reply was not stored.
	 */
	private void fireTicketClosedEmail(TicketResource resource,
			User responder) {
		TicketResolver ticketResolver = new TicketResolver(resource, getPublicComments(resource), false, getCurrentTenant());
		messageService.sendMessage(MESSAGE_REQUESTER_TICKET_CLOSED, getReplyTo(resource), ticketResolver, 
				convertToRecipientHolders(Arrays.asList(responder)));
		
	}

	/**
	 * Notifies CC users and the requester, minus the staff list, the acting user and the comment's
	 * author. A repeat reply from an author who is not among getTicketUsers is suppressed when the
	 * newest other comment is theirs, they are not the assignee, and the gap is below the
	 * configured reply threshold. With a threshold of 5, a reply 3 minutes after their previous
	 * one sends nothing, while one 6 minutes later is mailed.
	 */
	private void notifyRequestor(TicketResource resource, Comment comment,
			Collection<User> principals) {
		
		TicketResolver ticketResolver = new TicketResolver(resource, getPublicComments(resource), false, getCurrentTenant());
		
		log.info("Adding ticket principals");
		List<User> ticketUsers = new ArrayList<>(resource.getCc());
		ticketUsers.add(resource.getRequestor());
				
		// Remove moderators (be it assigned moderator OR anyone in the queue)
		ticketUsers.removeAll(principals);
				
		log.info("Not sending to current principal {}", getCurrentUser().getUsername());
		ticketUsers.remove(getCurrentUser());
		
		log.info("Not sending to comment responder {}", comment.getResponder().getUsername());
		ticketUsers.remove(comment.getResponder());
		
		// Only logs recipients that have an address; it does not filter the list.
		for(User principal : ticketUsers) {
			if(StringUtils.isNotBlank(principal.getEmail())) {
				log.info("Notifying end user {}", principal.getEmail());
			}
		}
		
		if(ticketUsers.isEmpty()) {
			log.info("There are no end users to notify!!");
		} else {
			/**
			 * If the responder is not one of the ticket users, skip the email
			 * when they replied again within the configured reply threshold
			 */
			Collection<User> moderators = getTicketUsers(resource);
			if (!moderators.contains(comment.getResponder())) {

				// Takes the comment with the latest creation time among the other comments on the
				// ticket.
				Optional<Comment> previousComment = resource.getComments().stream().
						filter(c -> c != comment).
						sorted((o1, o2) -> -(o1.getCreated().compareTo(o2.getCreated())))
						.findFirst();


				if (!previousComment.isEmpty()) {

					Comment previous = previousComment.get();
					
					// If the last comment was made by the same person, has also not been assigned to them and is
					// within the threshold time period, don't send the email
					if (previous.getResponder().equals(comment.getResponder()) && !Objects.equals(resource.getAssignee(), comment.getResponder())) {
						int replyThreshold = ticketConfig.getObject(TicketConfiguration.class).getReplyThreshold();
						Date threshold = DateUtils.addMinutes(previous.getCreated(),	replyThreshold);
						if (comment.getCreated().before(threshold)) {
							log.info("Not emailing comment update because its within {} minutes of the previous", replyThreshold);
							return;
						}

					}

				}
			}
			
			messageService.sendMessage(
					MESSAGE_REQUESTER_NEW_COMMENT,
					getReplyTo(resource),
					ticketResolver,
					convertToRecipientHolders(ticketUsers));
		}
		
	}

	/**
	 * Mutates principals by removing the acting user. A public comment goes to all remaining staff
	 * with every comment, private ones included. A private comment goes only to principals who are
	 * neither CC users nor the requester, so end users never receive private notes even when
	 * getTicketUsers put them in the list.
	 */
	private void notifyQueue(TicketResource resource, Comment comment,
			Collection<User> principals) {
		

		if(comment.getPublicComment()) {
			TicketResolver ticketResolver = new TicketResolver(resource, resource.getComments(), false, getCurrentTenant());
			log.info("Not sending to current principal {}", getCurrentUser().getUsername());
			principals.remove(getCurrentUser());

			for(User principal : principals) {
				log.info("Notifying moderator {}", principal.getEmail());
			}

			if(principals.isEmpty()) {
				log.info("There are no moderators to notify!!");
			} else {
				messageService.sendMessage(MESSAGE_QUEUE_NEW_COMMENT, getReplyTo(resource), ticketResolver, convertToRecipientHolders(principals));
			}
		} else {
			TicketResolver ticketResolver = new TicketResolver(resource, resource.getComments(), false, getCurrentTenant());
			principals.remove(getCurrentUser());
			
			Collection<User> moderators = principals.stream().filter(u -> !resource.getCc().contains(u) && !u.equals(resource.getRequestor())).collect(Collectors.toList());
			if(moderators.isEmpty()) {
				log.info("There are no moderators to notify!!");
			} else {
				messageService.sendMessage(MESSAGE_QUEUE_PRIVATE_COMMENT, getReplyTo(resource), ticketResolver, convertToRecipientHolders(moderators));
			}
		}
	}
	
	/**
	 * The resolver gets the queue's next opening hours and public comments; only the given user is
	 * notified.
	 */
	private void fireOutOfHoursEmail(TicketResource resource, User responder) {
		
		TicketResolver ticketResolver = new TicketResolver(resource, queueService.getNextOpeningHours(resource.getQueue()), getPublicComments(resource), getCurrentTenant());
		
		List<User> ticketUsers = new ArrayList<>();
		ticketUsers.add(responder);

		messageService.sendMessage(MESSAGE_REQUESTER_OUT_OF_HOURS,getReplyTo(resource), ticketResolver, convertToRecipientHolders(ticketUsers));
	}
	
	private Collection<RecipientHolder> convertToRecipientHolders(Collection<User> users) {
		// One holder per user in input order; duplicates are kept.
		return users.stream().map(RecipientHolder::new).collect(Collectors.toList());
				
	}
	
	private Collection<Comment> getPublicComments(TicketResource resource) {
		
		return resource.getComments().stream().filter( u -> u.getPublicComment()).collect(Collectors.toList());
		
	}
	
	/**
	 * Resolves each attachment id through getFileAttachment and then delegates to the
	 * FileAttachment overload.
	 */
	protected void createComment(TicketResource resource, User responder, 
			String htmlText, String displayText, String plainText, CommentSource source, String rawSource, boolean privateComment, Date timestamp, String... attachments) {
		List<FileAttachment> uploads = new ArrayList<>();
		for(String uuid : attachments) {
			uploads.add(getFileAttachment(uuid));
		}

		
		createComment(resource, responder, htmlText, displayText, plainText, source, rawSource, privateComment, timestamp, uploads.toArray(new FileAttachment[0]));
	}
	
	private FileAttachment getFileAttachment(String uuid) {
		return null;
	}
	
	/**
	 * Chooses the stored HTML and stores the comment. Non-blank htmlText wins. A blank or
	 * markup-free displayText is replaced by the escaped plainText, which must then be non-null.
	 * Otherwise displayText is kept as it is: "Hi<br>there" stays, while "a < b" becomes "a &lt;
	 * b". Empty text with no attachments stores nothing and parks nothing.
	 */
	protected void createComment(TicketResource resource, User responder, 
			String htmlText, String displayText, String plainText, CommentSource source, String rawSource, boolean privateComment, Date timestamp, FileAttachment... attachments) {
		
		if(StringUtils.isNotBlank(htmlText)) {
			displayText = htmlText;
		} else if(StringUtils.isBlank(displayText) || !containsHtml(displayText)) {
			displayText = convertToHtml(plainText);
		}
		
		if(!StringUtils.isNotBlank(displayText) && attachments.length==0) {
			return;
		}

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
		// Saves the whole ticket so the new comment, and any status or watcher changes made just
		// before, persist together.
		saveOrUpdate(resource);
		
		// Parked only after the save, so a failed save leaves no comment for fireCommentEmails.
		newComment.set(comment);
	}

	/**
	 * Requires the topics.change permission. Afterwards the assignee, status and type are checked
	 * against the target queue: an assignee without its roles is cleared, a status it does not
	 * define falls back to its first NEW status, and an unknown type becomes its unclassified
	 * type.
	 */
	@Override
	public void changeQueue(TicketResource resource, Topic queue) {
		assertPermission("topics.change");
		resource.setQueue(queue);
		if(resource.getAssignee()!=null && !roleService.hasRole(resource.getAssignee(), queue.getRoles())) {
			resource.setAssignee(null);
		}
		
		if(!queue.getStatuses().contains(resource.getStatus())) {
			resource.setStatus(getFirstNewStatus(queue));
		}
		if(!queue.getTypes().contains(resource.getType())) {
			resource.setType(queueService.getUnclassifiedType(queue));;
		}
		
		saveOrUpdate(resource);
	}

	/**
	 * One pass picks the first OPEN and the first CLOSED status and stops once both are found; a
	 * missing one stays null, and with isClosed selecting it the ticket gets a null status. The
	 * type is the queue's first type, and an empty type collection throws NoSuchElementException.
	 * The stored comment uses comment as HTML and as raw source, and createComment saves the
	 * ticket. No notifications are sent.
	 */
	@Override
	public TicketResource importTicket(Topic queue, Long legacyId, String subject, String comment, String plainText,
			User author, Date timestamp, boolean publicComment, List<FileAttachment> attachments, boolean isClosed) {
		
		ConversationStatus openStatus = null;
		ConversationStatus closedStatus = null;
		
		for(ConversationStatus status : queue.getStatuses()) {
			if(Objects.isNull(openStatus) && status.getType()==ConversationStatusType.OPEN) {
				openStatus = status;
			}
			if(Objects.isNull(closedStatus) && status.getType()==ConversationStatusType.CLOSED) {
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
		ticket.setType(queue.getTypes().iterator().next());
		
		createComment(ticket, author, comment, convertToHtml(plainText), plainText, CommentSource.EMAIL, comment, !publicComment, timestamp, attachments.toArray(new FileAttachment[0]));
		newComment.remove();
		
		return ticket;
		
	}

	@Override
	public void importComment(TicketResource ticket, String htmlText, String plainText, User author, Date timestamp, boolean publicComment, List<FileAttachment> attachments) {
			
		// Saved like any reply but without emails; the parked comment is dropped straight away.
		createComment(ticket, author, htmlText, plainText, plainText, CommentSource.EMAIL, htmlText, !publicComment, timestamp, attachments.toArray(new FileAttachment[0]));
		newComment.remove();

	}

	@Override
	public Collection<TicketResource> getTicketsByRequestor(User requestor) {
		
		// Matches on the requester's uuid, so the requester must be non-null.
		return objectDatabase.searchObjects(getResourceClass(), 
				SearchField.eq("requestor.uuid", requestor.getUuid()));
	}

	@Override
	public Collection<TicketResource> getInactiveTickets() {
		
		// Matches tickets whose status field equals the enum name HOLD or INACTIVE.
		return objectDatabase.searchObjects(getResourceClass(), 
				SearchField.in("status", ConversationStatusType.HOLD.name(), 
						ConversationStatusType.INACTIVE.name()));
		
	}
	
	/**
	 * Detects only these five literal tags, so "<p class=x>" or "<br />" counts as plain text and
	 * gets escaped.
	 */
	private boolean containsHtml(String str) {
		return str.contains("<br>") || str.contains("<br/>") || str.contains("<p>") || 
				str.contains("<div>") || str.contains("<span>");
	}
	
	/**
	 * Escapes <, >, & and double quotes, turns each newline into <br> and each tab into three
	 * &nbsp; entities, and then trims trailing breaks. For example "a\tb" gives "a&nbsp; &nbsp;
	 * &nbsp;b".
	 */
	private String convertToHtml(String s) {

		StringBuilder converted = new StringBuilder();

		boolean previousWasASpace = false;
		// A run of spaces alternates plain space and &nbsp;, so three spaces in "a   b" give "a
		// &nbsp; b". Any other character resets the run.
		for (char c : s.toCharArray()) {
			if (c == ' ') {
				if (previousWasASpace) {
					converted.append("&nbsp;");
					previousWasASpace = false;
					continue;
				}
				previousWasASpace = true;
			} else {
				previousWasASpace = false;
			}
			switch (c) {
				case '<':
					converted.append("&lt;");
					break;
				case '>':
					converted.append("&gt;");
					break;
				case '&':
					converted.append("&amp;");
					break;
				case '"':
					converted.append("&quot;");
					break;
				case '\n':
					converted.append("<br>");
					break;
				case '\t':
					converted.append("&nbsp; &nbsp; &nbsp;");
					break;
				default:
					converted.append(c);
					break;
			}
		}
		
		// Trailing breaks are removed so that text ending in newlines adds no blank lines:
		// "ok\n\n" becomes "ok<br><br>" and then "ok".
		String out = converted.toString();
		while(out.endsWith("<br/>")) {
			out = out.substring(0, out.length()-5);
		}
		while(out.endsWith("<br>")) {
			out = out.substring(0, out.length()-4);
		}
		return out;

	}
	

}
