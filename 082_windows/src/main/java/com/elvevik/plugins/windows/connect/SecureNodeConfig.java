package com.elvevik.plugins.windows.connect;

import java.util.ArrayList;
import java.util.List;

/**
 * What GET /app/api/objects/secureNodes/config tells a Windows Connect node: the hosts of the
 * servers it dials into.
 */
public class SecureNodeConfig {

	List<String> nodes = new ArrayList<>();

	public List<String> getNodes() {
		return nodes;
	}

	public void setNodes(List<String> nodes) {
		this.nodes = nodes;
	}
}
