/*
 * Stores one time window of an access policy as a collection entry. The window has a day choice
 * and start and end times kept as text, and nothing here parses or checks them.
 */
package com.elvevik.plugins.sshteam.policy;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

import java.util.Calendar;

/**
 * A window of time on some days (UTC) in which an access policy applies; times are "H:mm".
 */
@ObjectDefinition(resourceKey = TimeRestriction.RESOURCE_KEY, type = ObjectType.COLLECTION)
public class TimeRestriction extends AbstractUUIDEntity {

	private static final long serialVersionUID = 3052906616326712391L;

	public static final String RESOURCE_KEY = "timeRestrictions";

	/**
	 * The three group values have no single Calendar day, so they carry -1. Every other value
	 * carries java.util.Calendar's constant, for example MONDAY is 2 and SUNDAY is 1.
	 */
	public enum Day {
		ALL_WEEK(-1), WEEKDAYS(-1), WEEKEND(-1), MONDAY(Calendar.MONDAY), TUESDAY(Calendar.TUESDAY),
		WEDNESDAY(Calendar.WEDNESDAY), THURSDAY(Calendar.THURSDAY), FRIDAY(Calendar.FRIDAY),
		SATURDAY(Calendar.SATURDAY), SUNDAY(Calendar.SUNDAY);

		/**
		 * Use this only for single days, since it is -1 for ALL_WEEK, WEEKDAYS and WEEKEND.
		 */
		private final int calendarConstant;

		Day(int calendarConstant) {
			this.calendarConstant = calendarConstant;
		}

		public int getCalendarConstant() {
			return calendarConstant;
		}
	}

	@ObjectField(type = FieldType.ENUM, defaultValue = "ALL_WEEK")
	Day day;

	/**
	 * The text is kept as entered, for example "9:00" or "17:00". Nothing here requires the end to
	 * come after the start.
	 */
	@ObjectField(type = FieldType.TEXT, defaultValue = "9:00")
	String startTime;

	@ObjectField(type = FieldType.TEXT, defaultValue = "17:00")
	String endTime;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
