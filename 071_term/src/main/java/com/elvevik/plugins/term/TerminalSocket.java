/*
 * Joins a browser websocket to a shell on a registered connection. When the socket opens, the id
 * parameter is looked up, a session channel is opened with listeners, an xterm pseudo terminal is
 * sized from cols and rows, and the shell is started. The session is kept as the socket's
 * attachment, which the message and close handlers read. Shell output and error output both go to
 * the browser as binary messages. Browser messages are written into the channel while it is open.
 */
package com.elvevik.plugins.term;

import com.elvevik.api.app.PluginWebSocketHandler;
import com.elvevik.api.app.WebSocketClient;
import com.sshtools.client.SessionChannelNG;
import com.sshtools.common.ssh.Channel;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The websocket of a browser terminal, /socket/term?id={id}&cols=&rows=: opens a shell with a
 * pseudo terminal on the connection registered under the id. What the shell prints goes to the
 * browser as binary messages; text messages from the browser are typed into the shell.
 */
@Component
public class TerminalSocket implements PluginWebSocketHandler<SessionChannelNG> {

	static Logger log = LoggerFactory.getLogger(TerminalSocket.class);

	@Autowired
	private TerminalConnectionService terminalService;

	@Override
	public boolean handles(String handler) {
		return "term".equals(handler);
	}

	@Override
	public void connectionOpened(WebSocketClient<SessionChannelNG> websocket) throws IOException {
		// An id the service does not know gets a text line and a closed socket, and no connection
		// is attempted.
		var factory = terminalService.getConnection(websocket.getParameter("id"));
		if (factory == null) {
			websocket.sendTextMessage("No such terminal\r\n");
			websocket.close();
			return;
		}
		try {
			websocket.sendTextMessage("Connecting to " + factory.getConnectionInfo() + "\r\n");
			var con = factory.getConnection();
			try {
			// Standard output and extended data are sent the same way, so the browser sees one
			// stream. When the channel closes, the browser socket is closed too.
			var session = factory.openSession(con, line -> websocket.sendTextMessage(line + "\r\n"),
					new ChannelEventListener() {
						@Override
						public void onChannelDataIn(Channel channel, ByteBuffer data) {
							send(websocket, data);
						}

						@Override
						public void onChannelExtendedData(Channel channel, ByteBuffer data, int type) {
							send(websocket, data);
						}

						@Override
						public void onChannelClose(Channel channel) {
							// The connection is dropped only if the factory asks for that;
							// otherwise it stays open after the terminal ends.
							if (factory.isDisconnectOnClose()) {
								con.disconnect();
							}
							websocket.close();
						}
					});
			// NumberUtils.toInt falls back to the default when a parameter is missing or not a
			// number: cols=abc gives 80 columns, and no rows parameter gives 24 rows.
			session.allocatePseudoTerminal("xterm", NumberUtils.toInt(websocket.getParameter("cols"), 80),
					NumberUtils.toInt(websocket.getParameter("rows"), 24));
			// The attachment is set before the shell starts. Until then the message handlers find
			// no session and drop what the browser types.
			websocket.setAttachment(session);
			session.startShell();
			} catch (Exception e) {
				// If any step after connecting fails, the connection is dropped under the same
				// rule as on close, and the exception is rethrown. IOException and SshException
				// are then reported to the browser below.
				if (factory.isDisconnectOnClose()) {
					con.disconnect();
				}
				throw e;
			}
		} catch (IOException | SshException e) {
			log.error("Terminal could not connect to {}", factory.getConnectionInfo(), e);
			websocket.sendTextMessage("Failed to connect: " + e.getMessage() + "\r\n");
			websocket.close();
		}
	}

	private static void send(WebSocketClient<SessionChannelNG> websocket, ByteBuffer data) {
		try {
			// The remaining bytes are copied into a buffer of their own and flipped for reading.
			// The message is sent from that copy, not from the buffer the channel passed in.
			var copy = ByteBuffer.allocate(data.remaining());
			copy.put(data).flip();
			websocket.sendBinaryMessage(copy);
		} catch (IOException e) {
			// A failed send loses that piece of output but leaves the shell running.
			log.debug("Terminal output lost: {}", e.getMessage());
		}
	}

	@Override
	public void handleTextMessage(WebSocketClient<SessionChannelNG> websocket, String payload, int payloadLength)
			throws IOException {
		var session = websocket.getAttachment();
		if (session != null && !session.isClosed()) {
			// Text is encoded as UTF-8, so a typed "é" reaches the shell as two bytes.
			session.sendChannelData(payload.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public void handleBinaryMessage(WebSocketClient<SessionChannelNG> websocket, ByteBuffer payload, int payloadLength)
			throws IOException {
		var session = websocket.getAttachment();
		if (session != null && !session.isClosed()) {
			var data = new byte[payload.remaining()];
			payload.get(data);
			session.sendChannelData(data);
		}
	}

	@Override
	public void handleError(WebSocketClient<SessionChannelNG> websocket, Throwable exception) {
		log.debug("Terminal websocket failed", exception);
	}

	@Override
	public void connectionClosed(WebSocketClient<SessionChannelNG> websocket, String reason) {
		// The socket may close before a session was attached, for example on an unknown id.
		var session = websocket.getAttachment();
		if (session != null) {
			session.close();
		}
	}
}
