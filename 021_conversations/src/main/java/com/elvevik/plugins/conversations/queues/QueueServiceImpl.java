/*
 * Implements QueueService and seeds a tenant with a default category, six statuses, a topic, a
 * queue and a conversation starter when it lacks them. Before a queue is saved, beforeSave checks
 * or fills its statuses and lowercases its email address. The business-hours methods split the
 * queue's hours string into per-weekday entries and use getNextOpeningTime and getNextClosingTime
 * to locate a day's working window, which calculateBusinessTimeInMins walks one day at a time.
 * getUnclassifiedType runs its lookup under the system context and clears it afterwards.
 */
package com.elvevik.plugins.conversations.queues;

import com.elvevik.api.db.AssignableObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.template.SortOrder;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.user.User;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.starters.conversation.NewConversationStarter;
import com.elvevik.plugins.conversations.starters.conversation.NewConversationTemplateVisibility;
import com.elvevik.plugins.conversations.status.Status;
import com.elvevik.plugins.conversations.status.StatusType;
import com.elvevik.plugins.conversations.topics.Category;
import com.elvevik.plugins.conversations.topics.Topic;
import com.elvevik.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QueueServiceImpl extends AbstractUUIDObjectServceImpl<Queue> implements QueueService, TenantAware {

	public final static String RESOURCE_BUNDLE = "QueueResourceService";

	/**
	 * Fixed UUID given to the seeded New status.
	 */
	public static final String DEFAULT_OPEN_STATUS_UUID = "86998d19-78ca-4f17-92d3-a0ed1d100224";
	/**
	 * Fixed UUIDs for the seeded topic and category, so these records carry the same identifiers
	 * in every tenant.
	 */
	public static final String UNCLASSIFIED_TOPIC_UUID = "301ce375-18da-4353-bda9-3feec86c6aac";
	public static final String UNCLASSIFIED_CATEGORY_UUID = "8109cfbd-9930-4c02-a573-5f55cb21bf77";
	
	static Logger log = LoggerFactory.getLogger(QueueServiceImpl.class);
	
	/**
	 * Serves per-user and by-name lookups; counts, saves and the email lookup use the inherited
	 * objectDatabase.
	 */
	@Autowired
	private AssignableObjectDatabase<Queue> queueDatabase; 

	@Autowired
	private TenantAwareObjectDatabase<Topic> typeService;

	@Autowired
	private TenantAwareObjectDatabase<Category> categoryService; 
	
	@Autowired
	private TenantAwareObjectDatabase<Status> statusService; 
	
	@Autowired
	private TenantAwareObjectDatabase<ConversationStarter> starterDatabase; 
	
	@Autowired
	private RoleService roleService;
	
	@Override
	public Integer getOrder() {
		return Integer.MAX_VALUE - 1;
	}

	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		
		// Seeds the category only into a tenant with no categories at all, so it is not added
		// again once any category exists.
		if(categoryService.count(Category.class) == 0) {
			Category category = new Category();
			category.setUuid(UNCLASSIFIED_CATEGORY_UUID);
			category.setName("Uncategorised");
			category.setDescription("There is no suitable category for this Conversation.");
			category.setSystem(true);
			categoryService.saveOrUpdate(category);
		}
		
		// Statuses, topic, queue and starter are seeded for a new schema or for a tenant that has
		// no queues.
		if(newSchema || objectDatabase.count(Queue.class) == 0) {
			
			// Six system statuses, one each of the types Open, Inactive, FollowUp, Closing, Closed
			// and New; priorities rank New 900, Open 500, Pending 100 and the others 0.
			Status openTicketStatus = new Status();
			openTicketStatus.setBadgeColor("#ff0000");
			openTicketStatus.setName("Open");
			openTicketStatus.setType(StatusType.Open);
			openTicketStatus.setSystem(true);
			openTicketStatus.setPriority(500);
			statusService.saveOrUpdate(openTicketStatus);
			
			Status pendingTicketStatus = new Status();
			pendingTicketStatus.setBadgeColor("#ff9300");
			pendingTicketStatus.setName("Pending");
			pendingTicketStatus.setType(StatusType.Inactive);
			pendingTicketStatus.setSystem(true);
			pendingTicketStatus.setPriority(100);
			statusService.saveOrUpdate(pendingTicketStatus);
			
			Status fupTicketStatus = new Status();
			fupTicketStatus.setBadgeColor("#9437ff");
			fupTicketStatus.setName("Follow Up");
			fupTicketStatus.setType(StatusType.FollowUp);
			fupTicketStatus.setSystem(true);
			fupTicketStatus.setPriority(0);
			statusService.saveOrUpdate(fupTicketStatus);
			
			Status closingTicketStatus = new Status();
			closingTicketStatus.setBadgeColor("#5e5e5e");
			closingTicketStatus.setName("Closing");
			closingTicketStatus.setType(StatusType.Closing);
			closingTicketStatus.setSystem(true);
			closingTicketStatus.setPriority(0);
			statusService.saveOrUpdate(closingTicketStatus);
			
			Status closedTicketStatus = new Status();
			closedTicketStatus.setBadgeColor("#008f51");
			closedTicketStatus.setName("Closed");
			closedTicketStatus.setType(StatusType.Closed);
			closedTicketStatus.setSystem(true);
			closedTicketStatus.setPriority(0);
			statusService.saveOrUpdate(closedTicketStatus);
			
			Status newTicketStatus = new Status();
			newTicketStatus.setUuid(DEFAULT_OPEN_STATUS_UUID);
			newTicketStatus.setBadgeColor("#0000ff");
			newTicketStatus.setName("New");
			newTicketStatus.setType(StatusType.New);
			newTicketStatus.setSystem(true);
			newTicketStatus.setPriority(900);
			statusService.saveOrUpdate(newTicketStatus);
			
			// Must be saved before getUnclassifiedType is called below, because that method
			// searches the stored topics for a system one.
			Topic type = new Topic();
			type.setUuid(UNCLASSIFIED_TOPIC_UUID);
			type.setName("Unclassified");
			type.setSystem(true);
			typeService.saveOrUpdate(type);
			
			Queue greenrayQueue = new Queue();
			greenrayQueue.setName("Incoming");
			greenrayQueue.getRoles().add(roleService.getAdministrationRole());
			
			greenrayQueue.setDefaultOpenStatus(openTicketStatus);
			
			// Adds every stored status, including the six saved above, so the queue holds the New,
			// Open, Closed, Inactive and Closing types that verifyStatus requires.
			statusService.list(Status.class).forEach(status -> greenrayQueue.getStatuses().add(status));
			
			greenrayQueue.setSystem(true);
			// Saved before the starter, which references this queue.
			objectDatabase.saveOrUpdate(greenrayQueue);
			
			NewConversationStarter defaultConversationStarter = new NewConversationStarter();
			defaultConversationStarter.setName("Default Conversation");
			defaultConversationStarter.setPageHeading("New Conversation");
			defaultConversationStarter.setPageContent("""
					<p>Use this form to create a new Conversation on the default Queue.</p>
					<p>You can of course create your own Conversation Templates to modify the behaviour
					and add Conversations to your own Queues. Conversation Templates can be for moderators
					only, for end-users, or both. All Conversations have to be created through a Starter;
					in addition to Conversation Template Starters, there are also Email and Contact Form
					Starters.</p>
					""");
			defaultConversationStarter.setQueue(greenrayQueue);
			defaultConversationStarter.setTopic(getUnclassifiedType());
			defaultConversationStarter.setVisibility(NewConversationTemplateVisibility.MODERATORS);
			starterDatabase.saveOrUpdate(defaultConversationStarter);
			
		}
	}

	@Override
	protected void beforeSave(Queue resource) {
		verifyStatus(resource);
		// Stored in lowercase, as getQueueByEmailAddress lowercases its query.
		resource.setEmailAddress(StringUtils.lowerCase(resource.getEmailAddress()));
	}

	@Override
	public Topic getUnclassifiedType() {
		setupSystemContext();
		try {
			for(Topic type : typeService.list(Topic.class)) {
				if(type.isSystem()) {
					return type;
				}
			}
			
			throw new IllegalStateException(
					String.format("Missing 'Unclassified' type in tenant %s", getCurrentTenant().getName()));
		} finally {
			clearUserContext();
		}

	}
	
	/**
	 * An empty collection is replaced by all system statuses sorted by name; a non-empty one must
	 * hold at least one status of each of New, Open, Closed, Inactive and Closing, and other types
	 * such as FollowUp are ignored. For example, a queue holding only New, Open and Closed leaves
	 * foundInactive and foundClosing false, so the save fails with error.invalidStatusList.
	 */
	private void verifyStatus(Queue resource) {

		if(resource.getStatuses().isEmpty()) {
			resource.setStatuses(statusService.searchObjects(Status.class, SortOrder.ASC, "name", 
					SearchField.eq("system", true)));
		} else {
			boolean foundNew = false;
			boolean foundOpen = false;
			boolean foundClosed = false;
			boolean foundInactive = false;
			boolean foundClosing = false;
			for(Status status : resource.getStatuses()) {
				switch(status.getType()) {
				case Closed:
					foundClosed = true;
					break;
				case New:
					foundNew = true;
					break;
				case Open:
					foundOpen = true;
					break;
				case Inactive:
					foundInactive = true;
					break;
				case Closing:
					foundClosing = true;
					break;
				default:
					break;
				}
			}
			
			if(!foundNew || !foundOpen || !foundClosed || !foundInactive || !foundClosing) {
				throw new ObjectException(Queue.RESOURCE_KEY, "error.invalidStatusList");
			}
			
		}
	}


	
	@Override
	public Status getQueueStatus(Queue queue, StatusType statusType) {
		for(Status status :queue.getStatuses()) {
			if(status.getType() == statusType) {
				return status;
			}
		}
		throw new IllegalStateException(String.format("%s does not have status type %s", queue.getName(), statusType.name()));
	}

	@Override
	protected Class<Queue> getResourceClass() {
		return Queue.class;
	}

	@Override
	public Iterable<Queue> getVisibleQueues(User principal) {
		return queueDatabase.getAssignedObjects(Queue.class, principal);
	}

	@Override
	public boolean isDuringBusinessHours(Queue resource) {
		
		if (!resource.getEnableBusinessHours()) {
			return true;
		}
		// Replacing ",," with " , , " turns empty day entries into whitespace, which split keeps
		// even at the end of the array and isBlank still reads as a closed day.
		String[] queueBusinessHours = resource.getHours().replace(",,", " , , ").split(",");
		
		Calendar today = Utils.todayCalendar();
		Calendar open = getNextOpeningTime(today, queueBusinessHours);
		Calendar closed = getNextClosingTime(today, queueBusinessHours);
		
		Calendar now = Calendar.getInstance();
		
		return now.after(open) && now.before(closed);
		

	}
	
	@Override
	public long calculateBusinessTimeInMins(Queue resource, Calendar start, Calendar end) {
		
		String[] queueBusinessHours = resource.getHours().replace(",,", " , , ").split(",");
		
		if(log.isInfoEnabled()) {
			log.info("Calculating business hours between " + Utils.formatDateTime(start.getTime()) + " and " + Utils.formatDateTime(end.getTime()));
		}
		
		// d starts as start, but getNextOpeningTime returns a new Calendar, so the later d.add
		// never changes the caller's start.
		Calendar d = start;
		long minutes = 0;
		Calendar close;

		do {
			d = getNextOpeningTime(d, queueBusinessHours);
			if (d.after(end)) {
				
				if(log.isInfoEnabled()) {
					log.info("Next working day starts after the end date");
				}				
				break;
			}
			
			if(log.isInfoEnabled()) {
				log.info("Next working day starts at " + Utils.formatDateTime(d.getTime().getTime()));
			}
			
			close = getNextClosingTime(d, queueBusinessHours);
			
			if(log.isInfoEnabled()) {
				log.info("Next working day ends at " + Utils.formatDateTime(close.getTime().getTime()));
			}
			
			// Clamping to start matters only on the first day, since every later opening falls
			// after start.
			Calendar startWithinHours = d.before(start) ? start : d;
			Calendar endWithinHours = close.before(end) ? close : end;
			
			/* A start after the day's closing time leaves no business time on that day */
			long diff = Math.max(0, endWithinHours.getTime().getTime() - startWithinHours.getTime().getTime());
			// toMinutes truncates, so a window of 90 seconds adds 1 minute.
			long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
			if(log.isInfoEnabled()) {
				log.info("Adding " + diffMinutes + " minutes of business hours to calculation");
			}
			minutes += diffMinutes;
			
			// Moving d to the next day makes the next getNextOpeningTime search from that day's
			// midnight instead of finding the same day again.
			d.add(Calendar.DAY_OF_MONTH, 1);
			
			/* If the closing time of the day of d is still before the end date, then
			 * another has to be found.
			 */
		} while (close.before(end));
		
		if(log.isInfoEnabled()) {
			log.info("There were " + minutes + " minutes in total between the two dates");
		}
		
		return minutes;
	
	}

	/**
	 * Resets a copy of c to midnight, steps forward one day at a time while that weekday's opening
	 * entry is blank, wrapping from Saturday (6) to Sunday (0), then sets the hour and minute
	 * parsed from the entry. For c on a Monday, d is 1 and the opening is read from entry 2; the
	 * result may be earlier than c when c's own day has hours.
	 */
	private Calendar getNextOpeningTime(Calendar c, String[] queueBusinesshours) {
		int d = c.get(Calendar.DAY_OF_WEEK) - 1;
				
		Calendar c2 = Calendar.getInstance();
		c2.setTime(c.getTime());
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);

		/* Run forward from the current day until working hours are set. We 
		 * don't deal with dates ahead in time.
		 */ 		
		while(StringUtils.isBlank(queueBusinesshours[d * 2])) {
			if(d==6)
				d = 0;
			else
				d++;

			c2.add(Calendar.DAY_OF_MONTH, 1);
		}

		String[] opening = queueBusinesshours[d * 2].split(":");
		c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(opening[0].trim()));
		c2.set(Calendar.MINUTE, Integer.parseInt(opening[1].trim()));
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);
		
		return c2;
	}

	/**
	 * Finds the working day the same way, by testing the opening entry, then reads the closing
	 * from entry d * 2 + 1; if that day's closing entry is blank, Integer.parseInt throws
	 * NumberFormatException.
	 */
	private Calendar getNextClosingTime(Calendar c, String[] queueuBusinessHours) {
		int d = c.get(Calendar.DAY_OF_WEEK)-1;
		
		Calendar c2 = Calendar.getInstance();
		c2.setTime(c.getTime());
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.MILLISECOND, 0);
		
		/* Run forward from the current day until working hours are set. We 
		 * don't deal with dates ahead in time.
		 */ 
		while(StringUtils.isBlank(queueuBusinessHours[d * 2])) {
			if(d==6)
				d = 0;
			else
				d++;

			c2.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		String[] closing = queueuBusinessHours[d * 2 + 1].split(":");
		c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(closing[0].trim()));
		c2.set(Calendar.MINUTE, Integer.parseInt(closing[1].trim()));
		
		return c2;
	}

	@Override
	public Date getNextOpeningHours(Queue queue) {
		// Searches from the current moment, so on a working day it returns that day's opening even
		// after it has passed.
		String[] queueBusinessHours = queue.getHours().replace(",,", " , , ").split(",");
		return getNextOpeningTime(Calendar.getInstance(), queueBusinessHours).getTime();
	}

	@Override
	public Queue getQueueByEmailAddress(String emailAddress) {
		return objectDatabase.get(Queue.class, SearchField.eq("emailAddress", emailAddress.toLowerCase()));
	}

	@Override
	public Queue getDefaultQueue(User currentUser) {
		for(Queue queue : getVisibleQueues(currentUser)) {
			return queue;
		}
		return null;
	}

	@Override
	public Queue getQueueByName(String queueName) {
		// Exact match on the name through queueDatabase.
		return queueDatabase.getObject(getResourceClass(), SearchField.eq("name", queueName));
	}
	
}
