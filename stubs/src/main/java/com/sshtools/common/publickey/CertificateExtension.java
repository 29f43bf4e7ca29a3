/*
 * Stand-in for the maker's SSH library (com.sshtools.common.publickey): an extension of an OpenSSH
 * certificate (name and value, empty for the flag extensions).
 */
package com.sshtools.common.publickey;

import java.util.ArrayList;
import java.util.List;

public class CertificateExtension {

	private final String name;
	private final String data;

	protected CertificateExtension(String name, String data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public static class Builder {

		private final List<CertificateExtension> extensions = new ArrayList<>();

		public Builder knownExtension(NamedCertificateExtension extension) {
			extensions.add(extension);
			return this;
		}

		public List<CertificateExtension> build() {
			return new ArrayList<>(extensions);
		}
	}
}
