/*
 * Carries text and option flags for the credential provider as a plain mutable bean with a getter
 * and a setter per field. Nothing is validated or derived: String fields start null and booleans
 * false until set. The fields are package-private, so code in this package can also read and write
 * them directly without the accessors.
 */
package com.elvevik.plugins.winlogin.credsprovider;

public class CredentialProviderState {

	String loginText;
	String cachedPasswordText;
	String restorePasswordText;
	String resetText;
	String unlockText;
	String tileText;
	String summaryText;
	String howToText;
	String helpText;
	
	boolean providePassword;
	
    /**
     * No setter checks how these flags combine, so for example professional and enterprise can
     * both be true at once.
     */
    boolean professional;
    boolean enterprise;
    boolean branded;
    boolean updateCached;
    boolean allowPasswordOnly;
    boolean autoStartPasswordless;
    
	/**
	 * The explicit false matches the default that every other boolean here already gets.
	 */
	boolean isLogonBoxDirectory = false;

	public String getLoginText() {
		return loginText;
	}

	public void setLoginText(String loginText) {
		this.loginText = loginText;
	}

	public String getResetText() {
		return resetText;
	}

	public void setResetText(String resetText) {
		this.resetText = resetText;
	}

	public String getUnlockText() {
		return unlockText;
	}

	public void setUnlockText(String unlockText) {
		this.unlockText = unlockText;
	}

	public String getTileText() {
		return tileText;
	}

	public void setTileText(String tileText) {
		this.tileText = tileText;
	}

	public String getSummaryText() {
		return summaryText;
	}

	public void setSummaryText(String summaryText) {
		this.summaryText = summaryText;
	}

	public String getHowToText() {
		return howToText;
	}

	public void setHowToText(String howToText) {
		this.howToText = howToText;
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public boolean isProfessional() {
		return professional;
	}

	public void setProfessional(boolean professional) {
		this.professional = professional;
	}

	public boolean isEnterprise() {
		return enterprise;
	}

	public void setEnterprise(boolean enterprise) {
		this.enterprise = enterprise;
	}

	public boolean isBranded() {
		return branded;
	}

	public void setBranded(boolean branded) {
		this.branded = branded;
	}

	public boolean isUpdateCached() {
		return updateCached;
	}

	public void setUpdateCached(boolean updateCached) {
		this.updateCached = updateCached;
	}

	public boolean isProvidePassword() {
		return providePassword;
	}

	public void setProvidePassword(boolean providePassword) {
		this.providePassword = providePassword;
	}

	public String getCachedPasswordText() {
		return cachedPasswordText;
	}

	public void setCachedPasswordText(String cachedPasswordText) {
		this.cachedPasswordText = cachedPasswordText;
	}

	public String getRestorePasswordText() {
		return restorePasswordText;
	}

	public void setRestorePasswordText(String restorePasswordText) {
		this.restorePasswordText = restorePasswordText;
	}

	/**
	 * Boolean overload: the argument is unboxed on assignment, so a null argument throws
	 * NullPointerException; callers must pass a non-null value.
	 */
	public void setAllowPasswordOnly(Boolean allowPasswordOnly) {
		this.allowPasswordOnly = allowPasswordOnly;
	}

	/**
	 * Same unboxing rule as the Boolean setter above: a null argument throws NullPointerException.
	 */
	public void setAutoStartPasswordless(Boolean autoStartPasswordless) {
		this.autoStartPasswordless = autoStartPasswordless;
	}

	public boolean isAllowPasswordOnly() {
		return allowPasswordOnly;
	}

	/**
	 * Primitive overload; a call with a boolean value picks this one, while a Boolean object picks
	 * the overload above.
	 */
	public void setAllowPasswordOnly(boolean allowPasswordOnly) {
		this.allowPasswordOnly = allowPasswordOnly;
	}

	public boolean isAutoStartPasswordless() {
		return autoStartPasswordless;
	}

	public void setAutoStartPasswordless(boolean autoStartPasswordless) {
		this.autoStartPasswordless = autoStartPasswordless;
	}

	public boolean isLogonBoxDirectory() {
		return isLogonBoxDirectory;
	}

	public void setLogonBoxDirectory(boolean isLogonBoxDirectory) {
		this.isLogonBoxDirectory = isLogonBoxDirectory;
	}
	

}
