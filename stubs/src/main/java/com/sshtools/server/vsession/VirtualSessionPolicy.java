/*
 * Stand-in for the maker's SSH library (com.sshtools.server.vsession): settings of the virtual shell
 * of a connection: the welcome text its shells print first.
 */
package com.sshtools.server.vsession;

public class VirtualSessionPolicy {

	private String welcomeText = "";

	public String getWelcomeText() {
		return welcomeText;
	}

	public static class VirtualSessionPolicyBuilder {

		private final VirtualSessionPolicy policy = new VirtualSessionPolicy();

		public static VirtualSessionPolicyBuilder create() {
			return new VirtualSessionPolicyBuilder();
		}

		public VirtualSessionPolicyBuilder withWelcomeText(String welcomeText) {
			policy.welcomeText = welcomeText;
			return this;
		}

		public VirtualSessionPolicy build() {
			return policy;
		}
	}
}
