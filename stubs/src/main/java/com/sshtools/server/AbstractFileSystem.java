/*
 * Stand-in for the maker's SSH library (com.sshtools.server): the SFTP subsystem's view of the
 * files a connection's AbstractFileFactory gives, as a java.nio file system that Apache MINA SSHD's
 * SFTP subsystem serves. Files are read from the start (a seek back opens them again) and written
 * from the start or, appended, from their end.
 */
package com.sshtools.server;

import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.permissions.PermissionDeniedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.sshd.common.file.util.BaseFileSystem;
import org.apache.sshd.common.file.util.BasePath;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;

public class AbstractFileSystem extends BaseFileSystem<AbstractFileSystem.FilePath> {

	/**
	 * Opens files of this file system as byte channels (MINA's own asks for file channels).
	 */
	public static final SftpFileSystemAccessor ACCESSOR = new SftpFileSystemAccessor() {
		@Override
		public SeekableByteChannel openFile(SftpSubsystemProxy subsystem, FileHandle fileHandle, Path file, String handle,
				Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
			return file.getFileSystem().provider().newByteChannel(file, options, attrs);
		}
	};

	private final AbstractFileFactory<?> factory;
	private final String owner;
	private boolean open = true;

	public AbstractFileSystem(AbstractFileFactory<?> factory, String owner) {
		super(new Provider());
		this.factory = factory;
		this.owner = owner;
	}

	AbstractFile file(Path path) throws IOException {
		try {
			return factory.getFile(path.toAbsolutePath().normalize().toString());
		} catch (PermissionDeniedException e) {
			throw new AccessDeniedException(path.toString(), null, e.getMessage());
		}
	}

	@Override
	protected FilePath create(String root, List<String> names) {
		return new FilePath(this, root, names);
	}

	@Override
	public void close() {
		// Nothing else reads this flag, so paths still work after close, unlike a java.nio file
		// system, where later access throws ClosedFileSystemException.
		open = false;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public Set<String> supportedFileAttributeViews() {
		return Set.of("basic", "posix");
	}

	@Override
	public UserPrincipalLookupService getUserPrincipalLookupService() {
		return new UserPrincipalLookupService() {
			@Override
			public UserPrincipal lookupPrincipalByName(String name) {
				// Any name gives a principal here; the java.nio lookup service throws
				// UserPrincipalNotFoundException for a name it does not know.
				return new Principal(name);
			}

			@Override
			public GroupPrincipal lookupPrincipalByGroupName(String group) {
				return new Principal(group);
			}
		};
	}

	public static class FilePath extends BasePath<FilePath, AbstractFileSystem> {

		FilePath(AbstractFileSystem fs, String root, List<String> names) {
			super(fs, root, names);
		}

		@Override
		public FilePath toRealPath(LinkOption... options) {
			// The file need not exist, since this only normalizes, where java.nio's toRealPath
			// throws an IOException for a missing file.
			return toAbsolutePath().normalize();
		}
	}

	record Principal(String getName) implements GroupPrincipal {

		@Override
		public String toString() {
			return getName;
		}
	}

	/**
	 * What SFTP shows of a file: its size and time, rw for its user (rwx for a folder).
	 */
	record Attributes(AbstractFile file, boolean directory, long size, long modified, String ownerName)
			implements PosixFileAttributes {

		static Attributes of(AbstractFileSystem fs, Path path) throws IOException {
			var file = fs.file(path);
			try {
				if (!file.exists()) {
					throw new NoSuchFileException(path.toString());
				}
				var directory = file.isDirectory() && !file.isFile();
				return new Attributes(file, directory, directory ? 0 : file.length(), file.lastModified(), fs.owner);
			} catch (PermissionDeniedException e) {
				throw new AccessDeniedException(path.toString(), null, e.getMessage());
			}
		}

		@Override
		public FileTime lastModifiedTime() {
			return FileTime.fromMillis(modified);
		}

		@Override
		public FileTime lastAccessTime() {
			return lastModifiedTime();
		}

		@Override
		public FileTime creationTime() {
			return lastModifiedTime();
		}

		@Override
		public boolean isRegularFile() {
			return !directory;
		}

		@Override
		public boolean isDirectory() {
			return directory;
		}

		@Override
		public boolean isSymbolicLink() {
			return false;
		}

		@Override
		public boolean isOther() {
			return false;
		}

		@Override
		public Object fileKey() {
			return null;
		}

		@Override
		public UserPrincipal owner() {
			return new Principal(ownerName);
		}

		@Override
		public GroupPrincipal group() {
			return new Principal(ownerName);
		}

		@Override
		public Set<PosixFilePermission> permissions() {
			return PosixFilePermissions.fromString(directory ? "rwx------" : "rw-------");
		}

		Map<String, Object> toMap(boolean posix) {
			var map = new HashMap<String, Object>();
			map.put("size", size());
			map.put("lastModifiedTime", lastModifiedTime());
			map.put("lastAccessTime", lastAccessTime());
			map.put("creationTime", creationTime());
			map.put("isRegularFile", isRegularFile());
			map.put("isDirectory", isDirectory());
			map.put("isSymbolicLink", false);
			map.put("isOther", false);
			if (posix) {
				map.put("permissions", permissions());
				map.put("owner", owner());
				map.put("group", group());
			}
			return map;
		}
	}

	static class Provider extends FileSystemProvider {

		private static AbstractFileSystem fs(Path path) {
			return ((FilePath) path).getFileSystem();
		}

		private static IOException denied(Path path, PermissionDeniedException e) {
			return new AccessDeniedException(path.toString(), null, e.getMessage());
		}

		@Override
		public String getScheme() {
			return "abstractfile";
		}

		@Override
		public FileSystem newFileSystem(URI uri, Map<String, ?> env) {
			throw new UnsupportedOperationException();
		}

		@Override
		public FileSystem getFileSystem(URI uri) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Path getPath(URI uri) {
			throw new UnsupportedOperationException();
		}

		@Override
		public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs)
				throws IOException {
			var file = fs(path).file(path);
			try {
				var exists = file.exists();
				// With both READ and WRITE given, the channel can only write, where java.nio would
				// give one that can both read and write.
				if (options.contains(StandardOpenOption.WRITE) || options.contains(StandardOpenOption.APPEND)) {
					if (exists && options.contains(StandardOpenOption.CREATE_NEW)) {
						throw new FileAlreadyExistsException(path.toString());
					}
					if (!exists && !options.contains(StandardOpenOption.CREATE) && !options.contains(StandardOpenOption.CREATE_NEW)) {
						throw new NoSuchFileException(path.toString());
					}
					var append = options.contains(StandardOpenOption.APPEND);
					return new WriteChannel(file.getOutputStream(append), append && exists ? file.length() : 0);
				}
				if (!exists || !file.isFile()) {
					throw new NoSuchFileException(path.toString());
				}
				return new ReadChannel(file);
			} catch (PermissionDeniedException e) {
				throw denied(path, e);
			}
		}

		@Override
		public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter)
				throws IOException {
			var file = fs(dir).file(dir);
			var paths = new ArrayList<Path>();
			try {
				if (!file.isDirectory()) {
					throw new NoSuchFileException(dir.toString());
				}
				for (var child : file.getChildren()) {
					var path = dir.resolve(child.getName());
					if (filter == null || filter.accept(path)) {
						paths.add(path);
					}
				}
			} catch (PermissionDeniedException e) {
				throw denied(dir, e);
			}
			return new DirectoryStream<>() {
				@Override
				public java.util.Iterator<Path> iterator() {
					return paths.iterator();
				}

				@Override
				public void close() {
				}
			};
		}

