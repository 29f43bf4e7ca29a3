/*
 * Wraps the jaul update library for the host application. On startup it picks an update service
 * (Install4J API, hybrid Install4J, dummy or none), routes the library's logging, listens for
 * download events, and re-checks for updates when the stored phase or automatic-check setting
 * changes. Checks, updates and uploaded-package installs share the updating flag and the error
 * field, and update jobs run on a single-thread scheduler. Callers poll getState for progress.
 * Phase, branch, automatic-update and defer settings are read from and saved to a singleton
 * JaulConfiguration record, and fetched update descriptors are cached per URL.
 */
package com.elvevik.plugins.jaul;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.events.EventService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.TenantService;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JaulService implements UpdateableAppContext, StartupAware, DownloadListener {

	public static final String RESOURCE_KEY = "jaul";

	private static Logger LOG = LoggerFactory.getLogger(JaulService.class);

	/**
	 * Chosen in onApplicationStartup and null until then; check and getAvailableVersion treat null
	 * as no updates.
	 */
	private UpdateService updateService;
	/**
	 * Single-thread scheduler that runs update jobs one after another; the plugin shuts it down on
	 * stop.
	 */
	private ScheduledExecutorService updateOps;

	@Autowired
	private SingletonObjectDatabase<JaulConfiguration> config;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private EventService eventService;

	@Autowired
	private TenantService tenantService;

	/**
	 * Set in the startup finally block, so it becomes true even when setting up the preferred
	 * update service failed.
	 */
	private boolean ready;
	/**
	 * Last download progress, either from the update service listener or a synthetic END event for
	 * an uploaded package; reported by getState.
	 */
	private DownloadEvent event;
	/**
	 * Message of the last failed check or update, cleared at the start of each new attempt.
	 */
	private String error;
	/**
	 * Volatile because update jobs clear it on the scheduler thread while request threads read it.
	 */
	private volatile boolean updating;

	/**
	 * Descriptor cache keyed by URL, guarded by synchronizing on the map itself.
	 */
	private Map<URL, UpdateDescriptor> updateDescriptors = new HashMap<>();

	public void onApplicationStartup() {

		// Routes the update library's log output to this class's SLF4J logger.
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

		// Created before the try, so the scheduler exists even when setting up the update service
		// throws.
		updateOps = Executors.newSingleThreadScheduledExecutor();
		try {
			var app = getApp();
			// An .install4j directory under the app directory, when present, is handed to
			// Install4J as its runtime directory.
			var i4j = app.getDir().resolve(".install4j");
			if (Files.exists(i4j))
				System.setProperty("install4j.runtimeDir", i4j.toString());
			// The jaul.useInstall4JAPI system property selects the plain Install4J updater;
			// otherwise the hybrid updater runs unattended in console mode against the app
			// directory.
			if (Boolean.getBoolean("jaul.useInstall4JAPI")) {
				updateService = new Install4JUpdateService(this, () -> {
					// Builds a quiet console updater; when the updater signals exit, the JVM exits
					// with its return code.
					var bldr = new Install4JUpdater.Install4JUpdaterBuilder().withApp(app, this)
							.withArgs("-q", "-console", "-Dinstall4j.log=logs/updating.log", "-Dinstall4j.logToStderr=true",
									"-Dinstall4j.debug=true")
							.onExit(ret -> {
								LOG.info("Exiting because updater signalled to do so with return code of {}.", ret);
								System.exit(ret);
							});
					// Outside development mode the updater is configured not to run in process.
					if (!Boolean.getBoolean("elvevik.development"))
						bldr.withoutInProcess();
					addCommon(app, bldr);
					return bldr;
				});
			} else {
				updateService = new Install4JUpdateService(this, () -> {
					var bldr = new HybridInstall4JUpdater.HybridInstall4JUpdaterBuilder().withApp(app, this)
							.withUnattended(true).withInstallDir(app.getDir())
							.withArgs("-Dinstall4j.log=logs/updating.log", "-Dinstall4j.logToStderr=true",
									"-Dinstall4j.debug=true")
							.withConsoleMode().onExit(ret -> {
								LOG.info("Exiting because updater signalled to do so with return code of {}.", ret);
								System.exit(ret);
							});
					addCommon(app, bldr);
					return bldr;
				});
			}
			updateService.addDownloadListener(this);
		} catch (Exception ise) {
			if (LOG.isDebugEnabled())
				LOG.error("Failed to setup ideal update service.", ise);
			else
				LOG.error("Failed to setup ideal update service. {}", ise.getMessage());
			if (Boolean.getBoolean("elvevik.development")) {
				LOG.warn("Using fake update service.");
				updateService = new DummyUpdateService(this, () -> {
					return new DummyUpdater.DummyUpdaterBuilder().withoutFail().withUpdate().onExit(() -> {
						LOG.info("Exiting because updater signalled to do so.");
						System.exit(0);
					});
				});
			} else {
				LOG.error("No update service.", ise);
				updateService = new NoUpdateService(this);
			}
		} finally {
			ready = true;
		}

		updateService.setOnAvailableVersion((available) -> {
			return permissionService.asSystem(() -> {
				if (config.getObject(JaulConfiguration.class).isAutomatic()) {
				}
				return null;
			});
		});

		// Publishes the running version as the app.version system property.
		System.setProperty("app.version", getVersion());

		/* Remember the settings before an update so a phase or auto-check change triggers a new check */
		var wasPhase = new ThreadLocal<Phase>();
		// The values stored here are read back in the updated callback on the thread that stored
		// them.
		var wasAutoCheck = new ThreadLocal<Boolean>();
		eventService.updating(JaulConfiguration.class, evt -> {
			wasPhase.set(evt.getObject().getPhase());
			wasAutoCheck.set(evt.getObject().isAutomaticCheck());
		});
		eventService.updated(JaulConfiguration.class, evt -> {
			// A new check runs when the phase changed, or when automatic checking was just
			// switched on. For example, automatic check going from false to true triggers a check,
			// while true to false alone does not.
			if (!Objects.equals(wasPhase.get(), evt.getObject().getPhase())
					|| (evt.getObject().isAutomaticCheck() && !Objects.equals(wasAutoCheck.get(),
							evt.getObject().isAutomaticCheck()))) {
				check();
			}
		});
	}

	/**
	 * When a branch is configured, points the updater at that branch's descriptor URL with
	 * ${phase} replaced by the lowercased phase name. A blank branch leaves the builder's default
	 * URL. The configuration is read under the system context.
	 */
	private void addCommon(App app, Install4JUpdater.AbstractInstall4JUpdaterBuilder<?, ?> bldr) {
		permissionService.asSystem(() -> {
			String branch = config.getObject(JaulConfiguration.class).getBranch();
			if (StringUtils.isNotBlank(branch)) {
				bldr.withUpdateUrl(app.asLocalApp().forBranch(Optional.of(branch)).getRawDescriptorURL()
						.replace("${phase}", getPhase().name().toLowerCase()));
			}
			return null;
		});
	}

	public App getApp() {
		// Looks the app up by the Install4J installation directory, falling back to the working
		// directory.
		var app = AppRegistry.get().get(Paths.get(System.getProperty("install4j.installationDir", System.getProperty("user.dir"))));
		return app;
	}

	public Optional<String> getBranch() {
		try {
			// Any failure reading the installed branch yields empty.
			return getApp().asLocalApp().getBranch();
		}
		catch(Exception e) {
			return Optional.empty();
		}
	}

	public Set<String> getBranches() {
		// Ordered and de-duplicated: main comes first, then the installed branch, then the
		// registry's branches. An IllegalStateException from the registry leaves the registry's
		// branches out.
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
	 * Clears the last error, runs a synchronous check and returns the version it found. A failing
	 * check is recorded in error and logged rather than thrown, and the method throws while an
	 * update is in progress.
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
		// Busy when this service started an update or when the update service itself reports one
		// running.
		return updating || (updateService != null && updateService.isUpdating());
	}

	public Optional<String> getAvailableVersion() {
		return updateService == null ? Optional.empty() : Optional.ofNullable(updateService.getAvailableVersion());
	}

	public boolean isUpdateable() {
		return updateService != null && updateService.isUpdatesEnabled();
	}

	public ScheduledExecutorService getScheduler() {
		return updateOps;
	}

	public boolean isAutomaticUpdates() {
		// Compares against Boolean.TRUE, so anything but true reads as off.
		return Boolean.TRUE.equals(config.getObject(JaulConfiguration.class).isAutomatic());
	}

	public void setAutomaticUpdates(boolean automaticUpdates) {
		var obj = config.getObject(JaulConfiguration.class);
		obj.setAutomatic(automaticUpdates);
		config.saveObject(obj);
	}

	public Phase getPhase() {
		var phase = config.getObject(JaulConfiguration.class).getPhase();
		// An unset phase falls back to the library's default phase for the running version.
		return phase == null ? Phase.getDefaultPhaseForVersion(getVersion()) : phase;
	}

	/**
	 * Saving fires the configuration events registered at startup, so a changed phase starts a new
	 * check.
	 */
	public void setPhase(Phase phase) {
		var obj = config.getObject(JaulConfiguration.class);
		obj.setPhase(phase);
		config.saveObject(obj);
	}

	public long getUpdatesDeferredUntil() {
		JaulConfiguration cfg = config.getObject(JaulConfiguration.class);
		// Returns zero when automatic checks are off. With checks on, a stored zero yields now
		// plus one minute (at 1,000,000 ms it returns 1,060,000); any other stored value is
		// returned as is.
		return cfg.isAutomaticCheck() ? (cfg.getDeferUntil().longValue() == 0
				? System.currentTimeMillis() + Duration.ofMinutes(1).toMillis()
				: cfg.getDeferUntil().longValue()) : 0;
	}

	public void setUpdatesDeferredUntil(long timeMs) {
		// Runs the save under the tenant service's system context.
		tenantService.asSystem(() -> {
			var obj = config.getObject(JaulConfiguration.class);
			obj.setDeferUntil(timeMs);
			config.saveObject(obj);
		});
	}

	public String getVersion() {
		// Swaps in this plugin's class loader for the version lookup and restores the caller's
		// loader in finally, even when the lookup throws.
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
			// A malformed location becomes IllegalArgumentException rather than an empty result.
			throw new IllegalArgumentException("Invalid descriptor URL.", e);
		}
	}

	public Optional<UpdateDescriptor> getUpdateDescriptor(URL location) {
		// Fetches each descriptor once while holding the map lock, so concurrent callers wait for
		// any fetch in progress. Failures are logged and return empty without being cached, so the
		// next call fetches again.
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

	public boolean isNeedsUpdating() {
		return updateService.isNeedsUpdating();
	}

	/**
	 * Requires an administrator and a package that passes the file-type check before claiming the
	 * updating flag under this object's lock; a concurrent second update fails with IOException.
	 */
	public void updateFrom(Path updaterPath) throws IOException {
		permissionService.assertAdministrator();
		validateUpdateFile(updaterPath);
		synchronized (this) {
			if (updating)
				throw new IOException("Already updating.");
			error = null;
			updating = true;
		}
		// A synthetic END event sized to the file, so getState shows the uploaded package as
		// installing.
		event = new DownloadEvent(Type.END, Files.size(updaterPath), "Installing uploaded package",
				updaterPath.toString());
		getScheduler().execute(() -> {
			LOG.info("Starting update from uploaded file {}.", updaterPath);
			try {
				// Runs the installer from the working directory and exits the JVM on success. On
				// failure the message is kept for getState, and the flag is cleared either way.
				new CallInstall(null, null, System.getProperty("user.dir"), true, updaterPath.toFile(), false)
						.execute();
				System.exit(0);
			} catch (Exception e) {
				error = e.getMessage();
				LOG.error("Update failed.", e);
			} finally {
				updating = false;
			}
		});
	}

	public Optional<String> getError() {
		return Optional.ofNullable(error);
	}

	public void update() throws IOException {
		// Claims the updating flag the same way as updateFrom, then runs the update on the
		// scheduler; only IOException is captured into error.
		synchronized (this) {
			if (updating)
				throw new IOException("Already updating.");
			error = null;
			updating = true;
		}
		getScheduler().execute(() -> {
			LOG.info("Starting update.");
			try {
				updateService.update();
			} catch (IOException e) {
				error = e.getMessage();
				LOG.error("Update failed.", e);
			} finally {
				updating = false;
			}
		});
	}

	public UpdatesState getState() {
		// Busy combines this service's own flag with the update service's state.
		return new UpdatesState(error, event, isServerReady(), updating || isBusy(),
				getAvailableVersion().orElse(null), getVersion());
	}

	@Override
	public void downloadEvent(DownloadEvent event) {
		// Listener callback that keeps the latest download progress for getState.
		this.event = event;
	}

	/**
	 * Snapshot of update status built by getState for callers to read.
	 */
	public static final class UpdatesState {
		private final String error;
		private final DownloadEvent downloadEvent;
		private final boolean ready;
		private final boolean busy;
		private final String availableVersion;
		private String currentVersion;

		private UpdatesState(String error, DownloadEvent downloadEvent, boolean ready, boolean busy,
				String availableVersion, String currentVersion) {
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

	public void deferUpdate() {
		updateService.deferUpdate();
	}

	private void validateUpdateFile(Path updaterPath) throws IOException {
		// Accepts a package by OS: on Linux a .sh file with INSTALL4J_JAVA_PREFIX= in its first
		// ten lines, on Windows an .exe or .msi, and on macOS a .dmg. Anything else, including any
		// other OS, falls through to the IOException.
		var key = MediaKey.get();
		switch (key.os()) {
		case LINUX:
			if (updaterPath.getFileName().toString().endsWith(".sh")) {
				try (var in = Files.newBufferedReader(updaterPath)) {
					// Reading stops at end of file, so a script whose marker comes after line ten
					// is rejected.
					for (int i = 0; i < 10; i++) {
						var l = in.readLine();
						if (l == null)
							break;
						else if (l.startsWith("INSTALL4J_JAVA_PREFIX=")) {
							return;
						}
					}
				}
			}
			break;
		case WINDOWS:
			if (updaterPath.getFileName().toString().endsWith(".exe")
					|| updaterPath.getFileName().toString().endsWith(".msi")) {
				LOG.warn("Just accepting {} as valid update package.", updaterPath);
				return;
			}
			break;
		case MACOS:
			if (updaterPath.getFileName().toString().endsWith(".dmg")) {
				LOG.warn("Just accepting {} as valid update package.", updaterPath);
				return;
			}
			break;
		}
		throw new IOException("Unexpected update package file type for " + updaterPath + ".");
	}
}
