/*
 * Stand-in for the platform that loads these plug-ins: the login policy under the name some parts
 * use, which may ask for the password on the first page.
 */
package com.elvevik.api.auth;

public class UserLoginAuthenticationPolicy extends LoginAuthenticationPolicy {

	private static final long serialVersionUID = 1L;

	private boolean passwordOnFirstPage;

	public boolean isPasswordOnFirstPage() {
		return passwordOnFirstPage;
	}

	public void setPasswordOnFirstPage(boolean passwordOnFirstPage) {
		this.passwordOnFirstPage = passwordOnFirstPage;
	}
}
