package com.elvevik.plugins.alerts;

/**
 * The kind of an alert, which also gives its colour.
 */
public enum AlertType {
	ERROR, WARNING, INFO, SUCCESS, DOWNLOAD, SETUP
}
