/*
 * Stores topics and seeds a tenant with default statuses, a system "Unclassified" type and an
 * "Incoming" topic. Every save passes through beforeSave, which rejects a status list lacking NEW,
 * OPEN or CLOSED, adds the system type and lowercases the email address. The business-hours
 * methods split the topic's hours text into open and close slots per weekday from Sunday.
 * getNextOpeningTime and getNextClosingTime locate the working window on or after a given day.
 * calculateBusinessTimeInMins walks these windows day by day, summing the minutes that lie between
 * two instants.
 */
package com.elvevik.plugins.ticketing.topics;

import com.elvevik.api.db.AssignableObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ticketing.status.ConversationStatus;
import com.elvevik.plugins.ticketing.status.ConversationStatusType;
import com.elvevik.plugins.ticketing.types.ConversationType;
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
public class TopicServiceImpl extends AbstractUUIDObjectServceImpl<Topic> implements TopicService, TenantAware {

	public static final String RESOURCE_BUNDLE = "QueueResourceService";
	/**
	 * Fixed UUID for the seeded New status, so the seeded topic can fetch it back as its default
	 * open status.
	 */
	public static final String DEFAULT_OPEN_STATUS_UUID = "86998d19-78ca-4f17-92d3-a0ed1d100224";
	
	static Logger log = LoggerFactory.getLogger(TopicServiceImpl.class);
	
	@Autowired
	private AssignableObjectDatabase<Topic> queueDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<ConversationType> typeService;
	
	@Autowired
	private TenantAwareObjectDatabase<ConversationStatus> statusService;
	
	@Autowired
	private RoleService roleService; 
	
	@Override
	public void initializeSystem(boolean newSchema) {
		
		initializeTenant(getCurrentTenant(), newSchema);
	}

	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {

		// Seeds only when the schema is new or no topic exists yet, so a tenant that already has
		// topics is left as it is.
		if(newSchema || (objectDatabase.count(Topic.class, new SearchField[0]) == 0L)) {
		
			/* Create basic status's first */
			var openStatus = new ConversationStatus();
			openStatus.setBadgeColor("#ff0000");
			openStatus.setName("Open");
			openStatus.setType(ConversationStatusType.OPEN);
			openStatus.setPriority(500);
			statusService.saveOrUpdate(openStatus);
			
			var pendingStatus = new ConversationStatus();
			pendingStatus.setBadgeColor("#ff8800");
			pendingStatus.setName("Pending");
			pendingStatus.setType(ConversationStatusType.INACTIVE);
			pendingStatus.setPriority(100);
			statusService.saveOrUpdate(pendingStatus);
			
			var closedStatus = new ConversationStatus();
			closedStatus.setBadgeColor("#15d115");
			closedStatus.setName("Closed");
			closedStatus.setType(ConversationStatusType.CLOSED);
			closedStatus.setSystem(true);
			closedStatus.setPriority(0);
			statusService.saveOrUpdate(closedStatus);
			
			var newStatus = new ConversationStatus();
			newStatus.setUuid(TopicServiceImpl.DEFAULT_OPEN_STATUS_UUID);
			newStatus.setBadgeColor("#0000ff");
			newStatus.setName("New");
			newStatus.setType(ConversationStatusType.NEW);
			newStatus.setSystem(true);
			newStatus.setPriority(900);
			statusService.saveOrUpdate(newStatus);
			
			
			// getUnclassifiedType() returns the first system-flagged type in the tenant, so this
			// type must keep its system flag.
			var type = new ConversationType();
			type.setName("Unclassified");
			type.setSystem(true);
			typeService.saveOrUpdate(type);
			
			var queue = new Topic();
			queue.setName("Incoming");
			queue.getRoles().add(roleService.getAdministrationRole());
			// Fetched by the fixed UUID, which is why the New status must be saved above before
			// this call.
			queue.setDefaultOpenStatus(statusService.get(TopicServiceImpl.DEFAULT_OPEN_STATUS_UUID, ConversationStatus.class));
			// Adds every status in the tenant, including the four just saved, so the list holds
			// the NEW, OPEN and CLOSED types that verifyStatus requires.
			statusService.list(ConversationStatus.class).forEach((i) -> queue.getStatuses().add(i));
			queue.getTypes().add(type);
			queue.setSystem(true);
			queue.setVisibility(TopicVisibility.Customer);
			
			objectDatabase.saveOrUpdate(queue);
		}
	}
	
