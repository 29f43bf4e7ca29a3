/*
 * File factory that wraps each file from a parent factory in a SpaceReportingFile so usage is
 * tracked. Both lookups delegate to the parent and then wrap the result. Each wrapper is passed
 * through the application's autowire before it is returned. It also carries the virtual folder it
 * serves.
 */
package com.elvevik.plugins.sfx.storage.spaces;

import com.elvevik.api.app.App;
import com.elvevik.plugins.ssh.vsftp.VirtualFolder;
import com.sshtools.common.events.Event;
import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.permissions.PermissionDeniedException;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class SpaceReportingFileFactory implements AbstractFileFactory<SpaceReportingFile> {

	@Autowired
	private App applicationService;
	
	private AbstractFileFactory<?> parentFactory;
	private VirtualFolder folder; 

	/**
	 * Package-private, so only code in this package, such as SpacesFileScheme, can build one.
	 */
	SpaceReportingFileFactory(VirtualFolder folder, AbstractFileFactory<?> parentFactory) {
		this.folder = folder;
		this.parentFactory = parentFactory;
	}

	@Override
	public Event populateEvent(Event evt) {
		// Events pass through unchanged; the factory adds nothing to them.
		return evt;
	}

	public SpaceReportingFile wrapFile(AbstractFile file) throws IOException, PermissionDeniedException {
		return applicationService.autowire(new SpaceReportingFile(file, this));
	}

	public VirtualFolder getFolder() {
		return folder;
	}

	@Override
	public SpaceReportingFile getDefaultPath() throws PermissionDeniedException, IOException {
		return wrapFile(parentFactory.getDefaultPath());
	}

	@Override
	public SpaceReportingFile getFile(String path) throws PermissionDeniedException, IOException {
		return wrapFile(parentFactory.getFile(path));
	}

}
