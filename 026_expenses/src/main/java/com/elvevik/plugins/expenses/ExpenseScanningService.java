/*
 * Contract for scanning messages, either from a Gmail authorization or from an email conversation
 * starter, plus a daily scan that returns an int result.
 */
package com.elvevik.plugins.expenses;

import com.elvevik.plugins.conversations.starters.email.EmailConversationStarter;

public interface ExpenseScanningService {

	void scanMessages(GmailInboxAuthorization authorization, boolean firstScan);

	void scanMessages(EmailConversationStarter starter, boolean firstScan);
	
	int scanDailyMessages(GmailInboxAuthorization authorization, boolean test);
}
