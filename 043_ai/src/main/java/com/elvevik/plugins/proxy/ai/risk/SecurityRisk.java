/*
 * Names five risk levels; declaration order fixes each constant's ordinal and compareTo ranking.
 */
package com.elvevik.plugins.proxy.ai.risk;

public enum SecurityRisk {
	Low,
	Medium,
	High,
	Banned,
	Inspect
}
