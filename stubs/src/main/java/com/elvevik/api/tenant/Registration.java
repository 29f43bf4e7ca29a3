/*
 * Stand-in for the platform that loads these plug-ins: who a tenant is registered to.
 */
package com.elvevik.api.tenant;

public class Registration {

	private String company;
	private String name;
	private String email;

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
