/*
 * Contract for signed messaging requests and usage reports. Each send or account call takes a
 * nonce and a signature, plus the account, name and product whose credits are charged. The chart
 * methods return usage totals per day or per hour.
 */
package com.elvevik.plugins.messaging;

import com.elvevik.api.charts.BarChartDateLongValue;
import com.elvevik.plugins.amcharts.BarChartLongValue;

import java.io.IOException;
import java.util.List;

public interface MessagingService {

	void sendSMS(String message, String phoneNumber, long nonce, String signature, String account, String name, String product) throws IOException;

	/**
	 * The stored address causes later email sends to it to be refused.
	 */
	void blockEmailAddress(String emailAddress);

	SMSCredits getAccount(long nonce, String signature, String account, String name, String product) throws IOException;

	void callPhone(String hello, String message, String code, String phoneNumber, String hangup, long nonce,
			String signature, String account, String name, String product) throws IOException;

	void sendEmail(String subject, String body, long nonce, String signature, String account, String name, String product, String emailAddress, String replyToName, String replyToEmail) throws IOException;

	List<BarChartDateLongValue> generateEmailChart();

	List<BarChartDateLongValue> generateSMSChart();

	List<BarChartLongValue> generateSMSDetailedChart();

	List<BarChartLongValue> generateEmailDetailedChart();

}
