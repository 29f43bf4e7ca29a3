package com.elvevik.plugins.amcharts;

/**
 * Label/value pair for a bar chart with decimal values. The setters return this for chaining, and
 * value may be null.
 */
public class BarChartDoubleValue {

	String label;
	Double value;

	public String getLabel() {
		return label;
	}

	public BarChartDoubleValue setLabel(String label) {
		this.label = label;
		return this;
	}

	public Double getValue() {
		return value;
	}

	public BarChartDoubleValue setValue(Double value) {
		this.value = value;
		return this;
	}
}
