/*
 * Stand-in for the maker's task scheduling library (gardensched): a job that may be sent to another
 * node of a cluster; its @Autowired fields are filled in where it runs.
 */
package com.sshtools.gardensched;

import java.io.Serializable;

@FunctionalInterface
public interface SerializableJob extends Serializable {

	void execute() throws Exception;
}
