/*
 * Stand-in for the platform that loads these plug-ins: a role users hold.
 */
package com.elvevik.api.role;

import com.elvevik.api.repository.NamedUUIDEntity;

public class Role extends NamedUUIDEntity {

	private static final long serialVersionUID = 1L;
}
