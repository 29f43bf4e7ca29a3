package com.elvevik.plugins.ssh.vsftp;

import com.elvevik.api.template.ObjectTemplate;
import com.sshtools.common.files.AbstractFileFactory;

import java.io.IOException;
import java.net.URISyntaxException;

import org.pf4j.ExtensionPoint;

/**
 * A kind of virtual folder: where its files are kept. Each folder of the kind (an object of the
 * scheme's resource key) is mounted in its users' SFTP file system over the factory the scheme
 * makes for it.
 */
public interface FileScheme extends ExtensionPoint {

	/**
	 * The resource key of the scheme's folders.
	 */
	String getResourceKey();

	String getName();

	String getType();

	/**
	 * Whether folders of the scheme are offered and mounted.
	 */
	boolean isEnabled();

	/**
	 * Whether a folder needs credentials of its own.
	 */
	boolean requiresCredentials();

	String getIcon();

	ObjectTemplate getPathTemplate();

	Class<? extends VirtualFolderPath> getPathClass();

	/**
	 * Whether the folder's path is made in the store when missing.
	 */
	boolean createRoot();

	/**
	 * Readies a folder before it is saved.
	 */
	void configure(VirtualFolder folder);

	VirtualFolder createVirtualFolder(String name, String mountPath, VirtualFolderPath path, VirtualFolderCredentials creds);

	String getBundle();

	Integer getWeight();

	/**
	 * The files of the folder's store.
	 */
	AbstractFileFactory<?> configureFactory(VirtualFolder folder) throws URISyntaxException, IOException;
}
