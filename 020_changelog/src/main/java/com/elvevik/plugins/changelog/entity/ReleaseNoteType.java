package com.elvevik.plugins.changelog.entity;

/**
 * What a release generates: user-facing release notes, or a Keep a Changelog section listing
 * every commit.
 */
public enum ReleaseNoteType {
	RELEASE_NOTES, CHANGELOG
}
