/*
 * Label and boxed Long value for one bar; the value may be null, and setters return this for
 * chaining.
 */
package com.elvevik.plugins.amcharts;

public class BarChartLongValue {

	String label;
	Long value;
	
	public String getLabel() {
		return label;
	}
	
	public BarChartLongValue setLabel(String label) {
		this.label = label;
		return this;
	}
	
	public Long getValue() {
		return value;
	}
	
	public BarChartLongValue setValue(Long value) {
		this.value = value;
		return this;
	}
	
	
}
