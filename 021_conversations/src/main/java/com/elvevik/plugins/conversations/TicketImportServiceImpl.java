/*
 * Turns each TicketImport that is being created into a saved Conversation. At startup it registers
 * a creating listener with EventService. The listener copies dates, priority, subject and ticket
 * id, and resolves queue, status and topic by migrationId. It then attaches the requestor, found
 * by email or newly created, and saves the conversation. Storing the TicketImport itself is left
 * to the inherited UUID object service.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.plugins.conversations.queues.Queue;
import com.elvevik.plugins.conversations.status.Status;
import com.elvevik.plugins.conversations.topics.Topic;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.utils.Utils;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TicketImportServiceImpl extends AbstractUUIDObjectServceImpl<TicketImport> implements TicketImportService, StartupAware {

	static Logger log = LoggerFactory.getLogger(TicketImportServiceImpl.class);
	
	@Autowired
	private TenantAwareObjectDatabase<Queue> queueDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<Status> statusDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<Topic> topicDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<Conversation> conversationDatabase;

	@Autowired
	private EventService eventService;
	
	@Autowired
	private CRMUserDatabase userDatabase; 
	
	@Override
	protected Class<TicketImport> getResourceClass() {
		return TicketImport.class;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onApplicationStartup() {
		
		// Imports only produce conversations once this listener is registered, which happens only
		// in onApplicationStartup.
		eventService.creating(TicketImport.class,  event -> {
			
			// The listener receives an untyped event, so this cast is unchecked, hence the
			// SuppressWarnings on the method.
			ObjectEvent<TicketImport> e = (ObjectEvent<TicketImport>)event;
			if(log.isInfoEnabled()) {
				log.info("Importing ticket id {} with subject {}", e.getObject().getResourceId(), e.getObject().getSubject());
			}
			
			Conversation c = new Conversation();
			c.setCreated(e.getObject().getCreated());
			c.setLastModified(e.getObject().getLastModified());
			// The imported priority is used as an ordinal: 0 gives the first ConversationPriority
			// constant, 1 the second. A value outside the enum's range throws
			// ArrayIndexOutOfBoundsException, and a null priority throws NullPointerException.
			c.setPriority(ConversationPriority.values()[e.getObject().getPriority().intValue()]);
			// Queue and status are matched by the migrationId stored on them, not by their own
			// keys.
			c.setQueue(queueDatabase.get(Queue.class, SearchField.eq("migrationId", e.getObject().getQueueId())));
			c.setStatus(statusDatabase.get(Status.class, SearchField.eq("migrationId", e.getObject().getStatusId())));
			
			// A typeId that is null, zero or negative falls back to the topic with migrationId
			// 81999.
			if(Objects.nonNull(e.getObject().getTypeId()) && e.getObject().getTypeId().intValue() > 0) {
				c.setTopic(topicDatabase.get(Topic.class, SearchField.eq("migrationId", e.getObject().getTypeId())));
			} else {
				// default topic if not set
				c.setTopic(topicDatabase.get(Topic.class, SearchField.eq("migrationId", 81999)));
			}
			
			c.setSubject(e.getObject().getSubject());
			c.setTicketId(e.getObject().getResourceId());
			
			// A blank requestor email leaves requestor and customer unset. ObjectNotFoundException
			// from the lookup instead creates a customer account, named from the requestor name
			// or, when that is blank, from Utils.before on the email and "@". That path sets the
			// requestor but no customer.
			try {
				if(StringUtils.isNotBlank(e.getObject().getRequestorEmail())) {
					var users = userDatabase.usersWithEmail(e.getObject().getRequestorEmail());
					// An empty result, without an exception, also leaves the requestor unset.
					if(!users.isEmpty()) {
						if(users.size() > 1) {
							log.warn("User email {} is present on multiple accounts", e.getObject().getRequestorEmail());
						}
						
						// When several accounts share the email, the first one the collection's
						// iterator returns is used, after the warning above.
						var user = users.iterator().next();
						c.setCustomer(user.getCustomer());
						c.setRequestor(user);						
					}
				}
			} catch(ObjectNotFoundException ex) {
				// create new account
				c.setRequestor(userDatabase.createCustomerAccount(StringUtils.defaultIfBlank(e.getObject().getRequestorName(),
						Utils.before(e.getObject().getRequestorEmail(), "@")), e.getObject().getRequestorEmail()));
			}
			
			// Saved inside the creating callback, so each TicketImport event yields one new
			// Conversation, with no check for an existing one with the same ticket id.
			conversationDatabase.saveOrUpdate(c);
			
		});
	}
	
}
