/*
 * Holds one label with a lastYear and a thisYear value, both boxed and possibly null.
 */
package com.elvevik.plugins.orders;

public class QuarterlyRevenueValue {
	String label;
	Double lastYear;
	Double thisYear;
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public Double getLastYear() {
		return lastYear;
	}
	public void setLastYear(Double lastYear) {
		this.lastYear = lastYear;
	}
	public Double getThisYear() {
		return thisYear;
	}
	public void setThisYear(Double thisYear) {
		this.thisYear = thisYear;
	}
}
