/*
 * Holds a scheme's fixed resource key, name and type, and gives the defaults a scheme keeps unless
 * it overrides them: enabled, no credentials, no root creation, no preparation before saving,
 * weight 0, and the resource key as bundle. Subclasses supply the path template and class, folder
 * creation and the factory.
 */
package com.elvevik.plugins.ssh.vsftp.schemes;

import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.plugins.ssh.vsftp.FileScheme;
import com.elvevik.plugins.ssh.vsftp.VirtualFolder;
import com.elvevik.plugins.ssh.vsftp.VirtualFolderCredentials;
import com.elvevik.plugins.ssh.vsftp.VirtualFolderPath;
import com.sshtools.common.files.AbstractFileFactory;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * The base of the schemes: their resource key, name and type; a scheme makes the factory of a
 * folder in onConfigureFactory.
 */
public abstract class AbstractFileScheme implements FileScheme {

	private final String resourceKey;
	private final String name;
	private final String type;

	protected AbstractFileScheme(String resourceKey, String name, String type) {
		this.resourceKey = resourceKey;
		this.name = name;
		this.type = type;
	}

	@Override
	public String getResourceKey() {
		return resourceKey;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean requiresCredentials() {
		return false;
	}

	@Override
	public String getIcon() {
		return "fa-folder";
	}

	@Override
	public boolean createRoot() {
		return false;
	}

	@Override
	public void configure(VirtualFolder folder) {
	}

	@Override
	public String getBundle() {
		// The bundle is the resource key itself, which matches S3Folder's bundle attribute for the
		// S3 scheme.
		return resourceKey;
	}

	@Override
	public Integer getWeight() {
		return 0;
	}

	@Override
	public abstract ObjectTemplate getPathTemplate();

	@Override
	public abstract Class<? extends VirtualFolderPath> getPathClass();

	@Override
	public abstract VirtualFolder createVirtualFolder(String name, String mountPath, VirtualFolderPath path,
			VirtualFolderCredentials creds);

	/**
	 * Final, so each call through the FileScheme interface reaches onConfigureFactory;
	 * VirtualFileServiceImpl calls it only where no adapter extends the scheme.
	 */
	@Override
	public final AbstractFileFactory<?> configureFactory(VirtualFolder folder) throws URISyntaxException, IOException {
		return onConfigureFactory(folder);
	}

	protected abstract AbstractFileFactory<?> onConfigureFactory(VirtualFolder folder) throws URISyntaxException, IOException;
}
