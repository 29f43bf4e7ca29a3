/*
 * Stand-in for the platform that loads these plug-ins: where a scheduled task runs, on this node
 * (SYSTEM, or NODE: on each node) or once across a cluster (GLOBAL); one node here, so all alike.
 */
package com.elvevik.api.scheduler;

public enum TaskScope {
	SYSTEM, GLOBAL, NODE
}
