package com.elvevik.plugins.securenode.client;

/**
 * This node's configuration, and its link to the server it names.
 */
public interface NodeService {

	/**
	 * Keeps the configuration and (re)opens the link to its server.
	 */
	void saveOrUpdate(NodeConfiguration configuration);
}
