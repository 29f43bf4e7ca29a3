/*
 * Holds an account UUID with its SMS quota and sent count as plain mutable fields, built by
 * getSMSAccount from the service's resource node.
 */
package com.elvevik.plugins.sms.hosted;

public class SMSCredits {

	String accountUUID;
	int quota;
	int sent;
	
	public SMSCredits(String accountUUID, int quota, int sent) {
		super();
		this.accountUUID = accountUUID;
		this.quota = quota;
		this.sent = sent;
	}
	
	public String getAccountUUID() {
		return accountUUID;
	}
	public void setAccountUUID(String accountUUID) {
		this.accountUUID = accountUUID;
	}
	public int getQuota() {
		return quota;
	}
	public void setQuota(int quota) {
		this.quota = quota;
	}
	public int getSent() {
		return sent;
	}
	public void setSent(int sent) {
		this.sent = sent;
	}
	
}
