/*
 * Represents one connected callback agent as a read-only UUID entity in the "callbacks"
 * collection, shown with agent name, remote address, note and services columns. The agent name,
 * remote address and UUID all come from the SSH connection, so the entity's UUID is the
 * connection's UUID, and close disconnects that connection.
 */
package com.elvevik.plugins.proxy.callback;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.DisableStandardActions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.proxy.ProxyCallback;
import com.sshtools.common.ssh.SshConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@ObjectDefinition(
		resourceKey = ConnectedCallback.RESOURCE_KEY,
		type = ObjectType.COLLECTION,
		creatable = false,
		updatable = false,
		defaultColumn = "agentName"
)
@DisableStandardActions
public class ConnectedCallback extends AbstractUUIDEntity implements ProxyCallback {

	private static final long serialVersionUID = -4214422283816642221L;

	public static final String RESOURCE_KEY = "callbacks";

	@ObjectField(type = FieldType.TEXT, searchable = true)
	private String agentName;

	@ObjectField(type = FieldType.TEXT, searchable = true)
	private String remoteAddress;

	@ObjectField(type = FieldType.TEXT_AREA)
	private String note;

	@ObjectField(type = FieldType.TEXT)
	private String services;

	/**
	 * The agent's live connection, kept out of JSON through getConnection; null when built with
	 * the no-argument constructor.
	 */
	private SshConnection con;
	private List<String> allowedKeys = new ArrayList<>();

	public ConnectedCallback() {
	}

	public ConnectedCallback(SshConnection con, String note) {
		this.con = con;
		this.note = note;

		var username = con.getUsername();
		// The agent name is everything before the last '@', so "agent@tenant" gives "agent",
		// "a@b@c" gives "a@b", and a name without '@' is kept whole.
		var anSep = username.lastIndexOf('@');
		if(anSep == -1)
			this.agentName = username;
		else
			this.agentName = username.substring(0, anSep);
		this.remoteAddress = con.getRemoteIPAddress();
		// Using the connection UUID ties the registry key to the connection, which lets callers
		// find this callback from its connection's UUID.
		setUuid(con.getUUID());
	}

	public List<String> getAllowedKeys() {
		// Returns the list itself, so callers add to or remove from this entity's key list
		// directly.
		return allowedKeys;
	}

	@Override
	public String getUuid() {
		return super.getUuid();
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	@Override
	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public String getNote() {
		// A null note becomes an empty string, so memo comparisons never see null.
		return StringUtils.defaultString(note);
	}

	@Override
	public String getUsername() {
		return con.getUsername();
	}

	@JsonIgnore
	@Override
	public SshConnection getConnection() {
		return con;
	}

	@Override
	public String getMemo() {
		return getNote();
	}

	public void setMemo(String memo) {
		this.note = memo;
	}

	@Override
	public void close() throws IOException {
		getConnection().disconnect();
	}

}
