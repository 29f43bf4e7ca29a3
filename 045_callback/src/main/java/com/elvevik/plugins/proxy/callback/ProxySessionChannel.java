package com.elvevik.plugins.proxy.callback;

import com.sshtools.client.SessionChannelNG;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.util.ByteArrayWriter;

import java.io.IOException;

public class ProxySessionChannel extends SessionChannelNG {

	CallbackJumpHost device;
	
	public ProxySessionChannel(CallbackJumpHost device, SshConnection con) {
		super("proxy-session@elvevik.com", con, false);
		this.device = device;
	}

	@Override
	protected byte[] createChannel() throws IOException {
		try (ByteArrayWriter w = new ByteArrayWriter()) {
			w.writeString(device.getHostToConnect());
			w.writeInt(device.getPortToConnect());
			w.writeString(device.getUsername());
			// The count is written before the keys so the reader knows how many strings follow;
			// zero keys still writes a count of zero.
			w.writeInt(device.getPublicKeys().size());
			for (String publicKey : device.getPublicKeys()) {
				w.writeString(publicKey);
			}
			return w.toByteArray();

		}
	}

}
