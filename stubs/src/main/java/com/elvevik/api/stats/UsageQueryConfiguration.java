/*
 * Stand-in for the platform that loads these plug-ins: a cap on how many days back a usage query
 * may reach.
 */
package com.elvevik.api.stats;

public interface UsageQueryConfiguration {

	int getMaxQueryDays(int days);
}
