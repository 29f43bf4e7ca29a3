/*
 * Stand-in for the platform that loads these plug-ins: the files of a posted form, in turn.
 */
package com.elvevik.api.upload;

import jakarta.servlet.http.Part;

import java.util.Collection;
import java.util.Iterator;

public class UploadIterator implements Iterator<Part> {

	private final Iterator<Part> files;

	public UploadIterator(Collection<Part> parts) {
		this.files = parts.stream().filter(p -> p.getSubmittedFileName() != null).iterator();
	}

	@Override
	public boolean hasNext() {
		return files.hasNext();
	}

	@Override
	public Part next() {
		return files.next();
	}
}
