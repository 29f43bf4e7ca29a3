/*
 * Stand-in for the maker's update library (jaul): hands an installer package to the host's
 * installer (install4j), which installs it into the directory given. The host's installer is not
 * part of this program, so the stand-in installs nothing: it reports that and leaves the package
 * where it is.
 */
package com.sshtools.jaul;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CallInstall {

	private final String installDir;
	private final File installer;

	public CallInstall(String appId, List<String> args, String installDir, boolean unattended, File installer,
			boolean consoleMode, boolean waitFor) {
		this.installDir = installDir;
		this.installer = installer;
	}

	public void execute() throws IOException {
		throw new IOException("No installer on this host to install " + installer + " into " + installDir + ".");
	}
}
