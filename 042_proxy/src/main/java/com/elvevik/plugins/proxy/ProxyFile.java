package com.elvevik.plugins.proxy;

import com.sshtools.client.sftp.SftpChannel;
import com.sshtools.client.sftp.SftpClient;
import com.sshtools.client.sftp.SftpFile;
import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.files.AbstractFileRandomAccess;
import com.sshtools.common.logger.Log;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.sftp.SftpFileAttributes;
import com.sshtools.common.sftp.SftpStatusException;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.SshIOException;
import com.sshtools.common.util.FileUtils;
import com.sshtools.common.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

/**
 * A file on the proxied server, accessed through an SFTP client. Random
 * access is not supported.
 */
public class ProxyFile implements AbstractFile {
	
	SftpClient sftp = null;

	String name;
	SftpFile file = null;
	SftpChannel channel;
	ProxyFileFactory factory = null;

	/**
	 * If the path does not exist on the proxied server, the status error is swallowed and file
	 * stays null. Methods that read attributes then throw FileNotFoundException through
	 * checkExists. Name-based calls such as exists, createFolder and getInputStream still work.
	 */
	protected ProxyFile(String name, SftpClient sftp, ProxyFileFactory factory)
			throws SftpStatusException, SshException {
		this.sftp = sftp;
		this.channel = sftp.getSubsystemChannel();
		this.name = name;
		this.factory = factory;
		try {
			this.file = sftp.getSubsystemChannel().getFile(name);
		} catch (SftpStatusException e) {
		}
	}

	/**
	 * Takes its name from the listed entry's absolute path, so children built by getChildren carry
	 * absolute paths.
	 */
	protected ProxyFile(SftpFile file, SftpClient sftp, ProxyFileFactory factory)
			throws SftpStatusException, SshException {
		this.sftp = sftp;
		this.channel = sftp.getSubsystemChannel();
		this.name = file.getAbsolutePath();
		this.factory = factory;
		this.file = file;
	}

	/**
	 * Guard for every method that reads the cached SftpFile.
	 */
	private void checkExists() throws FileNotFoundException {
		if (file == null)
			throw new FileNotFoundException();
	}

