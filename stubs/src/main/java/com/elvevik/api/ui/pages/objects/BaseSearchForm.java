/*
 * Stand-in for the platform that loads these plug-ins: the form of a search page.
 */
package com.elvevik.api.ui.pages.objects;

public interface BaseSearchForm {
}
