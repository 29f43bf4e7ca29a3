package com.elvevik.plugins.ssh.vsftp;

import com.sshtools.common.files.AbstractFileFactory;

import java.io.IOException;
import java.net.URISyntaxException;

import org.pf4j.ExtensionPoint;

/**
 * Makes the factory of the folders of the schemes it extends in place of the scheme.
 */
public interface FileSchemeAdapter extends ExtensionPoint {

	boolean isExtending(FileScheme scheme);

	AbstractFileFactory<?> configureFactory(FileScheme scheme, VirtualFolder folder) throws URISyntaxException, IOException;
}
