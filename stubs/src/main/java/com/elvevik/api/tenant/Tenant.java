/*
 * Stand-in for the platform that loads these plug-ins: a tenant.
 */
package com.elvevik.api.tenant;

public class Tenant {

	private String uuid;
	private String name;
	private String domain;
	private boolean system;
	private String ownerName = "";
	private String ownerEmail = "";
	private TenantDatabase database;

	public Tenant() {
	}

	public Tenant(String uuid, String name, String domain, boolean system) {
		this.uuid = uuid;
		this.name = name;
		this.domain = domain;
		this.system = system;
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDomain() {
		return domain;
	}

	public boolean isSystem() {
		return system;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public String getOwnerEmail() {
		return ownerEmail;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public void setOwnerEmail(String ownerEmail) {
		this.ownerEmail = ownerEmail;
	}

	/**
	 * The tenant's own database, or null where it has none.
	 */
	public TenantDatabase getDatabase() {
		return database;
	}

	public void setDatabase(TenantDatabase database) {
		this.database = database;
	}
}
