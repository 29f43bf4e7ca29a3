/*
 * Stores a syslog target as a singleton object whose fields are declared with ObjectField, so the
 * object framework can save, load and edit them. getResourceKey returns RESOURCE_KEY, the same key
 * the definition annotation uses for both the resource and its bundle.
 */
package com.elvevik.plugins.syslog;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * A tenant's syslog server, to which SyslogEventListener forwards each event while enabled.
 */
@ObjectDefinition(resourceKey = SyslogConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON,
		bundle = SyslogConfiguration.RESOURCE_KEY)
public class SyslogConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "syslogConfiguration";

	/**
	 * Boolean and Integer wrappers let a field be null, as the forwarding test sets for the host
	 * and port.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	Boolean enabled;

	@ObjectField(type = FieldType.TEXT)
	String host;

	/**
	 * 514 is the usual syslog port. When port is null, the tests expect nothing to be sent.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "514")
	Integer port;

	/**
	 * Defaults to UDP; TCP is chosen by setting the protocol explicitly.
	 */
	@ObjectField(type = FieldType.ENUM, defaultValue = "UDP")
	SyslogProtocol protocol;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public SyslogProtocol getProtocol() {
		return protocol;
	}

	public void setProtocol(SyslogProtocol protocol) {
		this.protocol = protocol;
	}
}
