/*
 * Builds a user's SFTP file system with one mount per folder the user can see; lookups by current
 * user and by SSH connection both end in getFileFactory(User). That method walks every FileScheme
 * bean and skips any scheme that is not enabled or whose resource key has no definition class. It
 * then loads all objects of that class and mounts each one assigned to the user.
 */
package com.elvevik.plugins.ssh.vsftp;

import com.elvevik.api.app.App;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.sshd.SSHDHelper;
import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.files.vfs.VirtualFileFactory;
import com.sshtools.common.files.vfs.VirtualMountTemplate;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.policy.FileFactory;
import com.sshtools.common.ssh.SshConnection;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds each user's file system from the folders of the enabled schemes assigned to the user (or
 * to a role the user holds), and gives it to the program's SSH server for SFTP.
 */
@Service
public class VirtualFileServiceImpl implements VirtualFileService, FileFactory {

	static Logger log = LoggerFactory.getLogger(VirtualFileServiceImpl.class);

	@Autowired
	private TenantAwareObjectDatabase<Object> database;

	@Autowired
	private TemplateService templateService;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private RoleService roleService;

	@Autowired
	private SSHDHelper helper;

	@Override
	public AbstractFile getFile(String path) throws PermissionDeniedException, IOException {
		return getFileFactory(permissionService.getCurrentUser()).getFile(path);
	}

	@Override
	public AbstractFileFactory<?> getFileFactory(SshConnection con) throws IOException, PermissionDeniedException {
		// The context from tryAs is closed once the factory is built; a connection with no user
		// ends in orElseThrow's exception.
		try (var ctx = helper.tryAs(con)) {
			return getFileFactory(ctx.user().orElseThrow());
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public AbstractFileFactory<?> getFileFactory(User user) throws PermissionDeniedException, IOException {
		var mounts = new ArrayList<VirtualMountTemplate>();
		for (var scheme : App.beans(FileScheme.class)) {
			var type = templateService.getDefinitionClass(scheme.getResourceKey());
			if (!scheme.isEnabled() || type.isEmpty()) {
				continue;
			}
			// The raw Class cast lets the wildcard type through; all folders of the class are
			// loaded and filtered here.
			for (var object : database.list((Class) type.get())) {
				var folder = (VirtualFolder) object;
				if (isAssigned(folder, user)) {
					// An exception while building any one folder's factory leaves the loop, so the
					// user gets no file system at all.
					mounts.add(new VirtualMountTemplate(folder.getMountPath(), folder.getPath().getDestinationUri(),
							configureFactory(scheme, folder), scheme.createRoot()));
				}
			}
		}
		return new VirtualFileFactory(mounts.toArray(VirtualMountTemplate[]::new));
	}

	private AbstractFileFactory<?> configureFactory(FileScheme scheme, VirtualFolder folder) throws IOException {
		try {
			for (var adapter : App.beans(FileSchemeAdapter.class)) {
				if (adapter.isExtending(scheme)) {
					// The first adapter extending the scheme wins; the scheme's own factory is
					// then not asked.
					return adapter.configureFactory(scheme, folder);
				}
			}
			return scheme.configureFactory(folder);
		} catch (URISyntaxException e) {
			// Only URISyntaxException is wrapped, with the folder's name; an IOException passes
			// through as is.
			throw new IOException("The folder " + folder.getName() + " has a bad address: " + e.getMessage(), e);
		}
	}

	private boolean isAssigned(VirtualFolder folder, User user) {
		// Users are matched by UUID, not by instance; a folder reached both directly and through
		// roles still mounts once.
		return roleService.hasEveryoneRole(folder)
				|| folder.getUsers().stream().anyMatch(u -> user.getUuid().equals(u.getUuid()))
				|| folder.getRoles().stream().anyMatch(r -> r.getUsers().stream().anyMatch(u -> user.getUuid().equals(u.getUuid())));
	}
}
