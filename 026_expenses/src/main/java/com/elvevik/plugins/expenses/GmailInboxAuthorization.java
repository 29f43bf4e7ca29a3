/*
 * Stores one authorised Gmail inbox as an entity under the key gmailInboxAuthorization, and
 * creatable = false is set on it. The tests save it in code, either after the sign-in callback or
 * directly with a token. All four fields are plain values with no checks.
 */
package com.elvevik.plugins.expenses;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;

import java.util.Date;

/**
 * A Gmail inbox the user allowed to be read (OAuth refresh token), and the day up to which it has
 * been scanned.
 */
@ObjectDefinition(resourceKey = GmailInboxAuthorization.RESOURCE_KEY, creatable = false)
@TableView(defaultColumns = { "email", "name", "lastDateRead" })
public class GmailInboxAuthorization extends AbstractUUIDEntity {

	private static final long serialVersionUID = 4311868015362209447L;

	public static final String RESOURCE_KEY = "gmailInboxAuthorization";

	@ObjectField(type = FieldType.TEXT, searchable = true)
	String email;

	@ObjectField(type = FieldType.TEXT)
	String name;

	// Google issues a refresh token to one client, so GmailService2 can only use this token while
	// the configured client id and secret are the ones it was issued for.
	@ObjectField(type = FieldType.PASSWORD, options = { FieldOptions.AUTOMATIC_ENCRYPTION })
	String refreshToken;

	// The tests expect day + 1 here after scanning the single day starting at day, and day + 2
	// after the background scan up to the window's end.
	@ObjectField(type = FieldType.DATE)
	Date lastDateRead;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public Date getLastDateRead() {
		return lastDateRead;
	}

	public void setLastDateRead(Date lastDateRead) {
		this.lastDateRead = lastDateRead;
	}
}
