/*
 * Stand-in for the maker's SSH library (com.sshtools.common.publickey): a critical option of an
 * OpenSSH certificate (name and value).
 */
package com.sshtools.common.publickey;

import java.util.ArrayList;
import java.util.List;

public class CriticalOption {

	private final String name;
	private final String data;

	public CriticalOption(String name, String data) {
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

		private final List<CriticalOption> options = new ArrayList<>();

		public Builder forceCommand(String command) {
			options.add(new CriticalOption("force-command", command));
			return this;
		}

		/**
		 * The addresses (or CIDR ranges) the certificate may be used from.
		 */
		public Builder sourceAddress(String... addresses) {
			options.add(new CriticalOption("source-address", String.join(",", addresses)));
			return this;
		}

		public List<CriticalOption> build() {
			return new ArrayList<>(options);
		}
	}
}
