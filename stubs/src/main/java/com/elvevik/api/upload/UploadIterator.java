/*
 * Stand-in for the platform that loads these plug-ins: the files of a posted form, in turn.
 */
package com.elvevik.api.upload;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public interface UploadIterator extends Iterator<UploadIterator.Upload> {

	interface Upload {

		String getFilename();

		InputStream openStream() throws IOException;
	}
}
