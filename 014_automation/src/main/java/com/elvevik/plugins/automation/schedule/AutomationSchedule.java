/*
 * Defines a collection entity, registered under the "automations" resource key, that links one
 * automation to recurrence settings and an optional start and end window. The fields are split
 * across three views, and the annotation weights put them in order: repeat first, then schedule,
 * then automation. Tables show name and schedule by default. Dates are held as Date objects while
 * times of day are kept as plain strings. The class only stores these values; it does not combine
 * them, order them or check them against each other.
 */
package com.elvevik.plugins.automation.schedule;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableView;
import com.elvevik.plugins.automation.Automation;
import com.elvevik.plugins.automation.ExecutionSchedule;

import java.util.Date;

@ObjectDefinition(type = ObjectType.COLLECTION, resourceKey = AutomationSchedule.RESOURCE_KEY)
@ObjectViews({
	// Lower weights come first, so REPEAT_VIEW at 0 sorts before SCHEDULE_VIEW at 1000 and
	// AUTOMATION_VIEW at 2000.
	@ObjectViewDefinition(value = AutomationSchedule.REPEAT_VIEW, weight = 0),
	@ObjectViewDefinition(value = AutomationSchedule.SCHEDULE_VIEW, weight = 1000),
	@ObjectViewDefinition(value = AutomationSchedule.AUTOMATION_VIEW, weight = 2000),
})
@TableView(defaultColumns = {"name", "schedule"})
public class AutomationSchedule extends NamedUUIDEntity {

	private static final long serialVersionUID = 1029213559681624197L;

	// This key names the schedule collection itself; the automation field refers to
	// Automation.RESOURCE_KEY instead.
	public static final String RESOURCE_KEY = "automations";
	
	public static final String SCHEDULE_VIEW = "scheduleView";
	public static final String AUTOMATION_VIEW = "automationView";
	public static final String REPEAT_VIEW = "repeatView";
	
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	@ObjectField(type = FieldType.ENUM, view = REPEAT_VIEW)
	ExecutionSchedule schedule;
	
	// A boxed Integer, so it may be null when unset. No range check exists here, so zero or
	// negative counts are accepted as stored.
	@ObjectField(type = FieldType.INTEGER, view = REPEAT_VIEW)
	Integer every;
	
	@ObjectField(type = FieldType.DATE, view = SCHEDULE_VIEW)
	Date startsOn;
	
	// Held as a String from a TIME field, not a Date, so it is kept apart from startsOn and is not
	// merged with it in this class.
	@ObjectField(type = FieldType.TIME, view = SCHEDULE_VIEW)
	String startsAt;
	
	@ObjectField(type = FieldType.DATE, view = SCHEDULE_VIEW)
	Date endsOn;
	
	@ObjectField(type = FieldType.TIME, view = SCHEDULE_VIEW)
	String endsAt;
	
	// A reference to an Automation record found through its resource key, edited on its own view.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = Automation.RESOURCE_KEY, view = AUTOMATION_VIEW)
	Automation automation;

	
	public ExecutionSchedule getSchedule() {
		return schedule;
	}

	public void setSchedule(ExecutionSchedule schedule) {
		this.schedule = schedule;
	}

	public Integer getEvery() {
		return every;
	}

	public void setEvery(Integer every) {
		this.every = every;
	}

	public Date getStartsOn() {
		return startsOn;
	}

	public void setStartsOn(Date startsOn) {
		this.startsOn = startsOn;
	}

	public String getStartsAt() {
		return startsAt;
	}

	public void setStartsAt(String startsAt) {
		this.startsAt = startsAt;
	}

	public Date getEndsOn() {
		return endsOn;
	}

	public void setEndsOn(Date endsOn) {
		this.endsOn = endsOn;
	}

	public String getEndsAt() {
		return endsAt;
	}

	public void setEndsAt(String endsAt) {
		this.endsAt = endsAt;
	}
}
