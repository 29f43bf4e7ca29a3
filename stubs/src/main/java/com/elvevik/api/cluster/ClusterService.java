/*
 * Stand-in for the platform that loads these plug-ins: a service this node offers to the other
 * nodes of its cluster: its name, port and key.
 */
package com.elvevik.api.cluster;

public record ClusterService(String name, int port, String key) {
}
