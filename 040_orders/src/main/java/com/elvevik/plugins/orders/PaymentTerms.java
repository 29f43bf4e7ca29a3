/*
 * Maps each payment term to a day count; the first three terms give zero, and NNETY_DAYS and
 * NINETY_DAYS both give 90.
 */
package com.elvevik.plugins.orders;

public enum PaymentTerms {
	AS_AGREED(0),
	IMMEDIATE(0),
	PAID_BY_CREDIT_CARD(0),
	FOURTEEN_DAYS(14),
	THIRTY_DAYS(30),
	FOURTY_FIVE(45),
	SIXTY_DAYS(60),
	NNETY_DAYS(90),
	NINETY_DAYS(90);

	final int days;
	
	PaymentTerms(int days) {
		this.days = days;
	}
	
	public int getNumberofDays() {
		return days;
	}
}
