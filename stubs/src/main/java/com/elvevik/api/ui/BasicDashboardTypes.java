/*
 * Stand-in for the platform that loads these plug-ins: the platform's own dashboard kinds.
 */
package com.elvevik.api.ui;

public enum BasicDashboardTypes implements DashboardType {
	SERVER_INFORMATION, ACCOUNT, INSIGHTS
}
