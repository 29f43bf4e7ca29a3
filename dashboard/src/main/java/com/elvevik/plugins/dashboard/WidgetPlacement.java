package com.elvevik.plugins.dashboard;

/**
 * Where the dashboard puts a widget: among the standard cards, or across the full width below
 * them.
 */
public enum WidgetPlacement {
	STANDARD, EXPANDED_BOTTOM
}
