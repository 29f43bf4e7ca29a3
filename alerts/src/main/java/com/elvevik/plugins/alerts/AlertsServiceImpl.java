package com.elvevik.plugins.alerts;

import com.elvevik.api.app.App;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

/**
 * Asks every Monitor bean, as the tenant and user, for its alert. System alerts are for the system
 * tenant, system and tenant alerts for administrators; user alerts are for everyone. A monitor that
 * fails is logged and left out.
 */
@Service
public class AlertsServiceImpl implements AlertsService {

	static Logger log = LoggerFactory.getLogger(AlertsServiceImpl.class);

	@Autowired
	private TenantService tenantService;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private DismissalService dismissalService;

	@Override
	public List<AlertInstance> alerts(Tenant tenant, User user, AlertType type) {
		return alerts(tenant, user).stream().filter(a -> a.alert().type() == type).toList();
	}

	@Override
	public List<AlertInstance> alerts(Tenant tenant, User user) {
		return tenantService.executeAs(tenant, () -> permissionService.as(user, () -> {
			var found = new ArrayList<AlertInstance>();
			for (var monitor : App.beans(Monitor.class)) {
				var scope = monitor.scope();
				if ((scope == Monitor.Scope.SYSTEM && !tenant.isSystem())
						|| (scope != Monitor.Scope.USER && !permissionService.isAdministrator())) {
					continue;
				}
				try {
					monitor.query().map(alert -> new AlertInstance(ClassUtils.getUserClass(monitor).getName(), scope, alert))
							.filter(instance -> !dismissalService.isDismissed(tenant, user, instance))
							.ifPresent(found::add);
				} catch (RuntimeException e) {
					log.error("Monitor {} failed.", monitor.getClass().getName(), e);
				}
			}
			found.sort(Comparator.comparing(a -> a.alert().type()));
			return found;
		}));
	}
}
