/*
 * Records and checks dismissals of alert instances, keyed by alert id and by an owner that is the
 * user for USER-scope alerts and shared by the whole tenant otherwise. dismiss keeps a RESTART
 * dismissal as a key in an in-memory set and stores any other allowed kind as an AlertDismissal
 * row in the tenant's database. isDismissed looks in the set first, then asks hides whether any
 * stored row's rule still holds. Both methods build the owner and the set key the same way, so a
 * change to one must be made to the other.
 */
package com.elvevik.plugins.alerts;

import com.elvevik.api.app.ApplicationVersion;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.alerts.Alert.Dismission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps dismissals: RESTART ones in memory only, so a restart shows their alerts again; the others
 * in the tenant's object database, each hiding its alert while its rule holds.
 */
@Service
public class DismissalServiceImpl implements DismissalService {

	@Autowired
	private TenantAwareObjectDatabase<AlertDismissal> database;

	@Autowired
	private TenantService tenantService;

	/**
	 * Each key is the tenant uuid, the owner and the alert id joined by slashes. The set is
	 * concurrent, so dismiss and isDismissed can run on different threads at the same time.
	 */
	private final Set<String> untilRestart = ConcurrentHashMap.newKeySet();

	@Override
	public void dismiss(Tenant tenant, User user, AlertInstance instance, Dismission dismission) {
		// A NEVER dismissal, or a kind the alert does not offer, is ignored silently, so nothing
		// is stored that the alert forbids.
		if (dismission == Dismission.NEVER || !instance.alert().dismission().contains(dismission)) {
			return;
		}
		var owner = owner(user, instance);
		if (dismission == Dismission.RESTART) {
			untilRestart.add(tenant.getUuid() + "/" + owner + "/" + instance.id());
			return;
		}
		// The search, delete and save run as the tenant, so they use that tenant's store.
		tenantService.executeAs(tenant, () -> {
			// Earlier rows with the same alert, owner and kind are deleted first, so a repeat
			// dismissal replaces the row instead of adding a second one.
			for (var old : database.searchObjects(AlertDismissal.class, SearchField.eq("alertId", instance.id()),
					SearchField.eq("owner", owner), SearchField.eq("dismission", dismission))) {
				database.delete(old);
			}
			var d = new AlertDismissal();
			d.setAlertId(instance.id());
			d.setOwner(owner);
			d.setDismission(dismission);
			// The state and version are saved for every kind. Only UNTIL_STATE_CHANGE reads the
			// state, and only UPGRADE reads the version.
			d.setState(state(instance.alert()));
			d.setVersion(ApplicationVersion.getVersion());
			database.saveOrUpdate(d);
			return null;
		});
	}

	@Override
	public boolean isDismissed(Tenant tenant, User user, AlertInstance instance) {
		var alert = instance.alert();
		var owner = owner(user, instance);
		// The in-memory key counts only while the alert still offers RESTART. If the monitor stops
		// offering it, the alert shows again even though the key remains.
		if (alert.dismission().contains(Dismission.RESTART)
				&& untilRestart.contains(tenant.getUuid() + "/" + owner + "/" + instance.id())) {
			return true;
		}
		// A stored row hides the alert only if the alert still offers that row's kind and hides
		// agrees, so a monitor that narrows its dismission set brings the alert back.
		return tenantService.executeAs(tenant,
				() -> database.searchObjects(AlertDismissal.class, SearchField.eq("alertId", instance.id()),
						SearchField.eq("owner", owner)).stream()
						.anyMatch(d -> alert.dismission().contains(d.getDismission()) && hides(d, user, alert)));
	}

	/**
	 * FOREVER always hides. UPGRADE hides while the running version equals the saved one.
	 * UNTIL_STATE_CHANGE hides while the state string is unchanged. LOGIN hides if the user has no
	 * last login, or if the row was created at or after it; a later sign-in moves the last login
	 * past the row and the alert shows again.
	 */
	private boolean hides(AlertDismissal d, User user, Alert alert) {
		switch (d.getDismission()) {
		case FOREVER:
			return true;
		case UPGRADE:
			return ApplicationVersion.getVersion().equals(d.getVersion());
		case UNTIL_STATE_CHANGE:
			return state(alert).equals(d.getState());
		case LOGIN:
			return user.getLastLogin() == null || !d.getCreated().before(user.getLastLogin());
		default:
			return false;
		}
	}

	/**
	 * A user alert is dismissed by each user for themselves, the others for the whole tenant.
	 */
	private static String owner(User user, AlertInstance instance) {
		return instance.scope() == Monitor.Scope.USER ? user.getUuid() : "";
	}

	/**
	 * Joins the type, the resource key and every content argument with slashes. For example,
	 * arguments "1" and then "2" differ only in the last segment, and that is enough to end an
	 * UNTIL_STATE_CHANGE dismissal.
	 */
	private static String state(Alert alert) {
		return alert.type() + "/" + alert.resourceKey() + "/"
				+ alert.contentArguments().stream().map(String::valueOf).collect(Collectors.joining("/"));
	}
}
