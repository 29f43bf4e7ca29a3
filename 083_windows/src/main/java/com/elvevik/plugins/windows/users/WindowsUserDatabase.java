package com.elvevik.plugins.windows.users;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.user.PasswordEnabledUserDatabase;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserImportService;
import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The users of Active Directory, imported from the members of the configured import groups and
 * kept per tenant. Passwords are checked and set, and accounts unlocked, in the directory itself
 * through PowerShell over the connection of WindowsConnectionService.
 */
@Service
public class WindowsUserDatabase implements PasswordEnabledUserDatabase {

	static Logger log = LoggerFactory.getLogger(WindowsUserDatabase.class);

	/**
	 * FILETIME (100 ns steps since 1601) of the Unix epoch, and the value meaning "never".
	 */
	private static final long FILETIME_EPOCH = 116444736000000000L;
	private static final long FILETIME_NEVER = Long.MAX_VALUE;

	@Autowired
	private TenantAwareObjectDatabase<WindowsUser> users;

	@Autowired
	private SingletonObjectDatabase<WindowsUserConfiguration> config;

	@Autowired
	private WindowsConnectionService connectionService;

	/**
	 * Runs the script in a PowerShell of the directory, closing it after.
	 */
	private void powershell(SshPowershell.PowershellScript script) {
		var cfg = config.getObject(WindowsUserConfiguration.class);
		try {
			var con = connectionService.getConnection(cfg);
			try {
				var ps = new SshPowershell(new SshClient(con), StringUtils.defaultIfBlank(cfg.getCharacterEncoding(), "ISO-8859-1"));
				try {
					ps.runScript(script);
				} finally {
					ps.close();
				}
			} finally {
				if (cfg.getConnectorType() == ADConnectorType.SSH) {
					con.disconnect();
				}
			}
		} catch (IOException | SshException | com.sshtools.client.shell.ShellTimeoutException e) {
			throw new IllegalStateException("Active Directory: " + e.getMessage(), e);
		}
	}

	/**
	 * Brings in every member of the import groups (nested too), updating those already here and
	 * deleting those no longer members; records the time and groups of the import. With no import
	 * groups set there is nothing to import, and the directory is not asked.
	 */
	public void importUsers(Instant now, UserImportService.ImportFeedback feedback) {
		var cfg = config.getObject(WindowsUserConfiguration.class);
		var groups = cfg.getImportGroups() == null ? List.<String>of() : new ArrayList<>(cfg.getImportGroups());
		if (groups.isEmpty()) {
			return;
		}
		var tag = String.valueOf(now.toEpochMilli());
		powershell(ps -> {
			feedback.importCount(ps.countUsers(groups, cfg.getDomainController()));
			for (var it = ps.getAllUsers(groups, cfg.getDomainController()); it.hasNext();) {
				var item = it.next();
				var ad = item.getUser();
				WindowsUser user;
				boolean known = true;
				try {
					user = users.get(WindowsUser.class, com.elvevik.api.db.SearchField.eq("dn", ad.getDn()));
				} catch (ObjectNotFoundException e) {
					user = new WindowsUser();
					known = false;
				}
				copy(ad, user);
				user.setGroups(item.getGroups() == null ? List.of() : new ArrayList<>(item.getGroups()));
				user.setImportTag(tag);
				users.saveOrUpdate(user);
				if (known) {
					feedback.userUpdated(user);
				} else {
					feedback.userImported(user);
				}
			}
		});
		for (var user : users.searchObjects(WindowsUser.class)) {
			if (!tag.equals(user.getImportTag())) {
				users.delete(user);
				feedback.userDeleted(user);
			}
		}
		cfg.setLastSyncTime(Date.from(now));
		cfg.setLastSyncedGroups(new LinkedHashSet<>(groups));
		config.saveObject(cfg);
	}

	private static void copy(ADUser ad, WindowsUser user) {
		user.setUsername(ad.getSamAccountName());
		user.setName(ad.getName());
		user.setEmail(ad.getEmailAddress());
		user.setMobilePhone(ad.getMobilePhone());
		user.setEnabled(ad.isEnabled());
		user.setDn(ad.getDn());
		user.setOtherName(ad.getUserPrincipalName());
		user.setNetbiosName(ad.getMsDSPrincipalName());
		user.setPasswordChangeRequired(ad.getPasswordLastSet() == 0);
		var expiry = ad.getPasswordExpiry();
		user.setPasswordExpiry(expiry <= 0 || expiry == FILETIME_NEVER ? null : new Date((expiry - FILETIME_EPOCH) / 10000));
		var others = new ArrayList<String>();
		for (var numbers : new String[][] { ad.getOtherMobile(), ad.getOtherTelephone() }) {
			if (numbers != null) {
				others.addAll(List.of(numbers));
			}
		}
		if (StringUtils.isNotBlank(ad.getTelephoneNumber())) {
			others.add(ad.getTelephoneNumber());
		}
		user.setOtherTelephone(others);
	}

	/**
	 * Clears the account's lockout in the directory.
	 */
	public void unlockAccount(User user) {
		powershell(ps -> ps.unlockAccount(((WindowsUser) user).getDn()));
	}

	@Override
	public User createUser(String username, String name, String email, char[] password, boolean passwordChangeRequired) {
		throw new UnsupportedOperationException("Windows users are imported from Active Directory");
	}

	@Override
	public void deleteUser(User user) {
		users.delete((WindowsUser) user);
	}

	/**
	 * By account name, user principal name or DOMAIN\name.
	 */
	@Override
	public User findUser(String username) {
		for (var user : users.searchObjects(WindowsUser.class)) {
			if (username.equalsIgnoreCase(user.getUsername()) || username.equalsIgnoreCase(user.getOtherName())
					|| username.equalsIgnoreCase(user.getNetbiosName())) {
				return user;
			}
		}
		throw new ObjectNotFoundException("Bad username or password");
	}

	@Override
	public User getUserByUUID(String uuid) {
		return users.get(uuid, WindowsUser.class);
	}

	@Override
	public Iterable<User> allObjects() {
		return new ArrayList<>(users.searchObjects(WindowsUser.class));
	}

	@Override
	public void setPassword(User user, char[] password, boolean passwordChangeRequired) {
		var windowsUser = (WindowsUser) user;
		powershell(ps -> ps.setPassword(windowsUser.getDn(), new String(password), passwordChangeRequired));
		windowsUser.setPasswordChangeRequired(passwordChangeRequired);
		users.saveOrUpdate(windowsUser);
	}

	/**
	 * Asks the directory (a wrong password counts towards the account's lockout there).
	 */
	@Override
	public boolean verifyPassword(User user, char[] password) {
		var windowsUser = (WindowsUser) user;
		var identity = StringUtils.firstNonBlank(windowsUser.getNetbiosName(), windowsUser.getOtherName(), user.getUsername());
		try {
			powershell(ps -> ps.verifyPassword(identity, new String(password)));
			return true;
		} catch (PowershellException e) {
			return false;
		}
	}

	@Override
	public boolean hasPassword(User user) {
		return true;
	}

	@Override
	public void registerLogin(User user) {
		user.setLastLogin(new Date());
		users.saveOrUpdate((WindowsUser) user);
	}

	/**
	 * Asked after the tenant's own users.
	 */
	@Override
	public Integer weight() {
		return 1000;
	}
}
