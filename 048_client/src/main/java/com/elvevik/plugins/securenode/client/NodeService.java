package com.elvevik.plugins.securenode.client;

/**
 * This node's configuration, and its link to the server it names.
 */
public interface NodeService extends com.elvevik.api.entity.AbstractUUIDObjectService<NodeConfiguration> {

	/**
	 * Keeps the configuration and (re)opens the link to its server (the objects API saves through
	 * it too).
	 */
	String saveOrUpdate(NodeConfiguration configuration);
}
