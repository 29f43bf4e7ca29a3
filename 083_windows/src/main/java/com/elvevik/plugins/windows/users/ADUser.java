/*
 * Holds one directory user record as a mutable bean that Jackson can fill from JSON whose keys use
 * the attribute names given in each @JsonAlias. The getters and setters read and write fields with
 * no checks or conversion. Missing keys therefore leave strings and arrays null, numbers at zero
 * and enabled false.
 */
package com.elvevik.plugins.windows.users;

import com.fasterxml.jackson.annotation.JsonAlias;

public class ADUser extends ADObject {

	/**
	 * JsonAlias only adds names accepted when reading JSON, so Enabled and enabled both fill this
	 * field, while writing uses the bean name enabled.
	 */
	@JsonAlias("Enabled")
	private boolean enabled;
	
	@JsonAlias("UserPrincipalName")
	private String userPrincipalName;
	
	@JsonAlias("Name")
	private String name;
	
	@JsonAlias("EmailAddress")
	private String emailAddress;
	
	@JsonAlias("MobilePhone")
	private String mobilePhone;
	
	@JsonAlias("SamAccountName")
	private String samAccountName;
	
	/**
	 * Read from DistinguishedName but exposed as the property dn through getDn and setDn.
	 */
	@JsonAlias("DistinguishedName")
	private String dn;
	
	/**
	 * Kept as the raw number from the input; nothing here turns it into a date.
	 */
	@JsonAlias("pwdLastSet")
	private long passwordLastSet;
	
	@JsonAlias("telephoneNumber")
	private String telephoneNumber;
	
	@JsonAlias("homePhone")
	private String homePhone;
	
	/**
	 * Multi-valued attributes map to arrays, filled from a JSON array of strings.
	 */
	@JsonAlias("otherTelephone")
	private String otherTelephone[];
	
	@JsonAlias("otherMobile")
	private String otherMobile[];
	
	@JsonAlias("otherHome")
	private String otherHome[];
	
	@JsonAlias("proxyAddresses")
	private String proxyAddresses[];
	
	/**
	 * The key contains a hyphen and cannot be a Java name, so it reaches this field only through
	 * the alias.
	 */
	@JsonAlias("msDS-PrincipalName")
	private String msDSPrincipalName;
	
	@JsonAlias("msDS-UserPasswordExpiryTimeComputed")
	private long passwordExpiry;
	
	public ADUser() {}

	/**
	 * Sets only the principal name and the flag; every other field keeps its default of null or
	 * zero.
	 */
	public ADUser(String userPrincipalName,boolean enabled) {
		this.userPrincipalName = userPrincipalName;
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public String getUserPrincipalName() {
		return userPrincipalName;
	}

	public void setUserPrincipalName(String userPrincipalName) {
		this.userPrincipalName = userPrincipalName;
	}	
	
	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getSamAccountName() {
		return samAccountName;
	}

	public void setSamAccountName(String samAccountName) {
		this.samAccountName = samAccountName;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getPasswordLastSet() {
		return passwordLastSet;
	}

	public void setPasswordLastSet(long passwordLastSet) {
		this.passwordLastSet = passwordLastSet;
	}

	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller's changes show in this object; the
	 * other array getters and setters behave the same way.
	 */
	public String[] getOtherTelephone() {
		return otherTelephone;
	}

	public void setOtherTelephone(String[] otherTelephone) {
		this.otherTelephone = otherTelephone;
	}

	public String[] getOtherMobile() {
		return otherMobile;
	}

	public void setOtherMobile(String[] otherMobile) {
		this.otherMobile = otherMobile;
	}

	public String[] getOtherHome() {
		return otherHome;
	}

	public void setOtherHome(String[] otherHome) {
		this.otherHome = otherHome;
	}

	public String[] getProxyAddresses() {
		return proxyAddresses;
	}

	public void setProxyAddresses(String[] proxyAddresses) {
		this.proxyAddresses = proxyAddresses;
	}

	public String getMsDSPrincipalName() {
		return msDSPrincipalName;
	}

	public void setMsDSPrincipalName(String msDSPrincipalName) {
		this.msDSPrincipalName = msDSPrincipalName;
	}

	public long getPasswordExpiry() {
		return passwordExpiry;
	}

	public void setPasswordExpiry(long passwordExpiry) {
		this.passwordExpiry = passwordExpiry;
	}
}
