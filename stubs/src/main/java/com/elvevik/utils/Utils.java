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

public class Utils {

	/**
	 * The throwable's stack trace as printed.
	 */
	public static String getStackTraceAsString(Throwable e) {
		var out = new java.io.StringWriter();
		e.printStackTrace(new java.io.PrintWriter(out));
		return out.toString();
	}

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

	public static Date yesterday() {
		return add(Calendar.DAY_OF_MONTH, -1);
	}

	/**
	 * The day after the date.
	 */
	public static Date nextDay(Date date) {
		var c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	public static Date sevenDaysAgo() {
		return add(Calendar.DAY_OF_MONTH, -7);
	}

	public static Date thirtyDaysAgo() {
		return add(Calendar.DAY_OF_MONTH, -30);
	}

	/**
	 * The starts of this week, month and year.
	 */
	public static Date thisWeek() {
		return start(Calendar.DAY_OF_WEEK, Calendar.getInstance().getFirstDayOfWeek(), 0, 0);
	}

	public static Date thisMonth() {
		return start(Calendar.DAY_OF_MONTH, 1, 0, 0);
	}

	public static Date thisYear() {
		return start(Calendar.DAY_OF_YEAR, 1, 0, 0);
	}

	/**
	 * The starts of last week, month and year.
	 */
	public static Date lastWeek() {
		return start(Calendar.DAY_OF_WEEK, Calendar.getInstance().getFirstDayOfWeek(), Calendar.WEEK_OF_YEAR, -1);
	}

	public static Date lastMonth() {
		return start(Calendar.DAY_OF_MONTH, 1, Calendar.MONTH, -1);
	}

	public static Date lastYear() {
		return start(Calendar.DAY_OF_YEAR, 1, Calendar.YEAR, -1);
	}

	private static Date start(int field, int value, int back, int amount) {
		var c = Calendar.getInstance();
		c.setTime(today());
		c.set(field, value);
		if (amount != 0) {
			c.add(back, amount);
		}
		return c.getTime();
	}

	public static boolean isUUID(String text) {
		return text != null && text.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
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
	public static String urlEncode(String text) {
		return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/**
	 * Plain text as HTML: escaped, its lines kept as line breaks.
	 */
	public static String textToHTML(String text) {
		return org.apache.commons.text.StringEscapeUtils.escapeHtml4(text).replace("\r\n", "\n").replace("\n", "<br>");
	}

	/**
	 * A size such as "4MB", "512KB" or "100" in bytes.
	 */
	public static long fromByteSize(String size) {
		var s = size.trim().toUpperCase();
		var units = new String[] { "KB", "MB", "GB", "TB" };
		for (int i = units.length - 1; i >= 0; i--) {
			if (s.endsWith(units[i])) {
				return Long.parseLong(s.substring(0, s.length() - 2).trim()) << (10 * (i + 1));
			}
		}
		return Long.parseLong(s.endsWith("B") ? s.substring(0, s.length() - 1).trim() : s);
	}

	public static String urlDecode(String text) {
		return java.net.URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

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

	public static String formatDateTime(long time) {
		return formatDateTime(new Date(time));
	}

	/**
	 * The users' names, comma separated.
	 */
	public static String getCommaSeparatedNames(java.util.Collection<com.elvevik.api.user.User> users) {
		return users.stream().map(com.elvevik.api.user.User::getName).collect(java.util.stream.Collectors.joining(","));
	}

	/**
	 * The number with two decimals.
	 */
	public static String format(double value) {
		return String.format("%.2f", value);
	}

	/**
	 * The amount rounded half up to two decimals (pence, cents).
	 */
	public static Double round(double value) {
		return java.math.BigDecimal.valueOf(value).setScale(2, java.math.RoundingMode.HALF_UP).doubleValue();
	}

	public static Long getLongOrDefault(String value, Long defaultValue) {
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The text before the first separator; all of it where there is none.
	 */
	public static String before(String text, String separator) {
		var i = text.indexOf(separator);
		return i < 0 ? text : text.substring(0, i);
	}

	/**
	 * The text after the first separator; "" where there is none.
	 */
	public static String after(String text, String separator) {
		var i = text.indexOf(separator);
		return i < 0 ? "" : text.substring(i + separator.length());
	}

	/**
	 * The text before the last separator; all of it where there is none.
	 */
	public static String beforeLast(String text, String separator) {
		var i = text.lastIndexOf(separator);
		return i < 0 ? text : text.substring(0, i);
	}

	/**
	 * The text after the last separator; "" where there is none.
	 */
	public static String afterLast(String text, String separator) {
		var i = text.lastIndexOf(separator);
		return i < 0 ? "" : text.substring(i + separator.length());
	}

	/**
	 * Random decimal digits, from a secure random source.
	 */
	public static String generateRandomAlphaNumericString(int length) {
		var chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		var random = new java.security.SecureRandom();
		var text = new StringBuilder();
		for (var i = 0; i < length; i++) {
			text.append(chars.charAt(random.nextInt(chars.length())));
		}
		return text.toString();
	}

	/**
	 * The text's bytes in UTF-8.
	 */
	public static byte[] getUTF8Bytes(String text) {
		return text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Random decimal digits, from a secure random source.
	 */
	public static String generateRandomNumericString(int length) {
		var random = new java.security.SecureRandom();
		var digits = new StringBuilder();
		for (var i = 0; i < length; i++) {
			digits.append(random.nextInt(10));
		}
		return digits.toString();
	}
}