	/**
	 * Returns the parent of this file as another {@link AbstractFile}
	 * instance.
	 * 
	 * @return AbstractFile
	 * @throws IOException
	 * @throws PermissionDeniedException
	 */
	public AbstractFile getParentFile() throws IOException,
			PermissionDeniedException {

		// A path that did not exist at construction has no cached file, so its parent is taken
		// from the name.
		try {
			return new ProxyFile(
					FileUtils.getParentPath(file == null ? name : file.getAbsolutePath()), sftp,
					factory);
		} catch (SftpStatusException | SshException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Copy source to this file.
	 * 
	 * @param src
	 *            AbstractFile
	 * @throws IOException
	 * @throws PermissionDeniedException
	 */
	public void copyFrom(AbstractFile src) throws IOException,
			PermissionDeniedException {
		InputStream in = src.getInputStream();
		OutputStream out = null;

		// Both streams are closed whether or not the copy throws.
		try {
			out = getOutputStream();
			IOUtils.copy(in, out);
		} finally {
			IOUtils.closeStream(in);
			IOUtils.closeStream(out);
		}
	}

	/**
	 * creates a new folder on the filesystem specified by the current path,
	 * note, parent folders within the path are not created.
	 * 
	 * @throws PermissionDeniedException
	 *             if an access violation occurred whilst creating the folder.
	 * @throws IOException
	 *             if a problem occurred whilst creating the folder.
	 * @return true if folder was created, false if the target already exists on
	 *         the filesystem.
	 */
	public boolean createFolder() throws PermissionDeniedException,
			IOException {
		// Any status error from stat counts as "not there" and leads to mkdir. A successful stat
		// means something exists at the path, whether file or folder, so the method returns false.
		try {
			sftp.stat(name);
			return false;
		} catch (SftpStatusException e1) {
			try {
				sftp.mkdir(name);
				return true;
			} catch (SftpStatusException e) {
				Log.error("Failed to createFolder", e);
				throw new IOException(e.getMessage());
			} catch (SshException e) {
				Log.error("Failed to createFolder", e);
				throw new IOException(e.getMessage());
			}
		} catch (SshException e) {
			Log.error("Failed to stat in createFolder", e);
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Creates a new and empty file on the filesystem represented by this file.
	 * 
	 * @throws PermissionDeniedException
	 *             if an access violation occurred whilst attempting to create
	 *             the new file.
	 * @throws IOException
	 *             if an I/O problem occurred whilst attempting to create the new
	 *             file
	 * @return true if the file was created, false if an item already exists at
	 *         the specified path.
	 */
	public boolean createNewFile() throws PermissionDeniedException,
			IOException {
		
		// The file is created by opening an output stream and closing it at once. Any failure
		// there, including a connection error, surfaces as IOException.
		try {
			sftp.stat(name);
			return false;
		} catch (SftpStatusException e1) {
			try {
				getOutputStream().close();
				return true;
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		} catch (SshException e) {
			Log.error("Failed to stat in createFolder", e);
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Deletes the file represented by this object. The recursive parameter is
	 * ignored.
	 * 
	 * @return true if the file was removed, false if the server refused.
	 * @throws IOException
	 *             if a problem occurred during the deletion
	 * @throws PermissionDeniedException
	 *             if the user does not have permissions to perform this
	 *             operation
	 */
	public boolean delete(boolean recursive) throws IOException,
			PermissionDeniedException {
		// Any status error from rm returns false instead of throwing. Only SSH transport failures
		// throw.
		try {
			sftp.rm(name);
			return true;
		} catch(SftpStatusException e) {
			return false;
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	/**
	 * Tests if an item exists in the filesystem represented by this object.
	 * 
	 * @return true if the filesystem item exists, false otherwise.
	 * @throws IOException
	 *             if a problem occurred whilst checking for existence.
	 */
	public boolean exists() throws IOException {
		// Every status error is reported as non-existence, not only a missing file.
		try {
			sftp.stat(name);
			return true;
		} catch(SftpStatusException sse) {
			return false;
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	/**
	 * Returns the full file path as a unique string representation. This method
	 * will return the same result as the getCanonicalPath method.
	 * 
	 * @return String
	 */
	public String getAbsolutePath() throws IOException,
			PermissionDeniedException {
		// Resolved on the server on each call. Unlike getCanonicalPath, this leaves name
		// unchanged.
		try {
			return sftp.getAbsolutePath(name);
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	/**
	 * Returns the file information of this file.
	 * 
	 * @return SftpFileAttributes
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws PermissionDeniedException
	 */
	public SftpFileAttributes getAttributes() throws FileNotFoundException,
			IOException, PermissionDeniedException {
		checkExists();
		return file.attributes();
	}

	/**
	 * Returns the canonical path of the current file object.
	 * 
	 * @throws IOException
	 * @throws PermissionDeniedException
	 * @return String
	 */
	public String getCanonicalPath() throws IOException,
			PermissionDeniedException {
		// Overwrites name with the resolved path, so getName and later name-based calls use the
		// absolute form. The cached SftpFile is not replaced.
		try {
			name = sftp.getAbsolutePath(name);
			return name;
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the children of this file as a list of AbstractFile
	 * implementations. If there are no children then the collection will be
	 * empty.
	 * 
	 * @return List
	 * @throws IOException
	 * @throws PermissionDeniedException
	 */
	public List<AbstractFile> getChildren() throws IOException,
			PermissionDeniedException {
		List<AbstractFile> list = new ArrayList<AbstractFile>();

		// isDirectory throws FileNotFoundException if the path did not exist at construction.
		if (! isDirectory())
			throw new IOException(name + " is not a directory");

		try {
			SftpFile[] files = sftp.ls(name);
			ProxyFile f = null;

			// Each entry from ls is wrapped together with its own listed attributes, so no extra
			// stat is made per child.
			for (SftpFile f1 : files) {
				f = new ProxyFile(f1, sftp, factory);
				list.add(f);
			}
			return list;
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	/**
	 * Returns the factory instance responsible for creating this file.
	 * 
	 * @return AbstractFileFactory
	 */
	public AbstractFileFactory<? extends AbstractFile> getFileFactory() {
		return factory;
	}

	/**
	 * Returns an InputStream to read data out of this file.
	 * 
	 * @return InputStream
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	public InputStream getInputStream() throws IOException {
		try {
			return sftp.getInputStream(name);
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	/**
	 * Returns the name of this file.
	 * 
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns an OutputStream to write data to this file.
	 * 
	 * @return OutputStream
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException {
		try {
			return sftp.getOutputStream(name);
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	/**
	 * Returns an OutputStream that can be used to append onto this file.
	 * 
	 * @param append
	 *            boolean
	 * @return OutputStream
	 * @throws IOException
	 */
	public OutputStream getOutputStream(boolean append) throws IOException {
		try {
			OutputStream out = null;

			if (append) {
				ByteArrayOutputStream old = new ByteArrayOutputStream();
				InputStream in = getInputStream();
				try {
					IOUtils.copy(in, old);
				} finally {
					IOUtils.closeStream(in);
				}
				out =  sftp.getOutputStream(name);
				try {
					out.write(old.toByteArray());
				} catch (IOException e) {
					IOUtils.closeStream(out);
					throw e;
				}
				return out;
			}
			return sftp.getOutputStream(name);
		} catch (SftpStatusException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SshException e) {
			throw new SshIOException(e);
		}
	}

	/** 
     * Tests if the file is a folder.
     */
    public boolean isDirectory() throws IOException {
        // The attribute getters all read the SftpFile cached at construction. refresh does
        // nothing, so changes made on the server afterwards are not seen.
        checkExists();
        return file.attributes().isDirectory();
    }

    /** 
     * Tests if the file is a regular file.
     */
    public boolean isFile() throws IOException {
        checkExists();
        return file.attributes().isFile();
    }

    /** 
     * Tests if the file is hidden.
     */
    public boolean isHidden() throws IOException {
        checkExists();
        SftpFileAttributes attrs = file.attributes();
        if (attrs.hasAttributeBits()) {
            return attrs.isHidden();
        } else {
            // This heuristic could go wrong if a file facility does not
            // provide hidden file information but does have files whose
            // names start with '.' which are not intended to be hidden.
            return file.getFilename().startsWith(".");  //$NON-NLS-1$
        }
    }

    /**
     * Tests if the file is readable.
     */
    public boolean isReadable() throws IOException {
        // True if owner, group or others has read permission. The connected user's own access is
        // not checked.
        checkExists();
        return file.attributes().permissions().has(PosixFilePermission.GROUP_READ) || 
        file.attributes().permissions().has(PosixFilePermission.OWNER_READ) || 
        file.attributes().permissions().has(PosixFilePermission.OTHERS_READ);
    }

    /**
     * Tests if the file is writable.
     */
    public boolean isWritable() throws IOException {
        // Same rule as isReadable, applied to the write bits.
        checkExists();
        return file.attributes().permissions().has(PosixFilePermission.GROUP_WRITE) || 
        file.attributes().permissions().has(PosixFilePermission.OWNER_WRITE) || 
        file.attributes().permissions().has(PosixFilePermission.OTHERS_WRITE);
        
    }

    /**
     * Returns the time that the file was last modified.
     */
    public long lastModified() throws IOException {
        checkExists();
        return file.attributes().lastModifiedTime().toMillis();
    }

    /**
     * Returns the size of the file in bytes.
     */
    public long length() throws IOException {
        checkExists();
        return file.attributes().size().longValue();
    }

    /**
     * Moves the current file to the destination location.
     * 
     * @throws IOException
     *             if an I/O problem occurred whilst attempting to perform the
     *             copy.
     * @throws PermissionDeniedException
     *             if the initiating user does not have permission to perform
     *             the operation.
     */
    public void moveTo(AbstractFile destination) throws IOException,
            PermissionDeniedException {
        // A move is a copy followed by a delete. The destination is created and filled from this
        // file, and only then is the source removed. If the copy throws, the source is left in
        // place.
        checkExists();
        destination.createNewFile();
        destination.copyFrom(this);
        if (!delete(true)) {
            throw new IOException("Failed to remove " + name + " after copy");
        }
    }

    /**
     * No random access on ProxyFile
     * 
     * @see com.sshtools.common.files.AbstractFile#openFile(boolean)
     */
    public AbstractFileRandomAccess openFile(boolean writeAccess)
            throws IOException {
        throw new IOException("Not supported");
    }

    /**
     * Does nothing.
     */
    public void refresh() {
    }

    /**
     * Resolve the path to a new node in the current tree
     * 
     * @throws IOException
     * @throws PermissionDeniedException
     * @return AbstractFile
     */
    public AbstractFile resolveFile(String path) throws IOException,
            PermissionDeniedException {
        try {
            // Relative paths are joined to this file's name with '/' and then canonicalised. For
            // example, name "/home/u" and path "docs/../a.txt" give "/home/u/a.txt".
            if (path.startsWith("/")) {
                return new ProxyFile(normalisePath(path), sftp, factory);
            } else {
                return new ProxyFile(normalisePath(name + "/" + path), sftp, factory);
            }
        } catch (SftpStatusException e) {
            throw new IOException(e.getMessage(), e);
        } catch (SshException e) {
            throw new SshIOException(e);
        }
    }

    /**
     * Removes "." and ".." segments from a '/' separated remote path.
     */
    private static String normalisePath(String path) {
        boolean absolute = path.startsWith("/");
        List<String> parts = new ArrayList<String>();
        for (String p : path.split("/")) {
            if (p.isEmpty() || p.equals(".")) {
                continue;
            }
            if (p.equals("..")) {
                if (!parts.isEmpty() && !parts.get(parts.size() - 1).equals("..")) {
                    parts.remove(parts.size() - 1);
                } else if (!absolute) {
                    parts.add(p);
                }
            } else {
                parts.add(p);
            }
        }
        String joined = String.join("/", parts);
        if (absolute) {
            return "/" + joined;
        }
        return joined.isEmpty() ? "." : joined;
    }

    /** 
     * Set file information.
     * 
     * @param newAtt
     *            SftpFileAttributes
     * @throws IOException
     */
    public void setAttributes(SftpFileAttributes newAtt) throws IOException {
        // Requires the path to have existed at construction. The attributes are written to the
        // cached SftpFile's absolute path.
        checkExists();
        try {
            sftp.setAttributes(file.getAbsolutePath(), newAtt);
        } catch (SftpStatusException e) {
            throw new IOException(e.getMessage(), e);
        } catch (SshException e) {
            throw new SshIOException(e);
        }
    }

    /**
     * Proxy does not support random access.
     * 
     * @see com.sshtools.common.files.AbstractFile#supportsRandomAccess()
     */
    public boolean supportsRandomAccess() {
        return false;
    }

    /**
     * Truncate the file represented by this object.
     * 
     * @throws PermissionDeniedException
     *             if this object represents a folder.
     * @throws IOException
     *             if a problem occurred whilst attempting the truncate
     *             operation.
     */
    public void truncate() throws PermissionDeniedException, IOException {
        // Truncates by opening and closing an output stream. A folder throws
        // PermissionDeniedException. Anything that is neither a file nor a folder is left
        // untouched.
        checkExists();
        if (isFile()) {
            getOutputStream().close();
        } else if (isDirectory()) {
            throw new PermissionDeniedException("Folder can't truncate");
        }
    }
}
