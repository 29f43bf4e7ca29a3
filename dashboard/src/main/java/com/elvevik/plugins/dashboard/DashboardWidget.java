package com.elvevik.plugins.dashboard;

import com.elvevik.api.ui.BasicDashboardTypes;
import com.elvevik.api.ui.DashboardType;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * A card of the dashboard (/app/ui/dashboard). Every bean of this type whose wantsDisplay() holds
 * for the current user is shown, in ascending weight. Its title is the key "{name}.name" of its
 * bundle.
 */
public interface DashboardWidget {

	String getIcon();

	default String getIconGroup() {
		return "fa-solid";
	}

	String getBundle();

	String getName();

	default DashboardType getType() {
		return BasicDashboardTypes.SERVER_INFORMATION;
	}

	default WidgetPlacement getPlacement() {
		return WidgetPlacement.STANDARD;
	}

	/**
	 * When true the card shows the help text "{name}.help" of its bundle.
	 */
	default boolean hasHelp() {
		return false;
	}

	/**
	 * Fills the card's body. A widget implements this form or the one with menu items.
	 */
	default void renderWidget(Document document, Element widget) throws IOException {
	}

	/**
	 * Fills the card's body and the menu of its header. The dashboard calls this form.
	 */
	default void renderWidget(Document document, Element widget, Element menuItems) throws IOException {
		renderWidget(document, widget);
	}

	Integer weight();

	boolean wantsDisplay();
}
