package com.elvevik.plugins.amcharts;

/**
 * The picture of a user in a chart: amCharts reads the image address of a picture bullet from its
 * "src".
 */
public class UserGravatar {

	private final String src;

	public UserGravatar(String src) {
		this.src = src;
	}

	public String getSrc() {
		return src;
	}
}
