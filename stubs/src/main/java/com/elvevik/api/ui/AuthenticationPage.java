/*
 * Stand-in for the platform that loads these plug-ins: the base of the pages a visitor passes while
 * signing in, each with the form object it takes.
 */
package com.elvevik.api.ui;

public abstract class AuthenticationPage<T> extends HtmlPage {
}
