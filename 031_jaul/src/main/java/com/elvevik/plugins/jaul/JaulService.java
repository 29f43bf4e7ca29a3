/*
 * Manages the application's self-updates. At startup it sends the update library's logging to
 * SLF4J and builds an Install4J-based update service, falling back to a dummy or no-op service if
 * that fails. It also registers itself as the download listener so it always holds the latest
 * progress event. Check, update and upload-install requests come in here, and the actual update
 * work is queued on the scheduler as jobs for the system tenant, which call back into doUpdate or
 * doUpdateFrom. The updating flag, last error and last download event are shared between request
 * threads and those jobs, and getState reads them back. Branch, phase, automatic and deferral
 * settings are read from the singleton configuration on every call, and changes to phase or
 * automatic checking trigger a new check.
 */
package com.elvevik.plugins.jaul;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.app.VersionProvider;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.events.EventService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.tenant.TenantService;
import com.sshtools.gardensched.DistributedRunnable;
import com.sshtools.jaul.AppRegistry;
import com.sshtools.jaul.AppRegistry.App;
import com.sshtools.jaul.ArtifactVersion;
import com.sshtools.jaul.CallInstall;
import com.sshtools.jaul.DummyUpdateService;
import com.sshtools.jaul.DummyUpdater;
import com.sshtools.jaul.HybridInstall4JUpdater;
import com.sshtools.jaul.Install4JUpdateService;
import com.sshtools.jaul.Install4JUpdater;
import com.sshtools.jaul.Logging;
import com.sshtools.jaul.NoUpdateService;
import com.sshtools.jaul.Phase;
import com.sshtools.jaul.UpdateDescriptor;
import com.sshtools.jaul.UpdateDescriptor.MediaKey;
import com.sshtools.jaul.UpdateService;
import com.sshtools.jaul.UpdateService.DownloadEvent;
import com.sshtools.jaul.UpdateService.DownloadEvent.Type;
import com.sshtools.jaul.UpdateService.DownloadListener;
import com.sshtools.jaul.UpdateableAppContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JaulService implements UpdateableAppContext, StartupAware, DownloadListener, VersionProvider {

	/**
	 * Bundle key given to the TaskConfig of the three update jobs.
	 */
	public static final String RESOURCE_KEY = "jaul";

	private static Logger LOG = LoggerFactory.getLogger(JaulService.class);

	/**
	 * Null until onApplicationStartup has run, which is why most accessors test it before use.
	 */
	private UpdateService updateService;

	@Autowired
	private SchedulerService executor;

	@Autowired
	private SingletonObjectDatabase<JaulConfiguration> config;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private EventService eventService;
	
	@Autowired
	private TenantService tenantService;

	/**
	 * Becomes true once startup has chosen a service, whether that is the real one or a fallback.
	 */
	private boolean ready;

	// State 
	private DownloadEvent event;
	/**
	 * Message of the last failed check or update; each new check, update or upload-install clears
	 * it first.
	 */
	private String error;
	/**
	 * Volatile because it is set on the requesting thread and cleared on the scheduler thread
	 * running the job.
	 */
	private volatile boolean updating;

	/**
	 * Snapshot of the update status built by getState, so callers see error, progress, busy flag
	 * and versions together.
	 */
	public final static class UpdatesState {
		
		private final String error;
		private final DownloadEvent downloadEvent;
		private final boolean ready;
		private final boolean busy;
		private final String availableVersion;
		private String currentVersion;

		private UpdatesState(String error, DownloadEvent downloadEvent, boolean ready, boolean busy, String availableVersion, String currentVersion) {
			super();
			this.error = error;
			this.downloadEvent = downloadEvent;
			this.ready = ready;
			this.busy = busy;
			this.availableVersion = availableVersion;
			this.currentVersion = currentVersion;
		}
		
		public String getAvailableVersion() {
			return availableVersion;
		}
		
		public String getCurrentVersion() {
			return currentVersion;
		}
		
		public boolean isBusy() {
			return busy;
		}

		public boolean isReady() {
			return ready;
		}

		public String getError() {
			return error;
		}
		
		public DownloadEvent getDownloadEvent() {
			return downloadEvent;
		}

	}

	/**
	 * Cache of parsed descriptors keyed by URL and guarded by locking the map itself; failed
	 * fetches are not stored, so a later call tries again.
	 */
	private Map<URL, UpdateDescriptor> updateDescriptors = new HashMap<>();

	@Override
	public void onApplicationStartup() {

		Logging.setLogger(new Logging.Logger() {

			@Override
			public void info(String msg) {
				LOG.info(msg);
			}

			@Override
			public void debug(String msg) {
				LOG.debug(msg);
			}

			@Override
			public void warning(String msg) {
				LOG.warn(msg);
			}

			@Override
			public void error(String msg) {
				LOG.error(msg);
			}

			@Override
			public boolean isDebug() {
				return LOG.isDebugEnabled();
			}
		});

		try {

			/* Use local override for install4j if present */
			var app = getApp();
			// A .install4j folder inside the app directory, if present, replaces the Install4J
			// runtime directory for this process.
			var i4j = app.getDir().resolve(".install4j");
			if (Files.exists(i4j))
				System.setProperty("install4j.runtimeDir", i4j.toString());

			// The system property jaul.useInstall4JAPI picks the Install4J API updater; otherwise
			// the hybrid updater runs unattended in console mode in the app directory. Both
			// builders are passed as suppliers, and both get scheduleCheck for timed checks.
			if (Boolean.getBoolean("jaul.useInstall4JAPI")) {
				updateService = new Install4JUpdateService(this, () -> {
					var bldr = new Install4JUpdater.Install4JUpdaterBuilder().withApp(app, this)
							.withArgs("-q", "-console", "-Dinstall4j.log=logs/updating.log",
									"-Dinstall4j.logToStderr=true", "-Dinstall4j.debug=true")
							.onExit((ret) -> {
								LOG.info("Exiting because updater signalled to do so with return code of {}.", ret);
								doExit();
							});
					// The updater runs in process only when elvevik.development is set.
					if (!Boolean.getBoolean("elvevik.development"))
						bldr.withoutInProcess();
					// Adds the branch-specific update URL, if a branch is configured.
					addCommon(app, bldr);
					return bldr;
				}, this::scheduleCheck);
			} else {
				updateService = new Install4JUpdateService(this, () -> {
					var bldr = new HybridInstall4JUpdater.HybridInstall4JUpdaterBuilder().withApp(app, this).withUnattended(true)
							.withInstallDir(app.getDir()).withArgs("-Dinstall4j.log=logs/updating.log", "-Dinstall4j.logToStderr=true",
									"-Dinstall4j.debug=true")
							.withConsoleMode()
							.onExit((ret) -> {
								LOG.info("Exiting because updater signalled to do so with return code of {}.", ret);
								doExit();
							});
					addCommon(app, bldr);
					return bldr;
				}, this::scheduleCheck);
			}
			// Makes downloadEvent store each progress event so getState can report it.
			updateService.addDownloadListener(this);
		} catch (Exception ise) {
			if (LOG.isDebugEnabled())
				LOG.error("Failed to setup ideal update service.", ise);
			else
				LOG.error("Failed to setup ideal update service. {}", ise.getMessage());

			// Fallback: in development a dummy updater that always finds an update and never
			// fails; otherwise a service that offers no updates.
			if (Boolean.getBoolean("elvevik.development")) {
				LOG.warn("Using fake update service.");
				updateService = new DummyUpdateService(this,
						() -> new DummyUpdater.DummyUpdaterBuilder().withoutFail().withUpdate().onExit(() -> {
							LOG.info("Exiting because updater signalled to do so.");
							doExit();
						}), this::scheduleCheck);
			} else {
				LOG.error("No update service.", ise);
				updateService = new NoUpdateService(this);
			}
		} finally {
			// Set in finally so readiness is reported even after the fallback path.
			ready = true;
		}

		/* Expose the version as a system property for other parts of the system */
		System.setProperty("app.version", getVersion());

		// The pre-save phase and automatic-check values pass from the updating handler to the
		// updated handler through thread locals, so they are only seen if both handlers run on the
		// same thread.
		final ThreadLocal<Phase> wasPhase = new ThreadLocal<>();
		final ThreadLocal<Boolean> wasAutoCheck = new ThreadLocal<>();

		eventService.updating(JaulConfiguration.class, evt -> {
			wasPhase.set(evt.getObject().getPhase());
			wasAutoCheck.set(evt.getObject().isAutomaticCheck());
		});

		eventService.updated(JaulConfiguration.class, evt -> {
			// A check runs when the phase changed, or when automatic checking is now on and was
			// not before; turning automatic checking off triggers nothing.
			if (!Objects.equals(wasPhase.get(), evt.getObject().getPhase())
					|| (evt.getObject().isAutomaticCheck()
							&& !Objects.equals(wasAutoCheck.get(), evt.getObject().isAutomaticCheck())))
				check();
		});
	}

	/**
	 * Delay is in milliseconds; the check job is tagged with the system tenant's UUID and its
	 * future is handed back to the update service.
	 */
	private ScheduledFuture<?> scheduleCheck(long when) {
		return getScheduler().schedule(DistributedRunnable.of(new JaulUpdateCheckJob(), tenantService.getSystemTenant().getUuid()), 
				when, TimeUnit.MILLISECONDS);
	}

	/**
	 * Exits from a separate daemon thread, so the updater's exit callback returns instead of
	 * blocking inside System.exit while shutdown runs.
	 */
	private void doExit() {
		var t = new Thread(() -> {
			System.exit(0);
		}, "ExitThread");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Runs as system to read the configuration. Only a non-blank branch sets an update URL: the
	 * local app's descriptor URL for that branch, with ${phase} replaced by the lowercased phase
	 * enum name.
	 */
	private void addCommon(App app, Install4JUpdater.AbstractInstall4JUpdaterBuilder<?, ?> bldr) {
		permissionService.asSystem(() -> {
			var branch = config.getObject(JaulConfiguration.class).getBranch();
			if (StringUtils.isNotBlank(branch))
				bldr.withUpdateUrl(app.asLocalApp().forBranch(Optional.of(branch)).getRawDescriptorURL().replace("${phase}", getPhase().name().toLowerCase()));
			return null;
		});

	}

	/**
	 * The app is looked up in the registry by the install4j.installationDir property, or by the
	 * working directory if that property is unset.
	 */
	public App getApp() {
		var app = AppRegistry.get().get(
				Paths.get(System.getProperty("install4j.installationDir", System.getProperty("user.dir"))));
		return app;
	}

	/**
	 * Any failure in resolving the app or its branch gives an empty result.
	 */
	public Optional<String> getBranch() {
		try {
			return getApp().asLocalApp().getBranch();
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	/**
	 * Insertion-ordered set: "main" first, then the current branch, then the registry's branches,
	 * with duplicates kept at their first position. An IllegalStateException from the registry is
	 * ignored, so the result always holds at least "main".
	 */
	public Set<String> getBranches() {

		var l = new LinkedHashSet<String>();
		l.add("main");
		getBranch().ifPresent(l::add);
		try {
			l.addAll(Arrays.asList(getApp().getBranches()));
		} catch (IllegalStateException e) {
		}
		return l;
	}

	public boolean isServerReady() {
		return ready;
	}

	/**
	 * Returns empty if there is no service and throws if an update is running. A failed check is
	 * logged and stored in error rather than thrown, and the method then returns whatever
	 * available version the service reports.
	 */
	public Optional<String> check() {

		if (updateService == null)
			return Optional.empty();

		if (updating)
			throw new IllegalStateException("Already updating.");

		error = null;
		try {
			updateService.checkForUpdate();
		} catch (Exception e) {
			error = e.getMessage();
			if (LOG.isDebugEnabled())
				LOG.warn("Check for updates failed.", e);
			else
				LOG.warn("Check for updates failed. {}", e.getMessage());
		}
		return getAvailableVersion();
	}

	public boolean isBusy() {
		// True for an update started here (still queued or running) or one the service reports
		// itself.
		return updating || (updateService != null && updateService.isUpdating());
	}

	public Optional<String> getAvailableVersion() {
		return updateService == null ? Optional.empty() : Optional.ofNullable(updateService.getAvailableVersion());
	}

	public boolean isUpdateable() {
		return updateService != null && updateService.isUpdatesEnabled();
	}

	public ScheduledExecutorService getScheduler() {
		return executor.getExecutor();
	}

	public boolean isAutomaticUpdates() {
		// A null setting counts as false.
		return Boolean.TRUE.equals(config.getObject(JaulConfiguration.class).isAutomatic());
	}

	public void setAutomaticUpdates(boolean automaticUpdates) {
		var obj = config.getObject(JaulConfiguration.class);
		obj.setAutomatic(automaticUpdates);
		config.saveObject(obj);
	}

	public Phase getPhase() {
		Phase phase = config.getObject(JaulConfiguration.class).getPhase();
		// An unset phase falls back to the default phase derived from the running version.
		return phase == null ? Phase.getDefaultPhaseForVersion(getVersion()) : phase;
	}

	public void setPhase(Phase phase) {
		var obj = config.getObject(JaulConfiguration.class);
		obj.setPhase(phase);
		config.saveObject(obj);
	}

	public long getUpdatesDeferredUntil() {
		var cfg = config.getObject(JaulConfiguration.class);
		// Returns 0 when automatic checking is off. When it is on and no deferral is stored (0),
		// it returns now plus one minute, e.g. 1,000,000 ms gives 1,060,000; otherwise it returns
		// the stored time.
		return cfg.isAutomaticCheck()
				? cfg.getDeferUntil() == 0 ? System.currentTimeMillis() + Duration.ofMinutes(1).toMillis()
						: cfg.getDeferUntil()
				: 0;
	}

	public void setUpdatesDeferredUntil(long timeMs) {
		// Saved as the system tenant so the shared configuration is written whatever the caller's
		// tenant.
		tenantService.asSystem(() -> {
			var obj = config.getObject(JaulConfiguration.class);
			obj.setDeferUntil(timeMs);
			config.saveObject(obj);
		});
	}

	public String getVersion() {
		// The version lookup runs with this class's loader as the context loader; the caller's
		// loader is restored in finally even if the lookup throws.
		var cl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(JaulService.class.getClassLoader());
			return ArtifactVersion.getVersion("*", "com.sshtools", "elvevik-jaul");
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	public Optional<UpdateDescriptor> getUpdateDescriptor(String location) {
		try {
			return getUpdateDescriptor(new URL(location));
		} catch (MalformedURLException e) {
			// A malformed string throws, unlike a fetch failure, which gives empty.
			throw new IllegalArgumentException("Invalid descriptor URL.", e);
		}
	}

	public Optional<UpdateDescriptor> getUpdateDescriptor(URL location) {
		synchronized (updateDescriptors) {
			var desc = updateDescriptors.get(location);
			if (desc == null) {
				try {
					desc = UpdateDescriptor.get(location.toURI());
					updateDescriptors.put(location, desc);
				} catch (Exception e) {
					LOG.error("Failed to get update descriptior.", e);
					return Optional.empty();
				}
			}
			return Optional.of(desc);
		}
	}

	public UpdateService getUpdateService() {
		return updateService;
	}

	public boolean isNeedsUpdating() {
		return updateService != null && updateService.isNeedsUpdating();
	}

	/**
	 * Administrators only. The file type is checked before the busy flag, and synchronized with
	 * update() so only one caller can pass the flag check. A synthetic END event with the file
	 * size makes getState show the install while JaulUpdateFromJob runs doUpdateFrom.
	 */
	public synchronized void updateFrom(Path updaterPath) throws IOException {
		
		permissionService.assertAdministrator();

		validateUpdateFile(updaterPath);
		
		if (updating)
			throw new IOException("Already updating.");

		error = null;
		updating = true;
		event = new DownloadEvent(Type.END, Files.size(updaterPath), "Installing uploaded package", updaterPath.toString());
		getScheduler().execute(DistributedRunnable.builder(
				new JaulUpdateFromJob(updaterPath.toString()))
				.withClassifiers(tenantService.getSystemTenant().getUuid())
				.build());
	}

	public Optional<String> getError() {
		return Optional.ofNullable(error);
	}

	/**
	 * Same guard as updateFrom; JaulUpdateJob then calls doUpdate on the scheduler.
	 */
	public synchronized void update() throws IOException {

		if (updating)
			throw new IOException("Already updating.");

		error = null;
		updating = true;
		getScheduler().execute(DistributedRunnable.builder(
				new JaulUpdateJob())
				.withClassifiers(tenantService.getSystemTenant().getUuid())
				.build());
	}

	public UpdatesState getState() {
		// Busy covers both this class's flag and the service's own updating state.
		return new UpdatesState(error, event, isServerReady(), updating || isBusy(), 
				getAvailableVersion().orElse(null), getVersion());
	}

	@Override
	public void downloadEvent(DownloadEvent event) {
		// Only the most recent event is kept.
		this.event = event;
	}

	public void deferUpdate() {
		updateService.deferUpdate();
	}

	/**
	 * Called by JaulUpdateJob. An IOException is stored in error, and updating is cleared in
	 * finally, so success and failure both allow a new request.
	 */
	void doUpdate() {
		LOG.info("Starting update.");
		try {
			updateService.update();
		} catch (IOException e) {
			error = e.getMessage();
			LOG.error("Update failed.", e);
		} finally {
			updating = false;
		}
	}

	void doUpdateFrom(Path updaterPath) {
		LOG.info("Starting update from uploaded file {}.", updaterPath);
		try {
			// If the install succeeds the process exits with status 0. Any exception is stored in
			// error and clears the busy flag.
			new CallInstall(null, null, System.getProperty("user.dir"), true, 
					updaterPath.toFile(), false, true).execute();
			System.exit(0);
		} catch (Exception e) {
			error = e.getMessage();
			LOG.error("Update failed.", e);
		} finally {
			updating = false;
		}
	}

	/**
	 * Checks against the platform from MediaKey. On Linux it needs a .sh file with a line starting
	 * INSTALL4J_JAVA_PREFIX= in its first ten lines. On macOS a .dmg, and on Windows an .exe or
	 * .msi, are accepted by name only. Everything else, including other platforms, reaches the
	 * IOException.
	 */
	private void validateUpdateFile(Path updaterPath) throws IOException {
		var key = MediaKey.get();
		switch(key.os()) {
		case LINUX:
			if(updaterPath.getFileName().toString().endsWith(".sh")) {
				 try(var in = Files.newBufferedReader(updaterPath)) {
					 // Reading stops after ten lines, or earlier at end of file, e.g. a three-line
					 // script without the marker is rejected.
					 for(var i = 0; i < 10; i++) {
						 var l = in.readLine();
						 if(l == null)
							 break;
						 if(l.startsWith("INSTALL4J_JAVA_PREFIX="))
							 return;
					 }
				 }
			}
			break;
		case MACOS:
			if(updaterPath.getFileName().toString().endsWith(".dmg")) {
				LOG.warn("Just accepting {} as valid update package.", updaterPath);
				return;
			}
			break;
		case WINDOWS:
			if(updaterPath.getFileName().toString().endsWith(".exe") || updaterPath.getFileName().toString().endsWith(".msi")) {
				LOG.warn("Just accepting {} as valid update package.", updaterPath);
				return;
			}
			break;
		 
		}
		throw new IOException("Unexpected update package file type for " + updaterPath + ".");
	}

	
}
