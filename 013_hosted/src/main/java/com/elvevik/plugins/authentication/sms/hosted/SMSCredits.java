/*
 * Mutable holder for an SMS account's id, its credit quota and the number of messages already
 * sent; the page derives the remaining credits as quota minus sent, so quota 100 and sent 30 leave
 * 70.
 */
package com.elvevik.plugins.authentication.sms.hosted;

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
