/*
 * One stored entry in a collection of callback credentials, listed by name and searchable on it.
 * Each entry holds the key texts and the tags, users and roles given to devices that its agent
 * makes. The collections start as empty lists. The getters return the stored collection itself, so
 * changing a returned list changes the entity, and a setter keeps the caller's collection rather
 * than a copy.
 */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The keys an agent of this name calls back with (this side's key to sign in to the agent, and the
 * agent's host key), and the tags, users and roles the devices it makes are given.
 */
@ObjectDefinition(resourceKey = CallbackCredentials.RESOURCE_KEY, type = ObjectType.COLLECTION, defaultColumn = "name")
public class CallbackCredentials extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "callbackCredentials";

	/**
	 * The agent name that the entry is shown and searched by.
	 */
	@ObjectField(type = FieldType.TEXT, searchable = true)
	private String name;

	@ObjectField(type = FieldType.TEXT_AREA)
	private String privateKey;

	/**
	 * A password field, unlike the hidden text passphrase of CallbackConfiguration.
	 */
	@ObjectField(type = FieldType.PASSWORD)
	private String privateKeyPassphrase;

	@ObjectField(type = FieldType.TEXT_AREA)
	private String publicKey;

	/**
	 * Starts empty rather than null, as do users and roles; a setter given null replaces the list
	 * with null.
	 */
	@ObjectField(type = FieldType.TEXT)
	private Collection<String> tags = new ArrayList<>();

	@ObjectField(type = FieldType.TEXT)
	private Collection<String> users = new ArrayList<>();

	@ObjectField(type = FieldType.TEXT)
	private Collection<String> roles = new ArrayList<>();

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

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPrivateKeyPassphrase() {
		return privateKeyPassphrase;
	}

	public void setPrivateKeyPassphrase(String privateKeyPassphrase) {
		this.privateKeyPassphrase = privateKeyPassphrase;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public Collection<String> getTags() {
		return tags;
	}

	public void setTags(Collection<String> tags) {
		this.tags = tags;
	}

	public Collection<String> getUsers() {
		return users;
	}

	public void setUsers(Collection<String> users) {
		this.users = users;
	}

	public Collection<String> getRoles() {
		return roles;
	}

	public void setRoles(Collection<String> roles) {
		this.roles = roles;
	}
}
