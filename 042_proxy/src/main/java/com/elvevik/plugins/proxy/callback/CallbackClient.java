/*
 * Presents a live SSH callback connection as a read-only table row. Rows cannot be created or
 * updated through the standard actions, and each row offers a web terminal action whose URL is
 * built from the row's uuid. The connection-based constructor copies the username, remote IP and
 * UUID from the connection, so the row and the session share one id. The memo lives on the
 * connection itself as its MEMO property, which getNote reads and setMemo writes.
 */
package com.elvevik.plugins.proxy.callback;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.DisableStandardActions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.sshtools.client.tasks.Task;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.server.callback.Callback;

import org.apache.commons.lang.StringUtils;

@ObjectDefinition(resourceKey = "callbacks", type=ObjectType.COLLECTION, creatable = false, updatable = false, defaultColumn = "agentName")
@ObjectServiceBean(bean = CallbackService.class)
@DisableStandardActions
@TableView(defaultColumns = { "uuid", "agentName", "remoteAddress", "note" })
@TableAction(bundle = "callbacks", resourceKey = "webterm", window = TableAction.Window.BLANK, icon = "fa-rectangle-terminal", target = TableAction.Target.ROW, url = "/app/callbacks/connect/{uuid}")
public class CallbackClient extends AbstractUUIDEntity implements Callback {

	private static final long serialVersionUID = -4214422283816642221L;

	public static final String RESOURCE_KEY = "callbacks";
	
	@ObjectField(type = FieldType.TEXT, searchable = true)
	String agentName;
	
	@ObjectField(type = FieldType.TEXT, searchable = true)
	String remoteAddress;
	
	@ObjectField(type = FieldType.TEXT_AREA)
	String note;
	
	@ObjectField(type = FieldType.TEXT)
	String services;
	
	// Not an object field. Only the connection constructor sets it, and it stays null after the
	// no-argument one, which getNote, getUsername and addTask do not check.
	SshConnection con;
	
	public CallbackClient() {
	}
	
	public CallbackClient(SshConnection con) {
		this.con = con;
		this.agentName = con.getUsername();
		this.remoteAddress = con.getRemoteIPAddress();
		setUuid(con.getUUID());
	}

	@Override
	public String getUuid() {
		return super.getUuid();
	}

	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	// Reads the connection's MEMO property instead of the note field, and a missing property gives
	// an empty string.
	public String getNote() {
		return StringUtils.defaultString((String)con.getProperty("MEMO"));
	}


	@Override
	public String getUsername() {
		return con.getUsername();
	}

	// Kept out of JSON so the live connection is not serialized with the row.
	@JsonIgnore
	@Override
	public SshConnection getConnection() {
		return con;
	}

	@Override
	public String getMemo() {
		return getNote();
	}
	
	public Task addTask(Task task) {
		con.addTask(task);
		return task;
	}

	public void setMemo(String memo) {
		this.note = memo;
		if (con != null) {
			con.setProperty("MEMO", memo);
		}
	}

}
