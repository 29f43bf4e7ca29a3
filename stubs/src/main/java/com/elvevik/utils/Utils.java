/*
 * Stand-in for the platform that loads these plug-ins: date, URL and text helpers.
 */
package com.elvevik.utils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class Utils {

	public static Date now() {
		return new Date();
	}

	/**
	 * The start (midnight) of today.
	 */
	public static Date today() {
		var c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * The start of tomorrow.
	 */
	public static Date tomorrow() {
		return add(Calendar.DAY_OF_MONTH, 1);
	}

	/**
	 * The start of the same day next month.
	 */
	public static Date nextMonth() {
		return add(Calendar.MONTH, 1);
	}

	private static Date add(int field, int amount) {
		var c = Calendar.getInstance();
		c.setTime(today());
		c.add(field, amount);
		return c.getTime();
	}

	/**
	 * The date in the default locale's medium form; "" for null.
	 */
	public static String formatDate(Date date) {
		return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	/**
	 * The date in a SimpleDateFormat pattern; "" for null.
	 */
	public static String formatDate(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * The scheme, host and port of a URL, e.g. "https://host:8443" of "https://host:8443/app/ui".
	 */
	public static String getBaseURL(String url) {
		var uri = URI.create(url);
		return uri.getScheme() + "://" + uri.getRawAuthority();
	}

	/**
	 * The text with all but its first visible characters replaced by the mask; "" for null.
	 */
	public static String maskingString(String text, int visible, String mask) {
		if (text == null) {
			return "";
		}
		if (text.length() <= visible) {
			return text;
		}
		return text.substring(0, visible) + StringUtils.repeat(mask, text.length() - visible);
	}

	/**
	 * The Base64 of the text's UTF-8 bytes.
	 */
	public static String base64Encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The text's letters and digits, cut to at most the length.
	 */
	public static String generateShortName(String text, int length) {
		return StringUtils.left(text.replaceAll("[^\\p{Alnum}]", ""), length);
	}

	/**
	 * Midnight at the start of yesterday.
	 */
	public static Date yesterday() {
		return DateUtils.addDays(today(), -1);
	}

	public static Calendar todayCalendar() {
		var c = Calendar.getInstance();
		c.setTime(today());
		return c;
	}

	/**
	 * The date as yyyy-MM-dd; "" for null.
	 */
	public static String formatISODate(Date date) {
		return formatDate(date, "yyyy-MM-dd");
	}

	/**
	 * The date and time in the default locale's medium form; "" for null.
	 */
	public static String formatDateTime(Date date) {
		return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
	}

	/**
	 * The number with two decimals.
	 */
	public static String format(double value) {
		return String.format("%.2f", value);
	}

	/**
	 * The text before the first separator (all of it where there is none).
	 */
	public static String before(String text, String separator) {
		return StringUtils.substringBefore(text, separator);
	}

	public static Long getLongOrDefault(String value, Long defaultValue) {
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
