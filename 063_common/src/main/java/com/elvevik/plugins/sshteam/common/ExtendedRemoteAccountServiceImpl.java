/*
 * Emails users when they gain or lose access to a remote account. At startup it registers three
 * event listeners, for remote account creation, deletion and update. Each listener builds a list
 * of affected users and passes it to notifyAssignments or notifyUnassignments. Those methods send
 * one templated message per user, with the account name and the account object as tokens.
 */
package com.elvevik.plugins.sshteam.common;

import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.events.ObjectUpdateEvent;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.email.EmailAttachment;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.keyserver.accounts.RemoteAccount;
import com.elvevik.plugins.templates.MessageService;
import com.elvevik.utils.StaticResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExtendedRemoteAccountServiceImpl implements ExtendedRemoteAccountService {

	public static final String ASSIGNED_MESSAGE = "8f168771-79ef-4604-bbdf-d76f4f7dbc52";
	public static final String UNASSIGNED_MESSAGE = "54f082d9-b0a0-46d7-81ed-30a0b8f00d94";
	
	@Autowired
	private MessageService messageService;
	
	@Autowired
	private EventService eventService;
	
	@Autowired
	private RoleService roleService;
	
	@PostConstruct
	@SuppressWarnings("unchecked")
	private void postConstruct() {
		
		eventService.eventRegistrations(() -> {
			eventService.created(RemoteAccount.class, event -> {
				ObjectEvent<RemoteAccount> evt = (ObjectEvent<RemoteAccount>) event;
				List<User> assignments = new ArrayList<>();
				// Users listed directly on the account are added first, then every user holding
				// one of its roles. The list keeps duplicates, so a user reached both ways is
				// messaged once per entry.
				assignments.addAll(evt.getObject().getUsers());
				assignments.addAll(roleService.getUsersByRoles(evt.getObject().getRoles()));
				notifyAssignments(evt.getObject(), assignments);
			});
			
			eventService.deleted(RemoteAccount.class, event -> {
				ObjectEvent<RemoteAccount> evt = (ObjectEvent<RemoteAccount>) event;
				// On deletion only the directly listed users are notified; role holders are not
				// looked up here.
				notifyUnassignments(evt.getObject(), evt.getObject().getUsers());
			});
			
			eventService.updated(RemoteAccount.class, event -> {
				ObjectUpdateEvent<RemoteAccount> evt = (ObjectUpdateEvent<RemoteAccount>) event;
				List<User> assignments = new ArrayList<>();
				List<User> unassignments = new ArrayList<>();
				
				// The two empty lists are output arguments that compareAssignments fills by
				// comparing the current account with its previous state.
				roleService.compareAssignments(evt.getObject(),
						evt.getPrevious(), assignments, unassignments);
				
				notifyAssignments(evt.getObject(), assignments);
				notifyUnassignments(evt.getObject(), unassignments);
			});
		});
	}
	

	/**
	 * Builds a fresh resolver for each recipient and sends the UNASSIGNED_MESSAGE template with no
	 * attachments. An empty collection sends nothing.
	 */
	private void notifyUnassignments(RemoteAccount object, Collection<User> unassignments) {

		for(User unassignment : unassignments) {
			StaticResolver data = new StaticResolver();
			data.addToken("accountName", object.getAccount());
			data.addToken("account", object);

			messageService.sendMessage(UNASSIGNED_MESSAGE, data, new RecipientHolder(unassignment),
					new EmailAttachment[0]);
		}
	}

	/**
	 * Builds a fresh resolver for each recipient and sends the ASSIGNED_MESSAGE template with no
	 * attachments. An empty collection sends nothing.
	 */
	private void notifyAssignments(RemoteAccount account, Collection<User> assignments) {
		
		for(User assignment : assignments) {
			StaticResolver data = new StaticResolver();
			data.addToken("accountName", account.getAccount());
			data.addToken("account", account);

			messageService.sendMessage(ASSIGNED_MESSAGE, data, new RecipientHolder(assignment),
					new EmailAttachment[0]);
		}
	}
}
