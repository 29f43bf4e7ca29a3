/*
 * Stand-in for the platform that loads these plug-ins: the kind of dashboard a widget belongs to.
 */
package com.elvevik.api.ui;

public interface DashboardType {

	String name();
}
