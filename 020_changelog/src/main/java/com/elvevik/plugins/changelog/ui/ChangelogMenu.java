/*
 * Registers, as a PF4J extension, a search-page menu entry whose names, icon, identifiers and
 * number are all passed to AbstractSearchPageMenu.
 */
package com.elvevik.plugins.changelog.ui;

import com.elvevik.api.ui.menu.AbstractSearchPageMenu;

import org.pf4j.Extension;

@Extension
public class ChangelogMenu extends AbstractSearchPageMenu {

	private static final String MENU_UUID = "c7a2f1e0-5b3d-4f8a-9e6c-1d0a2b3c4d5e";

	public ChangelogMenu() {
		super("gitRelease", "gitRelease", "fa-file-lines",
				"1ae34d5c-c6cd-4f53-be7a-3c23898390f7", 100, MENU_UUID);
	}
}
