/*
 * Stand-in for the platform that loads these plug-ins: a stored file attached to an object.
 */
package com.elvevik.api.files;

import com.elvevik.api.repository.AbstractUUIDEntity;

public class FileAttachment extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;
}
