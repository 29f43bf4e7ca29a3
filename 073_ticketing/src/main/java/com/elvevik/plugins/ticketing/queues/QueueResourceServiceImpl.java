/*
 * Implements queue storage and business-hours arithmetic. Tenant setup seeds four statuses, a
 * system ticket type and an 'Incoming' queue; beforeSave then requires NEW, OPEN and CLOSED
 * statuses, adds the tenant's system type and lowercases the email address. Business-hours methods
 * split the hours string into a per-day array and walk it day by day through getNextOpeningTime
 * and getNextClosingTime, which copy the given Calendar rather than change it.
 */
package com.elvevik.plugins.ticketing.queues;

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
import com.elvevik.plugins.ticketing.status.TicketStatusResource;
import com.elvevik.plugins.ticketing.status.TicketStatusType;
import com.elvevik.plugins.ticketing.types.TicketTypeResource;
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
public class QueueResourceServiceImpl extends AbstractUUIDObjectServceImpl<QueueResource>
		implements QueueResourceService, TenantAware {

	public static final String RESOURCE_BUNDLE = "QueueResourceService";

	/**
	 * The 'New' status is saved under this fixed UUID so initializeTenant can fetch it back as the
	 * seeded queue's default open status.
	 */
	public final static String DEFAULT_OPEN_STATUS_UUID = "86998d19-78ca-4f17-92d3-a0ed1d100224";


	@Autowired
	private AssignableObjectDatabase<QueueResource> queueDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<TicketTypeResource> typeService;
	
	@Autowired
	private TenantAwareObjectDatabase<TicketStatusResource> statusService; 
	
	@Autowired
	private RoleService roleService; 
	
	static Logger log = LoggerFactory.getLogger(QueueResourceServiceImpl.class);
	
	@Override
	public void initializeSystem(boolean newSchema) {
		initializeTenant(getCurrentTenant(), newSchema);
	}

	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		// Seeding runs for a new schema or when the tenant holds no queues, so a start over
		// existing queues creates nothing.
		if(newSchema || objectDatabase.count(QueueResource.class, new SearchField[0]) == 0) {
			// Open status
			TicketStatusResource openStatus = new TicketStatusResource();
			openStatus.setBadgeColor("#ff0000");
			openStatus.setName("Open");
			openStatus.setType(TicketStatusType.OPEN);
			openStatus.setPriority(500);
			statusService.saveOrUpdate(openStatus);

			// Pending status
			TicketStatusResource pendingStatus = new TicketStatusResource();
			pendingStatus.setBadgeColor("#ff8800");
			pendingStatus.setName("Pending");
			pendingStatus.setType(TicketStatusType.INACTIVE);
			pendingStatus.setPriority(100);
			statusService.saveOrUpdate(pendingStatus);

			// Closed status
			TicketStatusResource closedStatus = new TicketStatusResource();
			closedStatus.setBadgeColor("#15d115");
			closedStatus.setName("Closed");
			closedStatus.setType(TicketStatusType.CLOSED);
			closedStatus.setSystem(true);
			closedStatus.setPriority(0);
			statusService.saveOrUpdate(closedStatus);

			// New
			TicketStatusResource newStatus = new TicketStatusResource();
			newStatus.setUuid(DEFAULT_OPEN_STATUS_UUID);
			newStatus.setBadgeColor("#0000ff");
			newStatus.setName("New");
			newStatus.setType(TicketStatusType.NEW);
			newStatus.setSystem(true);
			newStatus.setPriority(900);
			statusService.saveOrUpdate(newStatus);

			// Unclassified
			TicketTypeResource type = new TicketTypeResource();
			type.setName("Unclassified");
			type.setSystem(true);
			typeService.saveOrUpdate(type);

			QueueResource queue = new QueueResource();
			queue.setName("Incoming");
			queue.getRoles().add(roleService.getAdministrationRole());
			queue.setDefaultOpenStatus(statusService.get(DEFAULT_OPEN_STATUS_UUID, TicketStatusResource.class));
			// Every status in the tenant at this point is attached, including the four just saved,
			// which satisfies verifyStatus.
			statusService.list(TicketStatusResource.class, new SearchField[0]).forEach((i) -> queue.getStatuses().add(i));
			queue.getTypes().add(type);
			queue.setSystem(true);
			queue.setVisibility(QueueVisibility.CUSTOMER);
			objectDatabase.saveOrUpdate(queue);
			
		}
	}

	@Override
	protected void beforeSave(QueueResource resource) {
		verifyStatus(resource);
		verifyTypes(resource);
		// Stored in lowercase, as getQueueByEmailAddress lowercases its query.
		resource.setEmailAddress(StringUtils.lowerCase(resource.getEmailAddress()));
	}

	private void verifyTypes(QueueResource resource) {
		
		// Every saved queue gets the tenant's system type added, which is what lets
		// getUnclassifiedType(queue) find a system type on stored queues.
		resource.getTypes().add(getUnclassifiedType());
		
	}	

	/**
	 * Returns the first system type found in the tenant, not necessarily one named 'Unclassified';
	 * a missing one and an AccessDeniedException from the listing both surface as
	 * IllegalStateException.
	 */
	protected TicketTypeResource getUnclassifiedType() {
		try {
			for(TicketTypeResource t : typeService.list(TicketTypeResource.class, new SearchField[0])) {
				if(t.isSystem()) {
					return t;
				}
			}
			throw new IllegalStateException(String.format("Missing 'Unclassified' type in tenant %s", getCurrentTenant().getName()));
		} catch (AccessDeniedException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public TicketTypeResource getUnclassifiedType(QueueResource queue) {
		for(TicketTypeResource t : queue.getTypes()) {
			if(t.isSystem()) {
				return t;
			}
		}
		// With no system type in the queue this falls back to the first type in iteration order;
		// an empty type collection makes next() throw NoSuchElementException.
		return queue.getTypes().iterator().next();
	}

	private void verifyStatus(QueueResource resource) {
		
		boolean hasNew = false;
		boolean hasOpen = false;
		boolean hasClosed = false;

		for(TicketStatusResource s : resource.getStatuses()) {
			switch(s.getType()) {
			case NEW:
				hasNew = true;
				break;
			case OPEN:
				hasOpen = true;
				break;
			case CLOSED:
				hasClosed = true;
				break;
			default:
				break;
			}
		}

		if(!hasNew || !hasOpen || !hasClosed) {
			throw new ObjectException(
				QueueResource.RESOURCE_KEY,
				"error.invalidStatusList"
			);
		}
		
	}

	@Override
	public TicketStatusResource getQueueStatus(QueueResource queue, TicketStatusType type) {
		for(TicketStatusResource status : queue.getStatuses()) {
			if(status.getType()==type) {
				return status;
			}
		}
		throw new IllegalStateException(String.format("%s does not have status type %s", queue.getName(), type.name()));
	}

	@Override
	protected Class<QueueResource> getResourceClass() {
		return QueueResource.class;
	}

	@Override
	public Iterable<QueueResource> getVisibleQueues(User principal) {
		return queueDatabase.getAssignedObjects(QueueResource.class, principal, new SearchField[0]);
	}

	@Override
	public boolean isDuringBusinessHours(QueueResource resource) {
		
		if(!resource.getEnableBusinessHours()) {
			return true;
		}
		
		// Empty entries between commas are widened to spaces because String.split drops trailing
		// empty strings; without this, closed days at the end would leave the array short of
		// fourteen entries. isBlank and trim later treat the spaces as empty.
		String[] queueBusinessHours = resource.getHours().replace(",,", " , , ").split(",");
		
		Calendar today = Utils.todayCalendar(); 

		// Both times come from the day of Utils.todayCalendar() when that day has an opening time,
		// otherwise from the next open day, where now precedes the opening and the result is
		// false.
		Calendar open = getNextOpeningTime(today, queueBusinessHours);

		Calendar closed = getNextClosingTime(today, queueBusinessHours);
		
		Calendar now = Calendar.getInstance();
		
		return now.after(open) && now.before(closed);

	}
	
	@Override
	public long calculateBusinessTimeInMins(QueueResource resource, Calendar startDate, Calendar endDate) {

		String[] queueBusinesshours = resource.getHours().replace(",,", " , , ").split(",");

		if(log.isInfoEnabled()) {
			log.info("Calculating business hours between " + Utils.formatDateTime(startDate.getTime())
					+ " and "
					+ Utils.formatDateTime(endDate.getTime()));
		}
		
		Calendar start = startDate;

		long businessMinutes = 0;
		
		Calendar end = null;

		do {

			// Each pass moves to the opening time of the current calendar day, or of the next open
			// day, even when that time lies before startDate; the clamp below handles that.
			start = getNextOpeningTime(start, queueBusinesshours);
			
			if(start.after(endDate)) {
				if(log.isInfoEnabled()) {
					log.info("Next working day starts after the end date");
				}
				break;
			}

			if(log.isInfoEnabled()) {
				log.info("Next working day starts at " + Utils.formatDateTime(start.getTime().getTime()));
			}
			
			end = getNextClosingTime(start, queueBusinesshours);
			
			if(log.isInfoEnabled()) {
				log.info("Next working day ends at " + Utils.formatDateTime(end.getTime().getTime()));
			}
			
			// Clamps the day's window to the requested range. Example: Monday hours 09:00 to
			// 17:00, startDate Monday 10:00, endDate Monday 15:00 clamp to 10:00 to 15:00, adding
			// 300 minutes, and the loop stops since 17:00 is not before 15:00.
			Calendar calculateFrom = start.before(startDate) ? startDate : start;
			Calendar calculateTo = end.before(endDate) ? end : endDate;

			// A window ending before startDate, such as a start after that day's closing time,
			// yields zero rather than a negative count.
			long duration = Math.max(0, calculateTo.getTime().getTime() - calculateFrom.getTime().getTime());
			long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes( duration );
			if(log.isInfoEnabled()) {
				log.info("Adding " + diffInMinutes + " minutes of business hours to calculation");
			}
			businessMinutes += diffInMinutes;
			
			// Advances to the next calendar day; the next pass snaps it to that day's opening,
			// skipping closed days.
			start.add(Calendar.DATE, 1);
			
		} while(end.before(endDate));

		if(log.isInfoEnabled()) {
			log.info("There were " + businessMinutes + " minutes in total between the two dates");
		}
		
		return businessMinutes;
	}

	/**
	 * The hours array holds an opening and a closing time per weekday,
	 * starting with Sunday; a blank opening time means the queue is closed that day.
	 */
	private Calendar getNextOpeningTime(Calendar c, String[] queueBusinesshours) {
		
		// Calendar.DAY_OF_WEEK runs from SUNDAY = 1, so this gives 0 for Sunday through 6 for
		// Saturday, and the opening time sits at index dayOfWeek * 2.
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
		
		Calendar c2 = Calendar.getInstance();

		c2.setTime(c.getTime());
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);
		
		// Skips days with a blank opening time, wrapping from Saturday (6) back to Sunday (0) and
		// advancing the date by one day each step.
		while(StringUtils.isBlank(queueBusinesshours[dayOfWeek * 2])) {
			
			if(dayOfWeek==6) {
				dayOfWeek = 0;
			}
			else {
				dayOfWeek++;
			}
			c2.add(Calendar.DATE, 1);
		}
		
		// Each time is split at the colon into hour and minute, both trimmed to drop the padding
		// added when the string was split.
		String[] time = queueBusinesshours[dayOfWeek * 2].split(":");
		
		c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0].trim()));
		c2.set(Calendar.MINUTE, Integer.parseInt(time[1].trim()));
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);
		
		return c2;
		
	}

	private Calendar getNextClosingTime(Calendar c, String[] queueuBusinessHours) {
	
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
		
		Calendar c2 = Calendar.getInstance();

		c2.setTime(c.getTime());
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.MILLISECOND, 0);
		
		while(StringUtils.isBlank(queueuBusinessHours[dayOfWeek * 2])) {
			
			if(dayOfWeek==6) {
				dayOfWeek = 0;
			}
			else {
				dayOfWeek++;
			}
			c2.add(Calendar.DATE, 1);
		}
		
		// Reads the closing time at index dayOfWeek * 2 + 1 of the day the loop above settled on;
		// whether a day counts as open depends only on its opening entry.
		String[] time = queueuBusinessHours[(dayOfWeek * 2) + 1].split(":");
		
		c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0].trim()));
		c2.set(Calendar.MINUTE, Integer.parseInt(time[1].trim()));

		return c2;
		
	}

	@Override
	public Date getNextOpeningHours(QueueResource queue) {
		String[] queueBusinessHours = queue.getHours().replace(",,", " , , ").split(",");
		// Measured from the current time, this returns today's opening time when today is open,
		// even if that time has passed.
		return getNextOpeningTime(Calendar.getInstance(), queueBusinessHours).getTime();
	}

	@Override
	public QueueResource getQueueByEmailAddress(String emailAddress) {
		// Lowercasing here matches the form beforeSave stores; a null address throws
		// NullPointerException.
		return objectDatabase.get(QueueResource.class, SearchField.eq("emailAddress", emailAddress.toLowerCase()));
	}

}
