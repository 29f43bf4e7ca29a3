/*
 * Stand-in for the maker's update library (jaul): the updater of a program installed by an
 * installer (install4j). Its check fetches the update descriptor and finds the newest installer
 * for this machine; its update downloads that installer, telling each step, and hands it to the
 * host's installer (CallInstall), then to the exit callback.
 */
package com.sshtools.jaul;

import com.sshtools.jaul.AppRegistry.App;
import com.sshtools.jaul.UpdateDescriptor.MediaArch;
import com.sshtools.jaul.UpdateDescriptor.MediaKey;
import com.sshtools.jaul.UpdateService.DownloadEvent;
import com.sshtools.jaul.UpdateService.DownloadEvent.Type;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.IntConsumer;

import org.apache.maven.artifact.versioning.ComparableVersion;

public class Install4JUpdater implements AbstractUpdateService.Updater {

	@SuppressWarnings("unchecked")
	public abstract static class AbstractInstall4JUpdaterBuilder<B extends AbstractInstall4JUpdaterBuilder<B, U>, U extends Install4JUpdater> {

		protected App app;
		protected UpdateableAppContext context;
		protected final List<String> args = new ArrayList<>();
		protected IntConsumer onExit = ret -> {
		};
		protected String updateUrl;
		protected Path installDir;
		protected boolean unattended;
		protected boolean consoleMode;

		public B withApp(App app, UpdateableAppContext context) {
			this.app = app;
			this.context = context;
			return (B) this;
		}

		public B withArgs(String... args) {
			this.args.addAll(Arrays.asList(args));
			return (B) this;
		}

		/**
		 * Called with the installer's return code once it has installed.
		 */
		public B onExit(IntConsumer onExit) {
			this.onExit = onExit;
			return (B) this;
		}

		/**
		 * In place of the application's own update address.
		 */
		public B withUpdateUrl(String updateUrl) {
			this.updateUrl = updateUrl;
			return (B) this;
		}

		public abstract U build();
	}

	public static class Install4JUpdaterBuilder extends AbstractInstall4JUpdaterBuilder<Install4JUpdaterBuilder, Install4JUpdater> {

		/**
		 * The installer is left to run as a process of its own, not in this one.
		 */
		public Install4JUpdaterBuilder withoutInProcess() {
			return this;
		}

		@Override
		public Install4JUpdater build() {
			return new Install4JUpdater(this);
		}
	}

	private final AbstractInstall4JUpdaterBuilder<?, ?> builder;

	protected Install4JUpdater(AbstractInstall4JUpdaterBuilder<?, ?> builder) {
		this.builder = builder;
	}

	@Override
	public String check() throws IOException {
		return newer().map(UpdateDescriptor.Media::version).orElse(null);
	}

	@Override
	public void update(UpdateService.DownloadListener listener) throws IOException {
		var media = newer().orElseThrow(() -> new IOException("There is no newer version to install."));
		var url = media.url().toExternalForm();
		var file = Files.createTempFile("update", url.substring(url.lastIndexOf('/') + 1));
		download(media, file, listener);
		var dir = builder.installDir == null ? builder.app.getDir() : builder.installDir;
		new CallInstall(null, builder.args, dir.toString(), builder.unattended, file.toFile(), builder.consoleMode, true)
				.execute();
		builder.onExit.accept(0);
	}

	/**
	 * The newest installer for this machine (its system, its architecture or any), where it is newer
	 * than the running version.
	 */
	private Optional<UpdateDescriptor.Media> newer() throws IOException {
		var location = builder.updateUrl;
		if (location == null) {
			location = builder.app.asLocalApp().getRawDescriptorURL().replace("${phase}",
					builder.context.getPhase().name().toLowerCase());
		}
		var here = MediaKey.get();
		var current = new ComparableVersion(builder.context.getVersion());
		return UpdateDescriptor.get(URI.create(location)).getMediaUrls().entrySet().stream()
				.filter(e -> e.getKey().os() == here.os() && e.getKey().type() == here.type()
						&& (e.getKey().arch() == here.arch() || e.getKey().arch() == MediaArch.XPLATFORM))
				.map(e -> e.getValue()).max(Comparator.comparing(m -> new ComparableVersion(m.version())))
				.filter(m -> new ComparableVersion(m.version()).compareTo(current) > 0);
	}

	private void download(UpdateDescriptor.Media media, Path file, UpdateService.DownloadListener listener) throws IOException {
		var uri = URI.create(media.url().toExternalForm());
		HttpResponse<java.io.InputStream> response;
		try {
			response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
					.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while downloading " + uri + ".", e);
		} catch (IOException e) {
			throw new IOException("The package " + uri + " cannot be fetched. "
					+ (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), e);
		}
		try (var in = response.body(); var out = Files.newOutputStream(file)) {
			if (response.statusCode() != 200) {
				throw new IOException("The package " + uri + " answered " + response.statusCode() + ".");
			}
			var size = response.headers().firstValueAsLong("Content-Length").orElse(-1);
			listener.downloadEvent(new DownloadEvent(Type.START, size, "Downloading version " + media.version(), uri.toString()));
			var buf = new byte[65536];
			long done = 0;
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				listener.downloadEvent(new DownloadEvent(Type.PROGRESS, done, null, uri.toString()));
			}
			listener.downloadEvent(new DownloadEvent(Type.END, done, "Downloaded version " + media.version(), file.toString()));
		}
	}
}
