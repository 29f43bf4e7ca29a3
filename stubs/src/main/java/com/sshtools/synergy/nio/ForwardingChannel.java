/*
 * Stand-in for the maker's SSH library (com.sshtools.synergy.nio): a direct-tcpip channel a client
 * opens on an SSH listener. The connection's channel factory says where it goes: a
 * LocalForwardingChannel is connected by this side to the asked host and port; a
 * CallbackForwardingChannel is opened as a direct-tcpip channel on the other connection it names
 * (the proxied device or callback), whose peer connects it. Data, end of data and close are relayed
 * both ways.
 */
package com.sshtools.synergy.nio;

import com.sshtools.client.SessionChannelNG;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.callback.CallbackForwardingChannel;
import com.sshtools.synergy.ssh.LocalForwardingChannel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.function.Function;

import org.apache.sshd.client.channel.ChannelDirectTcpip;
import org.apache.sshd.client.future.DefaultOpenFuture;
import org.apache.sshd.client.future.OpenFuture;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelFactory;
import org.apache.sshd.common.channel.ChannelListener;
import org.apache.sshd.common.channel.ChannelOutputStream;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.channel.AbstractServerChannel;

class ForwardingChannel extends AbstractServerChannel {

	/**
	 * Makes the channels of type direct-tcpip, with the connection of their session.
	 */
	static ChannelFactory factory(Function<SessionContext, SshConnection> connections) {
		return new ChannelFactory() {
			@Override
			public String getName() {
				return "direct-tcpip";
			}

			@Override
			public Channel createChannel(Session session) {
				return new ForwardingChannel(connections.apply(session));
			}
		};
	}

	private final SshConnection con;
	private OutputStream toTarget;
	private Runnable endTarget = () -> {
	};

	ForwardingChannel(SshConnection con) {
		super("direct-tcpip", Collections.emptyList(), null);
		this.con = con;
	}

	@Override
	protected OpenFuture doInit(Buffer buffer) {
		var future = new DefaultOpenFuture(this, futureLock);
		var host = buffer.getString();
		var port = buffer.getInt();
		var originHost = buffer.getString();
		var originPort = buffer.getInt();
		var toClient = new ChannelOutputStream(this, getRemoteWindow(), log, SshConstants.SSH_MSG_CHANNEL_DATA, true);
		try {
			var factory = ((SshServerContext) con.getContext()).getChannelFactory();
			var made = factory == null ? null : factory.createChannel("direct-tcpip", con);
			if (made instanceof CallbackForwardingChannel<?> callback) {
				var target = SessionChannelNG.sessionOf(callback.getOver()).createDirectTcpipChannel(
						new SshdSocketAddress(originHost, (int) originPort), new SshdSocketAddress(host, (int) port));
				target.setOut(toClient);
				target.addChannelListener(new ChannelListener() {
					@Override
					public void channelClosed(Channel channel, Throwable reason) {
						close(false);
					}
				});
				endTarget = () -> target.close(false);
				target.open().addListener(opened -> {
					if (opened.isOpened()) {
						toTarget = target.getInvertedIn();
						signalChannelOpenSuccess();
						future.setOpened();
					} else {
						log.info("Forwarding to {}:{} failed: {}", host, port, opened.getException());
						signalChannelOpenFailure(opened.getException());
						future.setException(opened.getException());
					}
				});
				return future;
			} else if (made instanceof LocalForwardingChannel<?>) {
				var socket = new Socket();
				socket.connect(new InetSocketAddress(host, (int) port), 30000);
				toTarget = socket.getOutputStream();
				endTarget = () -> {
					try {
						socket.close();
					} catch (IOException e) {
						// closed already
					}
				};
				var reader = new Thread(() -> {
					try (var in = socket.getInputStream()) {
						var data = new byte[32768];
						for (int r; (r = in.read(data)) != -1;) {
							toClient.write(data, 0, r);
							toClient.flush();
						}
						sendEof();
					} catch (IOException e) {
						// one side ended
					}
					close(false);
				}, "forwarding " + host + ":" + port);
				reader.setDaemon(true);
				reader.start();
			} else {
				throw new IOException("No forwarding on this connection");
			}
			signalChannelOpenSuccess();
			future.setOpened();
		} catch (Exception e) {
			log.info("Forwarding to {}:{} failed: {}", host, port, e.getMessage());
			signalChannelOpenFailure(e);
			future.setException(e);
		}
		return future;
	}

	@Override
	protected void doWriteData(byte[] data, int off, long len) throws IOException {
		toTarget.write(data, off, (int) len);
		toTarget.flush();
		getLocalWindow().release(len);
	}

	@Override
	protected void doWriteExtendedData(byte[] data, int off, long len) throws IOException {
		throw new UnsupportedOperationException("No extended data on a forwarding channel");
	}

	@Override
	public void handleEof() throws IOException {
		super.handleEof();
		if (toTarget != null) {
			toTarget.close();
		}
	}

	@Override
	protected void preClose() {
		endTarget.run();
		super.preClose();
	}
}
