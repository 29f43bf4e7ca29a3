/*
 * Chart theme choices; amChartsName turns MOONRISE into Moonrise for script and factory names.
 */
package com.elvevik.plugins.amcharts;

import org.apache.commons.text.WordUtils;

public enum AmChartsTheme {

	DEFAULT,
	DATAVIZ,
	FROZEN,
	KELLY,
	MATERIAL,
	MOONRISE,
	SPRITED;

	public String amChartsName() {
		return WordUtils.capitalizeFully(name());
	}
}
