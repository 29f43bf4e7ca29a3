/*
 * Scheduled job that installs an uploaded package. JaulService.updateFrom creates it with the file
 * path as text, and when run it calls doUpdateFrom with that path. It is marked not to persist and
 * ignores a conflicting job with the same id.
 */
package com.elvevik.plugins.jaul;

import com.sshtools.gardensched.Affinity;
import com.sshtools.gardensched.ConflictResolution;
import com.sshtools.gardensched.SerializableJob;
import com.sshtools.gardensched.TaskConfig;

import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;

@TaskConfig(
		onConflict = ConflictResolution.IGNORE, 
		id = "updateFrom", 
		affinity = Affinity.ALL,
		dontPersist = true,
		key = "jaulUpdateFromJob", 
		bundle = JaulService.RESOURCE_KEY)
public class JaulUpdateFromJob implements SerializableJob {

	private static final long serialVersionUID = -7444062885322367262L;
	
	@Autowired
	private JaulService jaulService;
	
	/**
	 * Kept as a String because Path is not Serializable; the no-arg constructor and setter let the
	 * job be rebuilt.
	 */
	private String path;
	
	public JaulUpdateFromJob() {
	}
	
	public JaulUpdateFromJob(String path) {
		this.path = path;
	}

	@Override
	public void execute() throws Exception {
		jaulService.doUpdateFrom(Paths.get(path));
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
