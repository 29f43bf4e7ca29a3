/*
 * Stand-in for the platform that loads these plug-ins: the users of all user databases, asked in
 * ascending weight.
 */
package com.elvevik.api.user;

import com.elvevik.api.app.App;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class UserService {

	private List<UserDatabase> databases() {
		return App.beans(UserDatabase.class).stream().sorted(Comparator.comparing(UserDatabase::weight)).toList();
	}

	/**
	 * @throws ObjectNotFoundException where no database knows the username
	 */
	public User getUser(String username) {
		for (var db : databases()) {
			try {
				return db.findUser(username);
			} catch (ObjectNotFoundException e) {
				// ask the next database
			}
		}
		throw new ObjectNotFoundException("No user " + username);
	}

	/**
	 * Saves the user in the database of its class (the one whose user class is the user's own
	 * first).
	 */
	public void saveOrUpdate(User user) {
		var owners = databases().stream().filter(db -> db.isDatabaseUser(user)).toList();
		owners.stream().filter(db -> db.getUserClass() == user.getClass()).findFirst()
				.or(() -> owners.stream().findFirst())
				.orElseThrow(() -> new ObjectNotFoundException("No user database for " + user.getClass().getName()))
				.updateUser(user);
	}

	public Iterable<User> allObjects() {
		var users = new ArrayList<User>();
		for (var db : databases()) {
			db.allObjects().forEach(users::add);
		}
		return users;
	}

	/**
	 * The database holding the user.
	 *
	 * @throws ObjectNotFoundException where no database holds it
	 */
	public UserDatabase getDatabase(User user) {
		for (var db : databases()) {
			try {
				if (db.findUser(user.getUsername()).equals(user)) {
					return db;
				}
			} catch (ObjectNotFoundException e) {
				// ask the next database
			}
		}
		throw new ObjectNotFoundException("No user " + user.getUsername());
	}

	/**
	 * Adds the address to the user's others, or where asked makes it the primary one (the old
	 * primary joining the others).
	 */
	public void configureEmailAddress(User user, String email, boolean makeDefault) {
		for (var u : stored(user)) {
			var others = new ArrayList<>(u.getOtherEmail());
			others.remove(email);
			if (makeDefault) {
				if (u.getEmail() != null && !u.getEmail().isBlank() && !u.getEmail().equals(email)) {
					others.add(u.getEmail());
				}
				u.setEmail(email);
			} else if (!email.equals(u.getEmail())) {
				others.add(email);
			}
			u.setOtherEmail(others);
		}
	}

	/**
	 * Adds the number to the user's others, or where asked makes it the mobile one (the old mobile
	 * joining the others).
	 */
	public void configureTelephone(User user, String phone, boolean makeDefault) {
		for (var u : stored(user)) {
			var others = new ArrayList<>(u.getOtherTelephone());
			others.remove(phone);
			if (makeDefault) {
				if (u.getMobilePhone() != null && !u.getMobilePhone().isBlank() && !u.getMobilePhone().equals(phone)) {
					others.add(u.getMobilePhone());
				}
				u.setMobilePhone(phone);
			} else if (!phone.equals(u.getMobilePhone())) {
				others.add(phone);
			}
			u.setOtherTelephone(others);
		}
	}

	/**
	 * Sets the password in the user's database.
	 */
	public void setPassword(User user, char[] password, boolean passwordChangeRequired, boolean notify) {
		var event = new SetPasswordEvent(user);
		getDatabase(user).setPassword(user, password, passwordChangeRequired);
		App.bean(EventService.class).publishEvent(event);
	}

	public void setPassword(User user, char[] password, boolean passwordChangeRequired) {
		setPassword(user, password, passwordChangeRequired, false);
	}

	/**
	 * Refuses a password the rules do not allow; the stand-in's one rule is that it is not empty.
	 */
	public void assertPasswordRules(User user, char[] password, boolean administrative) {
		if (password == null || password.length == 0) {
			throw new IllegalArgumentException("The password may not be empty");
		}
	}

	/**
	 * True where the password is the user's, by the user's database.
	 */
	public boolean verifyPassword(User user, char[] password) {
		return getDatabase(user).verifyPassword(user, password);
	}

	/**
	 * The user as given and, where it is another object, as its database holds it.
	 */
	private List<User> stored(User user) {
		var held = getDatabase(user).findUser(user.getUsername());
		return held == user ? List.of(user) : List.of(user, held);
	}

	/**
	 * @throws ObjectNotFoundException where no database holds a user of that UUID
	 */
	public User getUserByUUID(String uuid) {
		for (var db : databases()) {
			try {
				return db.getUserByUUID(uuid);
			} catch (ObjectNotFoundException e) {
				// ask the next database
			}
		}
		throw new ObjectNotFoundException("No user " + uuid);
	}

	public User getObjectByUUID(String uuid) {
		return getUserByUUID(uuid);
	}

	/**
	 * The number of users of all databases.
	 */
	public long countUsers() {
		var count = 0L;
		for (var db : databases()) {
			for (var user : db.allObjects()) {
				count++;
			}
		}
		return count;
	}
}