		@Override
		public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
			try {
				if (!fs(dir).file(dir).createFolder()) {
					throw new FileAlreadyExistsException(dir.toString());
				}
			} catch (PermissionDeniedException e) {
				throw denied(dir, e);
			}
		}

		@Override
		public void delete(Path path) throws IOException {
			var file = fs(path).file(path);
			try {
				if (!file.exists()) {
					throw new NoSuchFileException(path.toString());
				}
				if (!file.delete(false)) {
					throw new DirectoryNotEmptyException(path.toString());
				}
			} catch (PermissionDeniedException e) {
				throw denied(path, e);
			}
		}

		@Override
		public void copy(Path source, Path target, CopyOption... options) throws IOException {
			// The copy options are ignored, so an existing target is written over, where
			// java.nio's copy fails with FileAlreadyExistsException unless REPLACE_EXISTING is
			// given.
			try (InputStream in = fs(source).file(source).getInputStream();
					OutputStream out = fs(target).file(target).getOutputStream()) {
				in.transferTo(out);
			} catch (PermissionDeniedException e) {
				throw denied(source, e);
			}
		}

		@Override
		public void move(Path source, Path target, CopyOption... options) throws IOException {
			// Options such as ATOMIC_MOVE are ignored here: the move is always a copy followed by
			// a delete.
			copy(source, target, options);
			delete(source);
		}

		@Override
		public boolean isSameFile(Path path, Path path2) {
			return path.toAbsolutePath().normalize().equals(path2.toAbsolutePath().normalize());
		}

		@Override
		public boolean isHidden(Path path) {
			return path.getFileName() != null && path.getFileName().toString().startsWith(".");
		}

		@Override
		public FileStore getFileStore(Path path) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void checkAccess(Path path, AccessMode... modes) throws IOException {
			// Only existence is tested and the access modes are ignored, where java.nio's
			// checkAccess throws AccessDeniedException for a mode that is not allowed.
			Attributes.of(fs(path), path);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) {
			if (!type.isAssignableFrom(PosixFileAttributeView.class)) {
				return null;
			}
			return (V) new PosixFileAttributeView() {
				@Override
				public String name() {
					return "posix";
				}

				@Override
				public PosixFileAttributes readAttributes() throws IOException {
					return Attributes.of(fs(path), path);
				}

				@Override
				public void setTimes(FileTime lastModifiedTime, FileTime lastAccessTime, FileTime createTime) {
					// times are the store's own
				}

				@Override
				public void setPermissions(Set<PosixFilePermission> perms) {
					// permissions are not kept
				}

				@Override
				public void setGroup(GroupPrincipal group) {
					// owners are not kept
				}

				@Override
				public UserPrincipal getOwner() throws IOException {
					return readAttributes().owner();
				}

				@Override
				public void setOwner(UserPrincipal owner) {
					// owners are not kept
				}
			};
		}

		@Override
		@SuppressWarnings("unchecked")
		public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options)
				throws IOException {
			if (!type.isAssignableFrom(PosixFileAttributes.class)) {
				throw new UnsupportedOperationException("No attributes " + type.getName());
			}
			return (A) Attributes.of(fs(path), path);
		}

		@Override
		public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
			var view = attributes.contains(":") ? attributes.substring(0, attributes.indexOf(':')) : "basic";
			if (!view.equals("basic") && !view.equals("posix")) {
				throw new UnsupportedOperationException("No attribute view " + view);
			}
			var all = Attributes.of(fs(path), path).toMap(view.equals("posix"));
			var names = attributes.substring(attributes.indexOf(':') + 1);
			if (names.equals("*")) {
				return all;
			}
			var map = new HashMap<String, Object>();
			// Unknown names are left out, where java.nio's readAttributes throws
			// IllegalArgumentException for them.
			for (var name : names.split(",")) {
				if (all.containsKey(name)) {
					map.put(name, all.get(name));
				}
			}
			return map;
		}

		/**
		 * Any attribute, even of a view not supported, is accepted and dropped, where java.nio
		 * throws UnsupportedOperationException or IllegalArgumentException for an unknown view or
		 * name.
		 */
		@Override
		public void setAttribute(Path path, String attribute, Object value, LinkOption... options) {
			// times, owners and permissions are the store's own
		}
	}

	/**
	 * Reads a file from its start; a seek forward skips, a seek back opens it again.
	 */
	static class ReadChannel implements SeekableByteChannel {

		private final AbstractFile file;
		private final long size;
		private InputStream in;
		private long position;

		ReadChannel(AbstractFile file) throws IOException, PermissionDeniedException {
			this.file = file;
			this.size = file.length();
		}

		@Override
		public int read(ByteBuffer dst) throws IOException {
			try {
				if (in == null) {
					in = file.getInputStream();
					// A position past the end makes skipNBytes throw EOFException here, where a
					// java.nio channel's read returns -1 at such a position.
					in.skipNBytes(position);
				}
			} catch (PermissionDeniedException e) {
				throw new AccessDeniedException(file.getName(), null, e.getMessage());
			}
			var buf = new byte[dst.remaining()];
			int read = in.read(buf);
			if (read > 0) {
				dst.put(buf, 0, read);
				position += read;
			}
			return read;
		}

		@Override
		public SeekableByteChannel position(long newPosition) throws IOException {
			if (newPosition != position) {
				if (in != null && newPosition > position) {
					// Moving past the end throws EOFException here, while java.nio lets a
					// channel's position go beyond its size.
					in.skipNBytes(newPosition - position);
				} else if (in != null) {
					in.close();
					in = null;
				}
				position = newPosition;
			}
			return this;
		}

		@Override
		public long position() {
			return position;
		}

		@Override
		public long size() {
			return size;
		}

		@Override
		public int write(ByteBuffer src) {
			throw new NonWritableChannelException();
		}

		@Override
		public SeekableByteChannel truncate(long size) {
			throw new NonWritableChannelException();
		}

		@Override
		public boolean isOpen() {
			// This stays true after close, unlike a java.nio channel, which reports false once
			// closed.
			return true;
		}

		@Override
		public void close() throws IOException {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Writes a file in order; what is written lands when the channel is closed.
	 */
	static class WriteChannel implements SeekableByteChannel {

		private final OutputStream out;
		private long position;
		private boolean open = true;

		WriteChannel(OutputStream out, long position) {
			this.out = out;
			this.position = position;
		}

		@Override
		public int write(ByteBuffer src) throws IOException {
			var buf = new byte[src.remaining()];
			src.get(buf);
			out.write(buf);
			position += buf.length;
			return buf.length;
		}

		@Override
		public SeekableByteChannel position(long newPosition) throws IOException {
			if (newPosition != position) {
				// Only the current position is accepted, where a java.nio channel may be moved to
				// any position.
				throw new IOException("Files here are written in order: at " + position + ", not " + newPosition);
			}
			return this;
		}

		@Override
		public long position() {
			return position;
		}

		@Override
		public long size() {
			return position;
		}

		@Override
		public int read(ByteBuffer dst) {
			throw new java.nio.channels.NonReadableChannelException();
		}

		@Override
		public SeekableByteChannel truncate(long size) throws IOException {
			if (size != position) {
				throw new IOException("Files here cannot be cut");
			}
			return this;
		}

		@Override
		public boolean isOpen() {
			return open;
		}

		@Override
		public void close() throws IOException {
			if (open) {
				open = false;
				out.close();
			}
		}
	}
}
