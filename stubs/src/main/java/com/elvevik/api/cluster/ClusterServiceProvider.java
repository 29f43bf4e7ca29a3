/*
 * Stand-in for the platform that loads these plug-ins: adds the services of a plug-in to those this
 * node advertises to its cluster (the stand-in runs one node: nothing reads them but their callers).
 */
package com.elvevik.api.cluster;

import java.util.Set;

public interface ClusterServiceProvider {

	Set<ClusterService> transform(Set<ClusterService> services);
}
