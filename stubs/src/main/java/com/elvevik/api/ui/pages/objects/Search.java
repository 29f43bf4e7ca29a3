/*
 * Stand-in for the platform that loads these plug-ins: the plain search page of an object type,
 * search/{resourceKey}.
 */
package com.elvevik.api.ui.pages.objects;

import com.elvevik.api.ui.RequestPage;

import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "search/{resourceKey}")
public class Search extends BaseSearchPage<BaseSearchForm> {

	@Override
	public String getUri() {
		return "search";
	}

	@Override
	public Class<BaseSearchForm> getFormClass() {
		return BaseSearchForm.class;
	}
}
