/*
 * Stand-in for the maker's S3 file system (com.sshtools.synergy.s3): a file or folder of an S3
 * bucket, read and written with the AWS SDK. A file is the object of its key; a folder the keys
 * under "<key>/". What is written goes up as one object when the stream is closed.
 */
package com.sshtools.synergy.s3;

import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class S3AbstractFile implements S3File {

	private final S3AbstractFileFactory factory;
	private final String key;

	S3AbstractFile(S3AbstractFileFactory factory, String key) {
		this.factory = factory;
		this.key = key;
	}

	public S3Client getClient() {
		return factory.getClient();
	}

	public Bucket getBucket() {
		return factory.getBucket();
	}

	/**
	 * The object key (no leading '/'; "" for the root).
	 */
	public String getKey() {
		return key;
	}

	private String prefix() {
		return key.isEmpty() ? "" : key + "/";
	}

	private HeadObjectResponse head() {
		if (key.isEmpty()) {
			return null;
		}
		try {
			return getClient().headObject(b -> b.bucket(getBucket().name()).key(key));
		} catch (NoSuchKeyException e) {
			return null;
		} catch (S3Exception e) {
			if (e.statusCode() == 404) {
				return null;
			}
			throw e;
		}
	}

	@Override
	public String getName() {
		return FileUtils.lastPathElement(key);
	}

	@Override
	public String getAbsolutePath() {
		return "/" + key;
	}

	@Override
	public boolean exists() {
		return isFile() || isDirectory();
	}

	@Override
	public boolean isFile() {
		return head() != null;
	}

	@Override
	public boolean isDirectory() {
		return key.isEmpty() || getClient().listObjectsV2(b -> b.bucket(getBucket().name()).prefix(prefix()).maxKeys(1))
				.keyCount() > 0;
	}

	@Override
	public long length() {
		var head = head();
		return head == null ? 0 : head.contentLength();
	}

	@Override
	public long lastModified() {
		var head = head();
		return head == null ? 0 : head.lastModified().toEpochMilli();
	}

	@Override
	public List<AbstractFile> getChildren() {
		var children = new ArrayList<AbstractFile>();
		for (var page : getClient().listObjectsV2Paginator(
				b -> b.bucket(getBucket().name()).prefix(prefix()).delimiter("/").maxKeys(factory.getPageSize()))) {
			for (var folder : page.commonPrefixes()) {
				children.add(new S3AbstractFile(factory, folder.prefix().substring(0, folder.prefix().length() - 1)));
			}
			for (var object : page.contents()) {
				if (!object.key().equals(prefix())) {
					children.add(new S3AbstractFile(factory, object.key()));
				}
			}
		}
		return children;
	}

	@Override
	public AbstractFile resolveFile(String path) {
		return factory.getFile(path.startsWith("/") ? path : getAbsolutePath() + "/" + path);
	}

	@Override
	public boolean createFolder() {
		if (exists()) {
			return false;
		}
		getClient().putObject(b -> b.bucket(getBucket().name()).key(prefix()), RequestBody.empty());
		return true;
	}

	@Override
	public boolean delete(boolean recursive) {
		if (isFile()) {
			getClient().deleteObject(b -> b.bucket(getBucket().name()).key(key));
			return true;
		}
		if (key.isEmpty() || !isDirectory()) {
			return false;
		}
		var children = getChildren();
		if (!children.isEmpty() && !recursive) {
			return false;
		}
		for (var child : children) {
			try {
				child.delete(true);
			} catch (Exception e) {
				return false;
			}
		}
		getClient().deleteObject(b -> b.bucket(getBucket().name()).key(prefix()));
		return true;
	}

	@Override
	public void truncate() {
		getClient().putObject(b -> b.bucket(getBucket().name()).key(key), RequestBody.empty());
	}

	@Override
	public InputStream getInputStream() {
		return getClient().getObject(b -> b.bucket(getBucket().name()).key(key));
	}

	@Override
	public OutputStream getOutputStream() {
		return new ObjectOutputStream();
	}

	@Override
	public OutputStream getOutputStream(boolean append) throws IOException {
		var out = new ObjectOutputStream();
		if (append && isFile()) {
			try (var in = getInputStream()) {
				in.transferTo(out);
			}
		}
		return out;
	}

	@Override
	public void refresh() {
		// nothing is kept: each call asks the bucket
	}

	@Override
	public AbstractFileFactory<? extends AbstractFile> getFileFactory() {
		return factory;
	}

	/**
	 * Keeps what is written and puts it as the object on close.
	 */
	class ObjectOutputStream extends ByteArrayOutputStream {

		private boolean closed;

		@Override
		public void close() throws IOException {
			if (!closed) {
				closed = true;
				try {
					getClient().putObject(b -> b.bucket(getBucket().name()).key(key), RequestBody.fromBytes(toByteArray()));
				} catch (S3Exception e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		}
	}
}
