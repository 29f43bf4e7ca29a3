/*
 * Stand-in for the platform that loads these plug-ins: the cluster this node belongs to. The
 * program runs as a single node, joined to no cluster.
 */
package com.elvevik.api.cluster;

import org.springframework.stereotype.Service;

@Service
public class ClusterManager {

	public boolean isJoined() {
		return false;
	}
}
