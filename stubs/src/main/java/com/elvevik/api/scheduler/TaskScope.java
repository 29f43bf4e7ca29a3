/*
 * Stand-in for the platform that loads these plug-ins: where in a cluster a task runs (the stand-in
 * is one node, so everywhere is here).
 */
package com.elvevik.api.scheduler;

public enum TaskScope {
	GLOBAL
}
