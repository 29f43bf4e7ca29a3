/*
 * Stand-in for the maker's virtual file system library (com.sshtools.common.files.vfs): the file
 * system at a URI (e.g. ram:///user). The stand-in keeps it in a folder of the temporary folder
 * named after the URI, for as long as the program runs.
 */
package com.sshtools.common.files.vfs;

import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.files.AbstractFileFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class VFSFileFactory implements AbstractFileFactory<AbstractFile> {

	private final Path root;

	public VFSFileFactory(String uri) throws IOException {
		root = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "elvevik-vfs",
				uri.replaceAll("[^A-Za-z0-9._-]+", "_")));
		root.toFile().deleteOnExit();
	}

	@Override
	public AbstractFile getFile(String path) {
		var rel = path.startsWith("/") ? path.substring(1) : path;
		var file = root.resolve(rel).normalize();
		if (!file.startsWith(root)) {
			file = root;
		}
		return new PathFile(file);
	}

	class PathFile implements AbstractFile {

		private final Path path;

		PathFile(Path path) {
			this.path = path;
		}

		@Override
		public String getName() {
			return path.equals(root) ? "" : path.getFileName().toString();
		}

		@Override
		public String getAbsolutePath() {
			return "/" + root.relativize(path).toString().replace('\\', '/');
		}

		@Override
		public boolean exists() {
			return Files.exists(path);
		}

		@Override
		public boolean isFile() {
			return Files.isRegularFile(path);
		}

		@Override
		public boolean isDirectory() {
			return Files.isDirectory(path);
		}

		@Override
		public long length() throws IOException {
			return Files.size(path);
		}

		@Override
		public long lastModified() throws IOException {
			return Files.getLastModifiedTime(path).toMillis();
		}

		@Override
		public List<AbstractFile> getChildren() throws IOException {
			var children = new ArrayList<AbstractFile>();
			try (var list = Files.list(path)) {
				list.sorted().forEach(p -> children.add(new PathFile(p)));
			}
			return children;
		}

		@Override
		public AbstractFile resolveFile(String child) {
			return getFile(child.startsWith("/") ? child : getAbsolutePath() + "/" + child);
		}

		@Override
		public boolean createFolder() throws IOException {
			Files.createDirectories(path);
			return true;
		}

		@Override
		public boolean delete(boolean recursive) throws IOException {
			if (recursive && Files.isDirectory(path)) {
				try (var walk = Files.walk(path)) {
					for (var p : walk.sorted(Comparator.reverseOrder()).toList()) {
						Files.delete(p);
					}
				}
				return true;
			}
			return Files.deleteIfExists(path);
		}

		@Override
		public void truncate() throws IOException {
			Files.write(path, new byte[0]);
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return Files.newInputStream(path);
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return getOutputStream(false);
		}

		@Override
		public OutputStream getOutputStream(boolean append) throws IOException {
			return append ? Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
					: Files.newOutputStream(path);
		}

		@Override
		public void refresh() {
		}

		@Override
		public AbstractFileFactory<? extends AbstractFile> getFileFactory() {
			return VFSFileFactory.this;
		}
	}
}
