package com.elvevik.plugins.sshd;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.sshtools.common.ssh.SecurityLevel;

/**
 * An address and port the program's SSH server listens on, kept in the system tenant. Each
 * connection it accepts is served with the context its interface factory makes; this type is
 * served by the program's shell. Other plug-ins extend it with their own factories.
 */
@ObjectDefinition(resourceKey = SSHInterface.RESOURCE_KEY, bundle = SSHInterface.RESOURCE_KEY, system = true)
@ObjectServiceBean(bean = SSHInterfaceService.class)
public class SSHInterface extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "sshInterface";

	@ObjectField(type = FieldType.TEXT)
	String name;

	@ObjectField(type = FieldType.TEXT, defaultValue = "0.0.0.0")
	String addressToBind = "0.0.0.0";

	@ObjectField(type = FieldType.INTEGER, defaultValue = "2222")
	int portToBind = 2222;

	@ObjectField(type = FieldType.ENUM, defaultValue = "STRONG")
	SecurityLevel securityLevel = SecurityLevel.STRONG;

	/**
	 * The factory that makes the context of each connection accepted on this interface.
	 */
	public Class<? extends SSHInterfaceFactory<?, ?>> getInterfaceFactory() {
		return ShellInterfaceFactory.class;
	}

	/**
	 * The factory of the contexts of this interface's connections (by default its interface
	 * factory).
	 */
	public Class<? extends SSHInterfaceFactory<?, ?>> getContextFactory() {
		return getInterfaceFactory();
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddressToBind() {
		return addressToBind;
	}

	public void setAddressToBind(String addressToBind) {
		this.addressToBind = addressToBind;
	}

	public int getPortToBind() {
		return portToBind;
	}

	public void setPortToBind(int portToBind) {
		this.portToBind = portToBind;
	}

	/**
	 * The port the interface listens on.
	 */
	public int getActualPortToBind() {
		return portToBind;
	}

	public SecurityLevel getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(SecurityLevel securityLevel) {
		this.securityLevel = securityLevel;
	}
}
