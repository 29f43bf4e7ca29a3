/*
 * Stand-in for the platform that loads these plug-ins: one bar of a chart over dates.
 */
package com.elvevik.api.charts;

import java.util.Date;

public class BarChartDateLongValue {

	private final Date date;
	private final Long value;

	public BarChartDateLongValue(Date date, Long value) {
		this.date = date;
		this.value = value;
	}

	public Date getDate() {
		return date;
	}

	public Long getValue() {
		return value;
	}
}
