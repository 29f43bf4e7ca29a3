package com.elvevik.plugins.features;

import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.repository.UUIDEntity;

/**
 * The licence held by the installation (by each tenant where licensing is per tenant): the key,
 * either as a file value (DocumentService) or in a stored attachment, and what the key said when it
 * was last saved. Saved only through LicenseConfigurationService.saveOrUpdate, which verifies the
 * key first.
 */
public class LicenseConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 1L;

	private UUIDEntity licenseAttachment;

	private String licenseKey;

	private String licenseType;

	private String licensedTo;

	private String licenseExpires;

	private String supportExpires;

	public UUIDEntity getLicenseAttachment() {
		return licenseAttachment;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public void setLicensedTo(String licensedTo) {
		this.licensedTo = licensedTo;
	}

	public void setLicenseExpires(String licenseExpires) {
		this.licenseExpires = licenseExpires;
	}

	public void setSupportExpires(String supportExpires) {
		this.supportExpires = supportExpires;
	}
}