	@Override
	protected void beforeSave(Topic resource) {
		// The status check runs first, so an invalid list fails before the types or address are
		// touched.
		verifyStatus(resource);
		verifyTypes(resource);
		// Stored in lowercase, as getQueueByEmailAddress lowercases its query.
		resource.setEmailAddress(StringUtils.lowerCase(resource.getEmailAddress()));
	}

	private void verifyTypes(Topic resource) {

		// If the tenant has no system type, this throws IllegalStateException and the save is
		// aborted.
		var unclassified = getUnclassifiedType();
		
		/* Make sure the unclassified type is always in the list */
		resource.getTypes().add(unclassified);
	}

	/**
	 * Matches by the system flag, not by name; an AccessDeniedException while listing is rethrown
	 * as IllegalStateException.
	 */
	protected ConversationType getUnclassifiedType() {

		try {
			for(var t : typeService.list(ConversationType.class)) {
				if(t.isSystem()) {
					return t;
				}
			}
		} catch (AccessDeniedException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		throw new IllegalStateException(String.format("Missing 'Unclassified' type in tenant %s", getCurrentTenant().getName()));
	}
	
	@Override
	public ConversationType getUnclassifiedType(Topic queue) {

		// Looks only at the topic's own types; with no system type it returns the first in
		// iteration order, and an empty list makes next() throw NoSuchElementException.
		for(var t : queue.getTypes()) {
			if(t.isSystem()) {
				return t;
			}
		}

		/* This should never happen */
		return queue.getTypes().iterator().next();
	}

	private void verifyStatus(Topic resource) {
		
		/* There needs to be a new, open and closed status */
		boolean gotNew = false;
		boolean gotOpen = false;
		boolean gotClosed = false;
		// Other types, such as the INACTIVE Pending status, are ignored, and several statuses of
		// one required type are accepted.
		for(var status : resource.getStatuses()) {
			switch(status.getType()) {
			case NEW:
				gotNew = true;
				break;
			case OPEN:
				gotOpen = true;
				break;
			case CLOSED:
				gotClosed = true;
				break;
			default:
				break;
			}
		}
		// For example New, Open and Pending fails because no CLOSED status is present.
		if((!gotNew) || (!gotOpen) || (!gotClosed)) {
			throw new ObjectException(Topic.RESOURCE_KEY, "error.invalidStatusList");
		}
	}

	@Override
	public ConversationStatus getQueueStatus(Topic queue, ConversationStatusType type) {
		// Returns the first status of the requested type in the collection's iteration order.
		for(var status : queue.getStatuses()) {
			if(status.getType() == type) {
				return status;
			}
		}
		throw new IllegalStateException(String.format("%s does not have status type %s", queue.getName(), type.name()));
	}
	
	@Override
	protected Class<Topic> getResourceClass() {
		return Topic.class;
	}

	@Override
	public Iterable<Topic> getVisibleQueues(User principal) {
		return queueDatabase.getAssignedObjects(Topic.class, principal);
	}

	@Override
	public boolean isDuringBusinessHours(Topic resource) {

		// With business hours off, the topic counts as always open.
		if(!resource.getEnableBusinessHours()) {
			return true;
		}
		
		// Padding ",," with spaces stops split from dropping trailing empty slots; e.g.
		// "...,17:00,," would otherwise give 12 entries, and Saturday's index 12 would be out of
		// range. The padded slots are still blank for isBlank.
		var queueBusinessHours = resource.getHours().replace(",,", " , , ").split(",");
		var today = Utils.todayCalendar();
		// Both times come from the first day from today with hours set, so on a closed day the
		// window lies ahead and the check returns false.
		var open = getNextOpeningTime(today, queueBusinessHours);
		var closed = getNextClosingTime(today, queueBusinessHours);
		var now = Calendar.getInstance();
		
		// The comparison is strict: exactly at opening or closing time counts as outside.
		if(now.after(open) && now.before(closed)) {
			return true;
		}
		
		return false;
	}

	@Override
	public long calculateBusinessTimeInMins(Topic resource, Calendar startDate, Calendar endDate) {
		
		var queueBusinessHours = resource.getHours().replace(",,", " , , ").split(",");
		var workingMinutes = 0L;
		var currentDate = startDate;
		
		if(log.isInfoEnabled()) {
			log.info("Calculating business hours between " + Utils.formatDateTime(startDate.getTime()) + " and " + Utils.formatDateTime(endDate.getTime()));
		}
		
		while(true) {
			
			Calendar calculateFrom;
			Calendar calculateTo;
			
			// getNextOpeningTime returns a new Calendar, so the later add on currentDate never
			// changes the caller's startDate.
			currentDate = getNextOpeningTime(currentDate, queueBusinessHours);
			if(currentDate.after(endDate)) {
				if(log.isInfoEnabled()) {
					log.info("Next working day starts after the end date");
				}
				break;
			}
			
			if(log.isInfoEnabled()) {
				log.info("Next working day starts at " + Utils.formatDateTime(currentDate.getTime().getTime()));
			}
			
			var closingDate = getNextClosingTime(currentDate, queueBusinessHours);
			
			if(log.isInfoEnabled()) {
				log.info("Next working day ends at " + Utils.formatDateTime(closingDate.getTime().getTime()));
			}
			
			// The first window can open before startDate, e.g. a start at 11:30 on a 09:00 to
			// 17:00 day counts from 11:30.
			if(currentDate.before(startDate)) {
				// Cap the first day at the start date
				calculateFrom = startDate;
			} else {
				// Normal start
				calculateFrom = currentDate; 
			}
			
			// With an end at 15:00 that same day, the window is capped at 15:00, giving 210
			// minutes from 11:30.
			if(closingDate.before(endDate)) {
				// We have another full day of business hours
				calculateTo = closingDate; 
			} else {
				// Cap the last day at the endDate
				calculateTo = endDate;
			}
			
			// Clamped at zero when the start is after closing, e.g. a start at 18:00 on a 09:00 to
			// 17:00 day adds nothing.
			var duration = Math.max(0L, calculateTo.getTime().getTime() - calculateFrom.getTime().getTime());
			// Whole minutes only; leftover seconds are dropped from each window.
			var diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(duration);
			
			if(log.isInfoEnabled()) {
				log.info("Adding " + diffInMinutes + " minutes of business hours to calculation");
			}
			
			workingMinutes += diffInMinutes;
			
			currentDate.add(Calendar.DATE, 1);
			// Stops once a day's closing time reaches endDate, because later days lie past it.
			if(closingDate.before(endDate)) {
				continue;
			}
			break;
		}
		
		if(log.isInfoEnabled()) {
			log.info("There were " + workingMinutes + " minutes in total between the two dates");
		}
		
		return workingMinutes;
		
	}

	private Calendar getNextOpeningTime(Calendar c, String[] queueBusinesshours) {
		
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so day is 0 to 6 and slots day*2 and day*2+1
		// hold that day's opening and closing; e.g. Tuesday is 2, slots 4 and 5.
		var day = c.get(Calendar.DAY_OF_WEEK) - 1;
		var c2 = Calendar.getInstance();
		c2.setTime(c.getTime());
		// Resets to midnight, so the time of c is ignored and the result can fall before c on the
		// same day.
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);
		
		while(StringUtils.isBlank(queueBusinesshours[day * 2])) {
			if(day == 6) {
				day = 0;
			} else {
				day++;
			}
			c2.add(Calendar.DATE, 1);
		}
		
		// Parts are trimmed to absorb the padding spaces; an entry without a colon or with
		// non-numeric parts throws.
		var time = queueBusinesshours[day * 2].split(":");
		
		c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0].trim()));
		c2.set(Calendar.MINUTE, Integer.parseInt(time[1].trim()));
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);
		
		return c2;
		
	}
	
	private Calendar getNextClosingTime(Calendar c, String[] queueuBusinessHours) {
		
		var day = c.get(Calendar.DAY_OF_WEEK) - 1;
		var c2 = Calendar.getInstance();
		c2.setTime(c.getTime());
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.MILLISECOND, 0);
		
		// The day is chosen by a non-blank opening slot, so it is the same day getNextOpeningTime
		// picks for the same input.
		while(StringUtils.isBlank(queueuBusinessHours[day * 2])) {
			if(day == 6) {
				day = 0;
			} else {
				day++;
			}
			c2.add(Calendar.DATE, 1);
		}
		
		var time = queueuBusinessHours[(day * 2) + 1].split(":");
		
		c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0].trim()));
		c2.set(Calendar.MINUTE, Integer.parseInt(time[1].trim()));
		
		return c2;
		
	}

	@Override
	public Date getNextOpeningHours(Topic queue) {

		// The result is the opening on the first working day from today, which can already be past
		// if today has hours.
		var queueBusinessHours = queue.getHours().replace(",,", " , , ").split(",");
		var today = Calendar.getInstance();
		return getNextOpeningTime(today, queueBusinessHours).getTime();

	}

	@Override
	public Topic getQueueByEmailAddress(String emailAddress) {
		// Lowercases the query to match the addresses that beforeSave stores; a null address
		// throws NullPointerException.
		return objectDatabase.get(Topic.class, SearchField.eq("emailAddress", emailAddress.toLowerCase()));
	}
}
