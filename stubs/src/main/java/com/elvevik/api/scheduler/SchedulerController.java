/*
 * Stand-in for the platform that loads these plug-ins: the scheduler's tasks as it offers them to a
 * signed-in administrator. GET /app/api/tasks lists the scheduled tasks (key: the @TaskConfig key,
 * else the class name; cron; whether it may be run now here; the state of its last run). POST
 * /app/api/tasks/{key}/run runs one now, as the administrator's tenant, where its @TenantTaskConfig
 * allows it: allowRunNow in the system tenant, allowTenantRunNow in another.
 */
package com.elvevik.api.scheduler;

import com.elvevik.api.app.App;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.tenant.TenantService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/app/api/tasks")
public class SchedulerController {

	@Autowired
	private SessionUtils sessionUtils;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private SchedulerService scheduler;

	@GetMapping
	public List<Map<String, Object>> list() {
		assertAdministrator();
		return App.beans(ScheduledTask.class).stream().map(task -> {
			var id = task.getClass().getName();
			var record = new LinkedHashMap<String, Object>();
			record.put("key", key(task));
			record.put("cron", task.cron());
			record.put("runNow", mayRunNow(task));
			record.put("status", scheduler.getStatus(id));
			for (var r : scheduler.allObjects()) {
				if (r.getId().equals(id)) {
					record.put("lastRun", r.getLastRun());
					record.put("lastError", r.getLastError());
				}
			}
			return (Map<String, Object>) record;
		}).toList();
	}

	@PostMapping("/{key}/run")
	public Map<String, Object> runNow(@PathVariable String key) {
		assertAdministrator();
		var task = App.beans(ScheduledTask.class).stream().filter(t -> key(t).equals(key)).findFirst()
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "No task " + key));
		if (!mayRunNow(task)) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN, "The task " + key + " cannot be run now");
		}
		scheduler.runNow(task);
		return Map.of("success", true, "message", "The task " + key + " has started");
	}

	private void assertAdministrator() {
		var user = sessionUtils.getCurrentUser();
		if (user == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Please sign in");
		}
		if (!permissionService.isAdministrator(user)) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Administrators only");
		}
	}

	private static String key(ScheduledTask task) {
		var config = org.springframework.util.ClassUtils.getUserClass(task).getAnnotation(com.sshtools.gardensched.TaskConfig.class);
		return config == null || StringUtils.isBlank(config.key()) ? task.getClass().getName() : config.key();
	}

	private boolean mayRunNow(ScheduledTask task) {
		var config = org.springframework.util.ClassUtils.getUserClass(task).getAnnotation(TenantTaskConfig.class);
		return config != null && (tenantService.isSystemTenant() ? config.allowRunNow() : config.allowTenantRunNow());
	}
}
