/*
 * Defines the licensed "spaces" virtual folder type, whose files live in an S3-compatible store
 * reached with the shared SpacesConfiguration. configure and createVirtualFolder give a folder a
 * random 32-character storage path, and configure also marks delete-protected folders as system.
 * When a folder is opened, onConfigureFactory stacks an S3 factory, multipart support and usage
 * reporting, naming the store after the current tenant. delete refuses protected folders and
 * otherwise recursively deletes the mounted root, turning any failure into IllegalStateException.
 */
package com.elvevik.plugins.sfx.storage.spaces;

import com.elvevik.api.app.App;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.sfx.push.s3.MultipartEnabledS3FileFactory;
import com.elvevik.plugins.ssh.vsftp.VirtualFileService;
import com.elvevik.plugins.ssh.vsftp.VirtualFolder;
import com.elvevik.plugins.ssh.vsftp.VirtualFolderCredentials;
import com.elvevik.plugins.ssh.vsftp.VirtualFolderPath;
import com.elvevik.plugins.ssh.vsftp.schemes.AbstractFileScheme;
import com.elvevik.utils.Utils;
import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.synergy.s3.S3AbstractFileFactory;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import software.amazon.awssdk.regions.Region;

@Extension
@LicensedFeature(group = FeatureGroup.PROFESSIONAL, value = SpacesFileScheme.SPACES_FEATUTRE)
public class SpacesFileScheme extends AbstractFileScheme {
	
	public final static String SCHEME_TYPE = "spaces";

	public final static String RESOURCE_KEY = "spacesFolder";
	
	public final static String PLAN_STORAGE_USAGE = "planStorage";
	
	public final static String SPACES_FEATUTRE = "Spaces";
	
	private static Logger log = LoggerFactory.getLogger(SpacesFileScheme.class);
	
	@Autowired
	private TemplateService templateService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private VirtualFileService fileService;
	
	@Autowired
	private SystemSingletonObjectDatabase<SpacesConfiguration> storageConfig;
	
	@Autowired
	private App applicationService;
	
	@AutowiredExtension
	private FeatureEnablementService featureService;
	
	/**
	 * Registers under the spacesFolder key with the display name Plan Storage and the spaces type,
	 * which SpacesFolder.getType also returns.
	 */
	public SpacesFileScheme() {
		super(RESOURCE_KEY, "Plan Storage", SCHEME_TYPE);
	}
	
	/**
	 * Read fresh on every call, so onConfigureFactory performs three separate lookups for the key,
	 * secret and endpoint.
	 */
	protected SpacesConfiguration getConfig() {
		return storageConfig.getObject(SpacesConfiguration.class);
	}
	
	@Override
	public boolean isEnabled() {
		// Enabled only while the feature service reports the Spaces feature as on.
		return featureService.isEnabled(SPACES_FEATUTRE);
	}
	
	@Override
	public boolean requiresCredentials() {
		// No per-folder credentials are asked for because the shared configuration supplies the
		// key and secret.
		return false;
	}

	@Override
	public String getIcon() {
		return "fa-solid fa-shield-check";
	}

	public void delete(VirtualFolder folder) {
		
		SpacesFolderPath sfxPath = (SpacesFolderPath) folder.getPath();
		// Checked before touching storage, so a protected folder loses no files. The cast assumes
		// the folder's path is a SpacesFolderPath, and a null flag throws NullPointerException on
		// unboxing.
		if(sfxPath.getDeleteProtection()) {
			throw new IllegalStateException(String.format("You cannot delete %s because it has delete " +
					"protection turned on", folder.getName()));
		}
		
		try {
			// A false result and checked exceptions both surface as IllegalStateException, the
			// latter keeping its cause.
			AbstractFile mount = fileService.getFile(folder.getMountPath());
			if (!mount.delete(true))
				throw new IllegalStateException("One or more files could not be deleted!");
		} catch (PermissionDeniedException | IOException e) {
			log.error("Failed to delete plan storage", e);
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public ObjectTemplate getPathTemplate() {
		return templateService.get(SpacesFolderPath.RESOURCE_KEY);
	}

	@Override
	public Class<? extends VirtualFolderPath> getPathClass() {
		return SpacesFolderPath.class;
	}
	
	@Override
	public boolean createRoot() {
		return true;
	}
	
	@Override
	public void configure(VirtualFolder folder) {
		SpacesFolderPath sfxPath = (SpacesFolderPath) folder.getPath();
		// Only a blank path is replaced, so an existing folder keeps pointing at its stored data
		// when reconfigured.
		if(StringUtils.isBlank(sfxPath.getFilePath())) {
			
			/**
			 * This folder determines where all the resources
			 * should be stored in the spaces backend, so it is given
			 * a random 32 character alpha numeric name.
			 */
			sfxPath.setFilePath(Utils.generateRandomAlphaNumericString(32));
		}
		
		// Delete protection is mirrored into the system flag each time the folder is configured.
		folder.setSystem(sfxPath.getDeleteProtection());
	}

	@Override
	public VirtualFolder createVirtualFolder(String name, String mountPath, VirtualFolderPath path, VirtualFolderCredentials creds) {
		SpacesFolder folder = new SpacesFolder();
		SpacesFolderPath sfxPath = (SpacesFolderPath) path; 
		// Unlike configure, this always assigns a fresh random path, overwriting any path the
		// caller supplied.
		sfxPath.setFilePath(Utils.generateRandomAlphaNumericString(32));
		folder.setName(name);
		folder.setMountPath(mountPath);
		folder.setPath(sfxPath);
		return folder;
	}

	@Override
	public String getBundle() {
		return RESOURCE_KEY;
	}

	@Override
	public Integer getWeight() {
		return 0;
	}

	@Override
	protected AbstractFileFactory<?> onConfigureFactory(VirtualFolder folder) throws IOException {

		try {
			
			// Layers are S3, then multipart support, then usage reporting; the per-tenant name is
			// "prod-" plus the tenant UUID, or "development-" when the elvevik.development
			// system property is true.
			return applicationService.autowire(
					new SpaceReportingFileFactory(
							folder, 
							new MultipartEnabledS3FileFactory(
									new S3AbstractFileFactory(
											Region.US_EAST_1, 
											getConfig().getKey(), 
											getConfig().getSecret(), 
											String.format("%s-%s", 
													Boolean.getBoolean("elvevik.development") ? 
															"development" : "prod", 
															tenantService.getCurrentTenant().getUuid() 
															),
											getConfig().getEndpoint(), 
											true, 
											1000
											)
									)
							)
					);
		} catch (URISyntaxException e) {
			// URI errors raised while building the S3 factory are rethrown as IOException to fit
			// the method's signature.
			throw new IOException(e.getMessage(), e);
		}
	}

}
