package com.elvevik.plugins.certificates;

import com.elvevik.api.repository.UUIDEntity;

/**
 * A certificate signing request (PEM) for the server's key, kept in the wizard's state.
 */
public class CSREntity extends UUIDEntity {

	private static final long serialVersionUID = 1L;

	private final String csr;

	public CSREntity(String csr) {
		this.csr = csr;
	}

	public String getCsr() {
		return csr;
	}
}
