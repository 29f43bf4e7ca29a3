/*
 * Stand-in for the maker's SSH library (com.sshtools.common.publickey): an OpenSSH certificate
 * extension known by its name, such as permit-pty.
 */
package com.sshtools.common.publickey;

public class NamedCertificateExtension extends CertificateExtension {

	public static final NamedCertificateExtension PERMIT_X11_FORWARDING = new NamedCertificateExtension("permit-X11-forwarding", true);
	public static final NamedCertificateExtension PERMIT_AGENT_FORWARDING = new NamedCertificateExtension("permit-agent-forwarding", true);
	public static final NamedCertificateExtension PERMIT_PORT_FORWARDING = new NamedCertificateExtension("permit-port-forwarding", true);
	public static final NamedCertificateExtension PERMIT_PTY = new NamedCertificateExtension("permit-pty", true);
	public static final NamedCertificateExtension PERMIT_USER_RC = new NamedCertificateExtension("permit-user-rc", true);

	private final boolean known;

	public NamedCertificateExtension(String name, boolean known) {
		super(name, "");
		this.known = known;
	}

	public boolean isKnown() {
		return known;
	}
}
