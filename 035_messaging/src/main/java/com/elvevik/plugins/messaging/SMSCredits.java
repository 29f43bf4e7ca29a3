/*
 * Per-instance SMS credit counters, stored as a licensing InstanceService and shown in their own
 * view. quota is the allowance, sent counts messages since the last top-up, and sentAllTime counts
 * every message. incrementSent advances both counters. resetWith rolls unused credit into a new
 * quota and clears only sent.
 */
package com.elvevik.plugins.messaging;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.TableView;
import com.elvevik.plugins.licensing.instances.InstanceService;

@ObjectDefinition(resourceKey = SMSCredits.RESOURCE_KEY, type = ObjectType.OBJECT)
@ObjectViewDefinition(bundle = SMSCredits.RESOURCE_KEY, value = SMSCredits.SMS_VIEW)
@TableView(defaultColumns = { "quota", "sent" })
@GenerateEventTemplates(SMSCredits.RESOURCE_KEY)
public class SMSCredits extends InstanceService {

	private static final long serialVersionUID = 5731969388448517478L;

	public static final String RESOURCE_KEY = "smsCredits";
	
	public static final String SMS_VIEW = "smsView";

	@ObjectField(type = FieldType.INTEGER, view = SMS_VIEW)
	Integer quota = 0;

	@ObjectField(type = FieldType.INTEGER, view = SMS_VIEW)
	Integer sent = 0;

	// This is read-only in the view and never cleared by resetWith, so it keeps a lifetime total.
	@ObjectField(type = FieldType.INTEGER, readOnly = true, view = SMS_VIEW)
	Integer sentAllTime = 0;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Integer getQuota() {
		return quota;
	}

	public Integer getRemaining() {
		// The result can be negative when more was sent than the quota allowed: quota 10 and sent
		// 12 give -2.
		return quota - sent;
	}

	public void setQuota(Integer quota) {
		this.quota = quota;
	}

	public Integer getSent() {
		return sent;
	}

	public void setSent(Integer sent) {
		this.sent = sent;
	}

	public void incrementSent() {
		this.sent++;
		this.sentAllTime++;
	}

	public void resetWith(int credits) {
		/**
		 * Get the difference between how many credits we have remaining, and make
		 * the new number that plus whatever was just added.
		 */
		int remaining = quota - sent;
		this.quota = remaining + credits;
		// sentAllTime is left untouched here. Example: quota 200, sent 150 and credits 100 give
		// remaining 50 and a new quota of 150.
		this.sent = 0;
	}

	public Integer getSentAllTime() {
		return sentAllTime;
	}

	public void setSentAllTime(Integer sentAllTime) {
		this.sentAllTime = sentAllTime;
	}
}
