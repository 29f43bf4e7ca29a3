/*
 * A named, UUID-keyed record of one SMS account that holds a credit quota and a count of messages
 * sent against it. The annotations publish it to the object framework with creation disabled and a
 * default table of name, product, quota, sent and last change. Callers bump sent once per message
 * with incrementSent. When credits are bought, resetWith folds the unused balance into a new quota
 * and restarts sent from zero.
 */
package com.elvevik.plugins.messaging;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;

@ObjectDefinition(resourceKey = SMSAccount.RESOURCE_KEY, defaultColumn = "name", creatable = false)
@TableView(defaultColumns = { "name", "product", "quota", "sent", "lastModified" })
public class SMSAccount extends AbstractUUIDEntity implements NamedDocument {

	
	private static final long serialVersionUID = 8296658967177708458L;
	
	public static final String RESOURCE_KEY = "smsAccount";
	
	@ObjectField(type = FieldType.TEXT, nameField = true)
	private String name;

	@ObjectField(type = FieldType.TEXT)
	private String account;

	@ObjectField(type = FieldType.INTEGER)
	private Integer quota;
	
	@ObjectField(type = FieldType.INTEGER)
	private Integer sent;

	@ObjectField(type = FieldType.TEXT)
	private String product;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public Integer getQuota() {
		return quota;
	}

	public void setQuota(Integer quota) {
		this.quota = quota;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Integer getSent() {
		return sent;
	}

	public void setSent(Integer sent) {
		this.sent = sent;
	}

	// This unboxes sent, so sent must already be set: a new instance leaves it null, and this call
	// would then throw NullPointerException.
	public void incrementSent() {
		this.sent++;		
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void resetWith(int credits) {
		/**
		 * Get the difference between how many credits we have remaining, and make
		 * the new number that plus whatever was just added.
		 */
		int remaining = quota - sent;
		// Example: quota 100, sent 30 and credits 50 give remaining 70 and a new quota of 120. If
		// sent exceeded quota, the negative remainder is taken out of the new credits.
		this.quota = remaining + credits;
		this.sent = 0;
	}
}
