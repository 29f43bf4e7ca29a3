/*
 * Describes S3 folders: the scheme requires credentials, creates the folder root in the store and
 * creates S3Folder objects. It builds each folder's factory on the bucket of the folder's path,
 * with the region, keys and endpoint of its credentials.
 */
package com.elvevik.plugins.ssh.vsftp.schemes;

import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TemplateService;
import com.elvevik.plugins.ssh.vsftp.VirtualFolder;
import com.elvevik.plugins.ssh.vsftp.VirtualFolderCredentials;
import com.elvevik.plugins.ssh.vsftp.VirtualFolderPath;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.synergy.s3.S3AbstractFileFactory;

import java.io.IOException;
import java.net.URISyntaxException;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

import software.amazon.awssdk.regions.Region;

/**
 * Folders kept in an S3 bucket, reached with the folder's own credentials.
 */
@Extension
public class S3FileScheme extends AbstractFileScheme {

	/**
	 * S3Folder's object definition uses this same key, and VirtualFileServiceImpl looks up the
	 * folders' class by it.
	 */
	public static final String RESOURCE_KEY = "s3Folder";

	public static final String SCHEME_TYPE = "s3";

	@Autowired
	private TemplateService templateService;

	public S3FileScheme() {
		super(RESOURCE_KEY, "S3 Bucket", SCHEME_TYPE);
	}

	@Override
	public boolean requiresCredentials() {
		return true;
	}

	@Override
	public String getIcon() {
		return "fa-brands fa-aws";
	}

	@Override
	public ObjectTemplate getPathTemplate() {
		// The key of S3FolderPath's object definition.
		return templateService.get("s3FolderPath");
	}

	@Override
	public Class<? extends VirtualFolderPath> getPathClass() {
		return S3FolderPath.class;
	}

	@Override
	public boolean createRoot() {
		return true;
	}

	@Override
	public VirtualFolder createVirtualFolder(String name, String mountPath, VirtualFolderPath path,
			VirtualFolderCredentials creds) {
		var folder = new S3Folder();
		folder.setName(name);
		folder.setMountPath(mountPath);
		folder.setPath(path);
		// Credentials must be S3FolderCredentials or null; any other kind throws
		// ClassCastException.
		folder.setCredentials((S3FolderCredentials) creds);
		return folder;
	}

	@Override
	protected AbstractFileFactory<?> onConfigureFactory(VirtualFolder folder) throws URISyntaxException, IOException {
		// The path's filePath is not used here: the service gives it to the mount as the
		// destination URI, and the factory gets only the bucket. Credentials must be set, as
		// requiresCredentials says.
		var path = (S3FolderPath) folder.getPath();
		var creds = (S3FolderCredentials) folder.getCredentials();
		return new S3AbstractFileFactory(Region.of(creds.getRegion()), creds.getAccessKey(), creds.getSecretKey(),
				path.getBucket(), creds.getEndpoint(), false, 1000);
	}
}
