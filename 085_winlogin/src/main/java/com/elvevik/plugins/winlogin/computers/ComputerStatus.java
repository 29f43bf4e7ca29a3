/*
 * Response status that carries either a computer plus a signature in its message field, or a plain
 * success flag and message; the directory flag defaults to true.
 */
package com.elvevik.plugins.winlogin.computers;

import com.elvevik.api.json.ResourceStatus;

public class ComputerStatus extends ResourceStatus<Computer> {

	private static final long serialVersionUID = -1022374365301681662L;
	
	Boolean directory = Boolean.TRUE;
	
	public ComputerStatus(Computer computer, String signature) {
		super(computer);
		setMessage(signature);
	}

	public ComputerStatus(boolean success, String message) {
		super(success, message);
	}

	public Boolean getDirectory() {
		return directory;
	}

	public void setDirectory(Boolean directory) {
		this.directory = directory;
	}

}
