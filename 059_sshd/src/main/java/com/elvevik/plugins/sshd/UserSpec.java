package com.elvevik.plugins.sshd;

import java.util.Objects;

/**
 * What the username of an SSH connection names: the program user, and the device the user asks
 * for where there is one.
 */
public class UserSpec {

	private final String username;
	private final String device;
	private String tenant;

	UserSpec(String username, String device) {
		this.username = username;
		this.device = device;
	}

	/**
	 * The name of the tenant asked for, or null.
	 */
	public String tenant() {
		return tenant;
	}

	/**
	 * The device asked for, where there is one.
	 */
	public java.util.Optional<String> deviceOr() {
		return java.util.Optional.ofNullable(device);
	}

	public String username() {
		return username;
	}

	/**
	 * The device asked for, or null.
	 */
	public String device() {
		return device;
	}

	public String deviceOr(String defaultDevice) {
		return Objects.isNull(device) ? defaultDevice : device;
	}

	public static class Builder {

		private String username;
		private String device;
		private String tenant;

		public Builder withTenant(String tenant) {
			this.tenant = tenant;
			return this;
		}

		/**
		 * The username as given; it names the user alone.
		 */
		public Builder withSpec(String spec) {
			this.username = spec;
			return this;
		}

		public Builder withSpec(UserSpec spec) {
			this.username = spec.username;
			this.device = spec.device;
			return this;
		}

		public Builder withUsername(String username) {
			this.username = username;
			return this;
		}

		public Builder withDevice(String device) {
			this.device = device;
			return this;
		}

		public UserSpec build() {
			var spec = new UserSpec(username, device);
			spec.tenant = tenant;
			return spec;
		}
	}
}
