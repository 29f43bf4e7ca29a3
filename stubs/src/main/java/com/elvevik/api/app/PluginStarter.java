/*
 * Stand-in for the platform that loads these plug-ins: finds the plug-in entry classes as the
 * context is made and, once it is ready, creates each enabled one with a pf4j PluginWrapper and
 * starts it, then tells the StartupAware beans, sets up each tenant with the TenantAware beans (as
 * that tenant; the system tenant through initializeSystem where a bean has that alone), tells them
 * each tenant started, and schedules the ScheduledTask beans. The plug-ins named in the setting
 * elvevik.plugins.disabled (entry class names, comma-separated; default AIAuthenticationPlugin) are
 * not started, and the sign-in asks none of their post-authenticator pages.
 */
package com.elvevik.api.app;

import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.spring.AbstractSpringPlugin;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.tenant.TenantService;

import jakarta.annotation.PostConstruct;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.event.EventListener;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Component
public class PluginStarter {

	static Logger log = LoggerFactory.getLogger(PluginStarter.class);

	private final List<AbstractSpringPlugin> plugins = new ArrayList<>();
	private final List<Class<?>> entries = new ArrayList<>();
	private final List<Class<?>> disabled = new ArrayList<>();

	/**
	 * Whether the bean sets up the system alone (initializeSystem without an initializeTenant).
	 */
	static boolean ownsOnlySystemSetUp(TenantAware bean) throws NoSuchMethodException {
		var type = ClassUtils.getUserClass(bean);
		return type.getMethod("initializeTenant", Tenant.class, boolean.class).getDeclaringClass() == TenantAware.class
				&& type.getMethod("initializeSystem", boolean.class).getDeclaringClass() != TenantAware.class;
	}

	/**
	 * Finds the plug-in entry classes, and which of them are disabled, before any request is served.
	 */
	@PostConstruct
	void findPlugins() throws ClassNotFoundException {
		var scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AssignableTypeFilter(AbstractSpringPlugin.class));
		for (var def : scanner.findCandidateComponents("com.elvevik.plugins")) {
			var clazz = Class.forName(def.getBeanClassName());
			if (List.of(System.getProperty("elvevik.plugins.disabled", "AIAuthenticationPlugin").split(",")).contains(clazz.getSimpleName())) {
				disabled.add(clazz);
				log.info("Plugin {} is disabled", clazz.getName());
			} else {
				entries.add(clazz);
			}
		}
	}

	@EventListener(ApplicationReadyEvent.class)
	public void start() throws Exception {
		var manager = new DefaultPluginManager(Path.of(System.getProperty("java.io.tmpdir")));
		for (var clazz : entries) {
			var descriptor = new DefaultPluginDescriptor(clazz.getSimpleName(), "", clazz.getName(),
					ApplicationVersion.getVersion(), "", "", "");
			var wrapper = new PluginWrapper(manager, descriptor, null, clazz.getClassLoader());
			var plugin = (AbstractSpringPlugin) clazz.getConstructor(PluginWrapper.class).newInstance(wrapper);
			plugin.start();
			plugins.add(plugin);
			log.info("Started plugin {}", clazz.getName());
		}
		for (var bean : App.beans(StartupAware.class)) {
			bean.onApplicationStartup();
		}
		var tenantService = App.bean(TenantService.class);
		for (var tenant : tenantService.allObjects()) {
			for (var bean : App.beans(TenantAware.class)) {
				tenantService.executeAs(tenant, () -> {
					if (tenant.isSystem() && ownsOnlySystemSetUp(bean)) {
						bean.initializeSystem(true);
					} else {
						bean.initializeTenant(tenant, true);
					}
					return null;
				});
			}
		}
		var started = new ArrayList<>(App.beans(TenantAware.class));
		started.sort(Comparator.comparing(TenantAware::getOrder));
		for (var tenant : tenantService.allObjects()) {
			for (var bean : started) {
				tenantService.executeAs(tenant, () -> {
					bean.tenantStarted(tenant);
					return null;
				});
			}
		}
		var scheduler = App.bean(SchedulerService.class);
		for (var task : App.beans(ScheduledTask.class)) {
			if (task.cron() != null) {
				scheduler.schedule(task);
			}
		}
	}

	/**
	 * False for a class of a disabled plug-in (in its entry class's package or below).
	 */
	public boolean isEnabled(Class<?> type) {
		return disabled.stream().map(Class::getPackageName)
				.noneMatch(p -> type.getPackageName().equals(p) || type.getPackageName().startsWith(p + "."));
	}

	public List<AbstractSpringPlugin> getPlugins() {
		return plugins;
	}
}
