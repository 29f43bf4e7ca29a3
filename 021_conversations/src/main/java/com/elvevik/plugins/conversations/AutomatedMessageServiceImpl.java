/*
 * Creates, advances and stops automated message jobs. At startup it listens for new conversations.
 * For each one, it first disables stop-on-response jobs of the requestor on that queue, then
 * starts a job for every enabled rule matching the queue. The starter-based processRules overloads
 * start jobs the same way from rules that match a starter. processJob sends the job's first
 * message, either as an automation comment in the conversation or as an email to every user, then
 * stores the remaining messages with a recomputed date or deletes the finished job.
 */
package com.elvevik.plugins.conversations;

import static com.elvevik.api.db.SearchField.eq;
import static com.elvevik.api.db.SearchField.in;
import static com.elvevik.api.db.SearchField.lt;
import static com.elvevik.api.db.SearchField.or;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.starters.forms.AutomatedMessage;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.email.EmailAttachment;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.templates.MessageService;
import com.elvevik.utils.StaticResolver;
import com.elvevik.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutomatedMessageServiceImpl extends AbstractUUIDObjectServceImpl<AutomatedMessageJob> implements AutomatedMessageService, StartupAware {

	private static final Logger log = LoggerFactory.getLogger(AutomatedMessageServiceImpl.class);
	
	@Autowired
	private EventService eventService; 
	
	@Autowired
	private TenantAwareObjectDatabase<AutomatedMessageJob> jobDatabase;

	@Autowired
	private TenantAwareObjectDatabase<AutomatedMessageRule> ruleDatabase;
	
	@Autowired
	private MessageService messageService; 
	
	@Autowired
	private ConversationService conversationService;
	
	@Autowired
	private RoleService roleService;

	@Override
	public void onApplicationStartup() {
		// The event object is cast unchecked to ObjectEvent<Conversation> to read the created
		// conversation.
		eventService.created(Conversation.class, (t)-> {
			Conversation conversation = ((ObjectEvent<Conversation>)t).getObject();
			processRules(conversation);
		});
	}
	
	/**
	 * Requires a non-empty message list, since remove(0) throws otherwise. Example: messages at
	 * days 0, 3 and 7 send the day-0 message, keep the other two, and set delivery to today plus 3
	 * days with the day-3 subject.
	 */
	@Override
	public void processJob(AutomatedMessageJob job) {
		
		List<AutomatedMessage> mlist = new ArrayList<>(job.getMessages());
		AutomatedMessage message = mlist.remove(0);
		AutomatedMessage nextMessage = null;
		
		if(!mlist.isEmpty()) {
			nextMessage = mlist.get(0);
		}
		
		if(log.isInfoEnabled()) {
			log.info("Preparing automated message '{}' for queue {}", message.getSubject(), job.getQueue().getName());
		}
		if(job.getPostToConversation()) {
			
			if(Objects.isNull(job.getConversation())) {
				// The first user in the job becomes the requestor, and saving the job makes later
				// runs reuse this conversation.
				Conversation c = conversationService.createConversation(job.getStarter(), job.getQueue(), job.getStarter().getTopic(), job.getUsers().iterator().next(), CommentSource.AUTOMATION, job.getSubject());
				job.setConversation(c);
				jobDatabase.saveOrUpdate(job);
			}
			
			Queue q = job.getQueue();
			
			// The responder is the first user holding the queue's roles, falling back to
			// administration-role users; if both are empty, next() throws NoSuchElementException.
			Collection<User> users = roleService.getUsers(q);
			if(users.isEmpty()) {
				users = roleService.getUsersByRoles(roleService.getAdministrationRoles());
			}
			User responder = users.iterator().next();
			
			Comment c = new Comment();
			c.setConversation(new UUIDReference(job.getConversation().getUuid(), job.getConversation().getSubject()));
			c.setSource(CommentSource.AUTOMATION);
			c.setPrivateComment(false);
			c.setResponder(responder);
			c.setHtmlText(message.getHtmlText());
			// The comment status is the conversation's first pending status, and the comment is
			// marked as already processed.
			c.setCommentStatus(new UUIDReference(conversationService.getFirstPendingStatus(job.getConversation())));
			c.setProcessed(true);
			conversationService.saveComment(c);
			
		} else {
			// Email path: one recipient per job user, sent with the queue's email name and address
			// as sender.
			ArrayList<RecipientHolder> recipients = new ArrayList<RecipientHolder>();
			for(User user : job.getUsers()) {
				recipients.add(new RecipientHolder(user));
			}		
			
			messageService.sendMessage(message, 
					getCurrentTenant(), 
					new StaticResolver(), 
					recipients, 
					true, 
					job.getQueue().getEmailName(), 
					job.getQueue().getEmailAddress(), new EmailAttachment[0]);
		}
		
		// A finished or disabled job is deleted only once the current time is after its delivery
		// date; otherwise it stays stored unchanged.
		if(Objects.isNull(nextMessage) || job.getDisabled()) {
			if(new Date().after(job.getDeliveryDate())) {
				if(log.isInfoEnabled()) {
					log.info("Deleting job {} as it no longer has messages to send, or has been disabled.", job.getUuid());
				}
				jobDatabase.delete(job);
			}
		} else {
			if(log.isInfoEnabled()) {
				log.info("Updating job {} with the next scheduled delivery date and message.", job.getUuid());
			}
			
			// mlist no longer holds the message just sent, so the next call starts from
			// nextMessage.
			job.setMessages(mlist);
			// The base is today rather than the old delivery date, shifted by the send-day gap
			// between the message just sent and the next one.
			job.setDeliveryDate(calculateDeliveryDate(Utils.today(), message, nextMessage));
			job.setSubject(nextMessage.getSubject());
			jobDatabase.saveOrUpdate(job);
		}
		
	}
	
	/**
	 * The day offset is nextMessage's send day minus prevMessage's, or the full send day when
	 * prevMessage is null. Weekends are pushed to Monday for business-day messages, then the hour
	 * and minute come from sendTime. Example: previous day 2, next day 5, today a Thursday gives
	 * +3 days, which is Sunday; +1 more gives Monday, and "09:30" sets 09:30.
	 */
	private Date calculateDeliveryDate(Date deliveryDate, AutomatedMessage prevMessage, AutomatedMessage nextMessage) {
		
		int daysOut = Objects.isNull(nextMessage) ? 3 : nextMessage.getSendDay(); 
		
		if(Objects.nonNull(prevMessage)) {
			// Subtract the day offsets
			daysOut -= prevMessage.getSendDay();
		}
		
		String time = nextMessage.getSendTime();
		
		Calendar calendar = Calendar.getInstance();
		// The calendar uses the JVM default time zone. The job's timezone field is not consulted
		// here.
		String timezone = TimeZone.getDefault().getID();
		
		calendar.setTime(deliveryDate);
		calendar.setTimeZone(TimeZone.getTimeZone(timezone));
		
		calendar.add(Calendar.DAY_OF_MONTH, daysOut);
		
		if(nextMessage.getOnlyBusinessDay()) {
			switch(calendar.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				break;
			case Calendar.SATURDAY:
				calendar.add(Calendar.DAY_OF_MONTH, 2);
				break;
			}
		}
		
		// sendTime must hold an "H:mm"-style value with a colon. For example, "14:05" gives hour
		// 14 and minute 5; without a colon, idx is -1 and substring throws.
		int idx = time.indexOf(':');
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, idx)));
		calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(idx+1)));
		
		return calendar.getTime();
	}

	@Override
	public Collection<AutomatedMessageJob> getPendingJobs() {
		// Selects jobs strictly before now, including disabled ones, so processJob can delete
		// them.
		return jobDatabase.searchObjects(AutomatedMessageJob.class, lt("deliveryDate", Utils.now()));
	}
	
	@Override
	public void processNewContact(Queue queue, User responder) {
		
		if(Objects.nonNull(responder)) {
			
			// Matches jobs whose main queue or any additional queue is this queue and whose users
			// include the responder.
			for(AutomatedMessageJob j : jobDatabase.list(AutomatedMessageJob.class, 
					
					or(in("additionalQueues.uuid", queue.getUuid()),
							eq("queue.uuid", queue.getUuid())),
					in("users.uuid", responder.getUuid())
					)) {
				
				if(j.getStopOnResponse()) {
					if(log.isInfoEnabled()) {
						log.info("Disabling job on queue {} as {} has responded", queue.getName(), responder.getDisplayName());
					}
					j.setDisabled(true);
					jobDatabase.saveOrUpdate(j);
				}
			}
		}
		
	}
	
	@Override
	public void processNewContact(ConversationStarter starter, User responder) {
		
		if(Objects.nonNull(responder)) {
			// Matches by the starter itself, by the starter's queue as main queue, or by that
			// queue among the additional queues, always restricted to the responder's jobs.
			for(AutomatedMessageJob j : jobDatabase.list(AutomatedMessageJob.class, 
					or( 
							eq("starter.uuid", starter.getUuid()), 
							eq("queue.uuid", starter.getQueue().getUuid()),
							eq("additionalQueues.uuid", starter.getQueue().getUuid())
					),
					
					in("users.uuid", responder.getUuid())
					)) {
				
				if(j.getStopOnResponse()) {
					if(log.isInfoEnabled()) {
						log.info("Disabling job from starter {} as {} has responded", starter.getName(), responder.getDisplayName());
					}
					j.setDisabled(true);
					jobDatabase.saveOrUpdate(j);
				}
			}
		}
		
	}

	private void processRules(Conversation conversation) {
		
		// Disabling runs before new jobs are created, so jobs started below are not disabled by
		// this same event.
		processNewContact(conversation.getQueue(), conversation.getRequestor());
		
		for(AutomatedMessageRule rule : ruleDatabase.list(AutomatedMessageRule.class, 
					eq("enabled", true),
					in("matchQueues.uuid", conversation.getQueue().getUuid())
				)) {
			
			startJob(rule, conversation.getQueue(), conversation.getRequestor(), conversation);
			
		}
		
		
	}

	/**
	 * Creates one job for all given users with no starter. Example: enabled messages at days 5, 0
	 * and 2 sort to 0, 2, 5, so the first delivery is today at the day-0 message's send time.
	 */
	public void startJob(AutomatedMessageRule rule, Queue queue, Collection<User> users, Conversation conversation) {
		
		
		// Working on a copy means filtering and sorting never reorder the rule's own collection.
		List<AutomatedMessage> messages = new ArrayList<AutomatedMessage>(rule.getMessages());
		
		messages = messages.
			stream().
			filter((t)->t.isEnabled()).
			collect(Collectors.toList());
		
		if(!messages.isEmpty()) {
			
			Collections.sort(messages, (o1,o2)-> o1.getSendDay().compareTo(o2.getSendDay()));
		
			AutomatedMessageJob j = new AutomatedMessageJob();
			j.getUsers().addAll(users);
			j.setQueue(queue);
			j.setConversation(conversation);
			j.setStarter(null);
			j.setSubject(messages.get(0).getSubject());
			// Jobs stop on response only when the rule names interrupt queues.
			j.setStopOnResponse(!rule.getInteruptQueues().isEmpty());
				
			j.setPostToConversation(rule.getPostToConversation());
			j.setAdditionalQueues(rule.getInteruptQueues());
			j.setStartDate(Utils.today());
			j.setDeliveryDate(calculateDeliveryDate(Utils.today(), null, messages.get(0)));
			j.setMessages(messages);
			jobDatabase.saveOrUpdate(j);
			
		}
			
	}
	
	/**
	 * Single-user variant that also records the starter. It replaces [emailAddress], [emailName]
	 * and [company] in the first subject only; later subjects are copied raw by processJob.
	 */
	@Override
	public void startJob(AutomatedMessageRule rule, Queue queue, User user, ConversationStarter starter, Conversation conversation) {
	
		String customer = "";
		
		// [company] becomes the customer name only for a CRMUser with a customer, otherwise the
		// empty string.
		if(user instanceof CRMUser crmUser && Objects.nonNull(crmUser.getCustomer())) {
			customer = crmUser.getCustomer().getName();
		}
		
		List<AutomatedMessage> messages = new ArrayList<AutomatedMessage>(rule.getMessages());
		
		messages = messages.
			stream().
			filter((t)->t.isEnabled()).
			collect(Collectors.toList());
		
		if(!messages.isEmpty()) {
			
			Collections.sort(messages, (o1,o2)-> o1.getSendDay().compareTo(o2.getSendDay()));
		
			AutomatedMessageJob j = new AutomatedMessageJob();
			j.getUsers().addAll(Arrays.asList(user));
			j.setQueue(queue);
			j.setStarter(starter);
			j.setSubject(messages.get(0).getSubject().
					replace("[emailAddress]", user.getEmail()).
					replace("[emailName]", user.getDisplayName()).
					replace("[company]", customer));
			j.setStopOnResponse(!rule.getInteruptQueues().isEmpty());
			j.setPostToConversation(rule.getPostToConversation());
			j.setAdditionalQueues(rule.getInteruptQueues());
			j.setStartDate(Utils.today());
			j.setDeliveryDate(calculateDeliveryDate(Utils.today(), null, messages.get(0)));
			j.setMessages(messages);
			j.setConversation(conversation);
			
			jobDatabase.saveOrUpdate(j);
			
		}
	}

	/**
	 * Wraps the user in a one-element list and delegates to the collection overload, so no starter
	 * is recorded.
	 */
	public void startJob(AutomatedMessageRule rule, Queue queue, User user, Conversation conversation) {
		startJob(rule, queue, Arrays.asList(user), conversation);
	}
	
	@Override
	public void processRules(ConversationStarter starter, User requestor) {
		for(AutomatedMessageRule rule : ruleDatabase.list(AutomatedMessageRule.class, 
				eq("enabled", true),
				in("matchStarters.uuid", starter.getUuid())
			)) {
		
			// No conversation exists yet on this path, so the job starts with a null conversation.
			startJob(rule, starter.getQueue(), requestor, starter, null);
		
	
		}
		
	}

	/**
	 * Uses the conversation's starter both for matching and for the job's queue, so the
	 * conversation must have a starter.
	 */
	@Override
	public void processRules(Conversation conversation, User requestor) {
		
		// Get rules for matching starter and start
		
		for(AutomatedMessageRule rule : ruleDatabase.list(AutomatedMessageRule.class, 
			eq("enabled", true),
			in("matchStarters.uuid", conversation.getStarter().getUuid())
		)) {
		
			startJob(rule, conversation.getStarter().getQueue(), requestor, conversation.getStarter(), conversation);
		}
		
	}
	
	/**
	 * Binds the inherited generic object service to AutomatedMessageJob.
	 */
	@Override
	protected Class<AutomatedMessageJob> getResourceClass() {
		return AutomatedMessageJob.class;
	}
}
