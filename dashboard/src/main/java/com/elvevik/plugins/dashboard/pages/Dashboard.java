package com.elvevik.plugins.dashboard.pages;

import com.elvevik.api.ui.AuthenticatedPage;

import org.springframework.stereotype.Component;

/**
 * The signed-in user's dashboard: the alerts raised for them and the widgets that want display.
 */
@Component
public class Dashboard extends AuthenticatedPage {

	@Override
	public String getUri() {
		return "dashboard";
	}
}
