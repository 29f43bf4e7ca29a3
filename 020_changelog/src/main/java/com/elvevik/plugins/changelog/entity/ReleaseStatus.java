package com.elvevik.plugins.changelog.entity;

/**
 * Where a release's generation stands: DRAFT until the task starts, then RUNNING, then COMPLETED
 * or FAILED.
 */
public enum ReleaseStatus {
	DRAFT, RUNNING, COMPLETED, FAILED
}
