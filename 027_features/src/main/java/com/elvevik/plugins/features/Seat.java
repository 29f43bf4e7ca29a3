/*
 * Persistent record of one licensed seat, linking a user to an expiry date. Seats whose expiry is
 * after today are counted as active, and those at or before today are released by the seat job.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableView;
import com.elvevik.api.user.User;

import java.util.Date;

/**
 * The object cannot be created, updated or deleted through the generic object definition; seats
 * change only through SeatService.
 */
@ObjectDefinition(resourceKey = Seat.RESOURCE_KEY, creatable = false, updatable = false, deletable = false)
@TableView(
		defaultColumns = { 
				"user",
				"expires"
		}
)
@ObjectServiceBean(bean = SeatService.class)
@GenerateEventTemplates
public class Seat extends AbstractUUIDEntity {

	private static final long serialVersionUID = -7947435157699729979L;
	
	public static final String RESOURCE_KEY = "seats";
	
	// Reference to a users object, with the cascade option applied when the referenced user is
	// deleted.
	@ObjectField(type=FieldType.OBJECT_REFERENCE, references = "users", options = FieldOptions.CASCADE_ON_DELETED_REFERENCE)
	private User user;
	
	// Set one month ahead when a seat is acquired; comparisons use today's date.
	@ObjectField(type=FieldType.DATE)
	private Date expires;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	public Date getExpires() {
		return expires;
	}

	public void setExpires(Date expires) {
		this.expires = expires;
	}
	
}
