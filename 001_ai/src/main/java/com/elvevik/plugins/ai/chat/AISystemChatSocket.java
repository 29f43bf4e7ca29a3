/*
 * Bridges a browser WebSocket and a ChatSession. When a connection opens, it looks up the chat by
 * the socket's uuid parameter, attaches a ChatSessionState to the socket and sends a welcome
 * message between operation-start and operation-end frames. Incoming frames are passed to that
 * state, which turns a prompt into a ChatSession.sendMessage call and an authorization answer into
 * processAuthorizationResponse. The state is also the chat's callback, so replies, thoughts, agent
 * switches and authorization requests come back as binary frames. Each outgoing frame is one id
 * byte, the length-prefixed UTF-8 uuid, and then fields that depend on the message type.
 */
package com.elvevik.plugins.ai.chat;

import com.elvevik.api.app.PluginWebSocketHandler;
import com.elvevik.api.app.WebSocketClient;
import com.elvevik.api.app.WebSocketOutput;
import com.elvevik.api.permissions.PermissionService;
import com.sshtools.common.util.ByteArrayReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class AISystemChatSocket implements PluginWebSocketHandler<AISystemChatSocket.ChatSessionState> {

	
	/**
	 * Frame ids that bracket one unit of work; the same pair is used by newOperation and by the
	 * callback's start and complete events.
	 */
	private static final int MSG_OPERATION_STARTED = 0;
	private static final int MSG_OPERATION_ENDED = 255;
	
	private static final int MSG_CHAT_SYSTEM = 1;
	private static final int MSG_CHAT_USER = 2;
	private static final int MSG_CHAT_THINK = 3;
	private static final int MSG_AGENT_SWITCH = 4;
	private static final int MSG_AUTHORIZATION_REQUEST = 5;
	private static final int MSG_AUTHORIZATION_RESPONSE = 6;
	
	private static final int MSG_COMMAND_START = 10;
	private static final int MSG_COMMAND_OUTPUT = 11;
	private static final int MSG_COMMAND_SUCCESS = 12;
	private static final int MSG_COMMAND_ERROR = 13;
	
	private static final int MSG_DOWNLOAD_START = 20;
	private static final int MSG_UPLOAD_START = 21;
	private static final int MSG_PROGRESS = 22;
	private static final int MSG_PROGRESS_SUCCESS = 23;
	private static final int MSG_PROGRESS_ERROR = 24;

	/**
	 * Ids below 100 go from server to client, while these two are client-to-server ids; only
	 * MSG_PROMPT_INPUT is handled in receive.
	 */
	private static final int MSG_PROMPT_INPUT = 100;
	private static final int MSG_COMMAND_INPUT = 101;
	
	/**
	 * Holds the state for the current thread only while newOperation runs its body; it is removed
	 * in that method's finally block.
	 */
	static ThreadLocal<ChatSessionState> currentState = new ThreadLocal<>();
	
	@Autowired
	private PermissionService permissionService;

	static Logger log = LoggerFactory.getLogger(AISystemChatSocket.class);
	
	/**
	 * Per-connection state stored as the socket attachment; it links the socket and the chat and
	 * serves as the chat's event sink.
	 */
	class ChatSessionState implements WebSocketOutput, ChatSessionCallback {

		WebSocketClient<ChatSessionState> websocket;
		ChatSession chat;
		
		ChatSessionState(ChatSession chat) {
			this.chat = chat;
		}

		/**
		 * The first byte selects the message, and the string fields that follow are read in the
		 * order shown. Any other id falls through the switch and is ignored.
		 */
		public void receive(byte[] data) {
			try {
				ByteArrayReader r = new ByteArrayReader(data);
				switch(r.read()) {
					case MSG_AUTHORIZATION_RESPONSE -> {
						var uuid = r.readString();
						var toolName = r.readString();
						var authOption = r.readString();
						var answerText = r.readString();
						log.info("Received authorization response {} for tool {} with answer text {}", authOption, toolName, answerText);
						// valueOf needs an exact AuthorizationAnswer constant name, otherwise it
						// throws IllegalArgumentException. The uuid is the one the server sent
						// with MSG_AUTHORIZATION_REQUEST.
						chat.processAuthorizationResponse(uuid, toolName, AuthorizationAnswer.valueOf(authOption), answerText);
					}
					case MSG_PROMPT_INPUT -> {
						var prompt = r.readString();
						log.info("Received prompt input: {}", prompt);
						// Echoes the prompt back as a user chat line under a fresh id before the
						// chat starts working, so it appears ahead of any reply.
						sendChatInput(websocket, UUID.randomUUID().toString(), prompt);
						chat.sendMessage(prompt, this);
					}
				}
			}
			catch(IOException ioe) {
				// Turns a read failure into an unchecked exception so it leaves the handler method
				// and reaches the framework.
				throw new IllegalStateException(ioe.getMessage(), ioe);
			}
			
		}
		
		public void close() {
			chat.close();
		}

		@Override
		public void onOperationStart() {
			// Send failures in these callbacks are printed and swallowed, so a broken socket does
			// not stop the chat's own processing.
			try {
				// Unlike newOperation, which sends the session id, this start frame carries a new
				// random UUID.
				sendMessage(websocket, MSG_OPERATION_STARTED, UUID.randomUUID().toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onMessage(String message) {
			try {
				sendChatResponse(websocket, UUID.randomUUID().toString(), message);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onOperationComplete() {
			try {
				sendMessage(websocket, MSG_OPERATION_ENDED, UUID.randomUUID().toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(Throwable t) {
		}

		@Override
		public void onThought(String thought) {
			try {
				sendThinkingResponse(websocket, UUID.randomUUID().toString(), thought);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAgentSwitch(String name, String reason) {
			try {
				sendAgentSwitch(websocket, UUID.randomUUID().toString(), name, reason);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onAuthorizationRequest(String uuid, String toolName, String message) {
			try {
				// Forwards the chat's own uuid instead of a random one so the client can return it
				// in MSG_AUTHORIZATION_RESPONSE.
				sendMessage(websocket, MSG_AUTHORIZATION_REQUEST, uuid, toolName, message);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean handles(String handler) {
		// Only the handler name "chat-socket" is routed here.
		return handler.equals("chat-socket");
	}
	
	@Override
	public void handleError(WebSocketClient<ChatSessionState> websocket, Throwable exception) {
		exception.printStackTrace();
		websocket.close();
	}

	@Override
	public void connectionClosed(WebSocketClient<ChatSessionState> websocket, String reason) {
		// The attachment is null if connectionOpened never reached setAttachment; in that case
		// only the socket is closed.
		var state = websocket.getAttachment();
		if(state != null) {
			state.close();
			// Removes the session from the registry so the same uuid cannot be reopened after the
			// chat is closed.
			AIChatRegistry.removeChatSession(state.chat.getSessionId());
		}
		websocket.close();
	}

	@Override
	public void handleBinaryMessage(WebSocketClient<ChatSessionState> websocket, ByteBuffer payload, int payloadLength)
			throws IOException {
		// Copies exactly payloadLength bytes from the buffer's current position. The attachment
		// must already have been set by connectionOpened.
		var data = new byte[payloadLength];
		payload.get(data);
		websocket.getAttachment().receive(data);
	}

	@Override
	public void handleTextMessage(WebSocketClient<ChatSessionState> websocket, String payload, int payloadLength)
			throws IOException {
		// Text frames are encoded as UTF-8 and go through the same binary parser, so the first
		// encoded byte is taken as the message id.
		websocket.getAttachment().receive(payload.getBytes("UTF-8"));
	}

	@FunctionalInterface
	interface RunWithError { void run() throws Exception; }
	

	private void continueOperation(ChatSessionState state, String sessionId, RunWithError r) {
		try {
			if(log.isInfoEnabled())
				log.info("Continuing operation");
			r.run();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(log.isInfoEnabled())
				log.info("Finished contiuned operation");
		}
	}

	/**
	 * Sends a start frame, runs the body and always sends an end frame, even when the body throws.
	 * Exceptions from the body are printed and not rethrown.
	 */
	private void newOperation(ChatSessionState state, String sessionId, RunWithError r) {
		log.info("Setting state");
		currentState.set(state);
		try {
			if(log.isInfoEnabled())
				log.info("Starting new operation");
			sendMessage(state.websocket, MSG_OPERATION_STARTED, sessionId);
			r.run();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(log.isInfoEnabled())
				log.info("Completed new operation");
			try {
				sendMessage(state.websocket, MSG_OPERATION_ENDED, sessionId);
			} catch (IOException e) {
				e.printStackTrace();
			}
			log.info("Removing state");
			currentState.remove();
		}
	}

	@Override
	public synchronized void connectionOpened(WebSocketClient<ChatSessionState> websocket) throws IOException {

		// The session must already be registered under this id; getChatSession's result is used
		// with no null check.
		var sessionId = websocket.getParameter("uuid");

		var chat = AIChatRegistry.getChatSession(sessionId);
		log.info("Opening chat with {}/{} session {}", chat.getBotName(), chat.getModelName(), sessionId);
		// Runs the setup as the chat's owning user, so permission checks during the welcome see
		// that user rather than the connection thread's user.
		permissionService.as(chat.getUser(),() -> {
			log.info("Creating state for session {}", sessionId);
			var state = new ChatSessionState(chat);
			state.websocket = websocket;
			websocket.setAttachment(state);
			newOperation(state, sessionId, () -> {
				log.info("Sending welcome message for session {}", sessionId);
				sendChatResponse(websocket, UUID.randomUUID().toString(), StringUtils.defaultIfBlank(chat.getWelcomeMessage(), "Hello, I am " + chat.getBotName() + ", how can I assist you today?"));
			});
		});
	}
	
	private static void sendChatResponse(WebSocketClient<ChatSessionState> websocket, String uuid, String msg) throws IOException {
		sendMessage(websocket, MSG_CHAT_SYSTEM, uuid, msg);
	}
	
	private static void sendThinkingResponse(WebSocketClient<ChatSessionState> websocket, String uuid, String msg) throws IOException {
		sendMessage(websocket, MSG_CHAT_THINK, uuid, msg);
	}
	
	private static void sendAgentSwitch(WebSocketClient<ChatSessionState> websocket, String uuid, String agentName, String reason) throws IOException {
		sendMessage(websocket, MSG_AGENT_SWITCH, uuid, agentName, reason);
	}
	
	private static void sendChatInput(WebSocketClient<ChatSessionState> websocket, String uuid, String msg) throws IOException {
		sendMessage(websocket, MSG_CHAT_USER, uuid, msg);
	}
	
	private static void sendCommandStart(WebSocketClient<ChatSessionState> websocket, String uuid, String command, String risk, String reason) throws IOException {
		sendMessage(websocket, MSG_COMMAND_START, uuid, command, risk, reason);
	}
	
	private static void sendCommandSuccess(WebSocketClient<ChatSessionState> websocket, String uuid) throws IOException {
		sendMessage(websocket, MSG_COMMAND_SUCCESS, uuid);
	}
	
	private static void sendCommandOutput(WebSocketClient<ChatSessionState> websocket, String uuid, byte[] data, int off, int len) throws IOException {
		sendMessage(websocket, MSG_COMMAND_OUTPUT, uuid, data, off, len);
	}
	
	private static void sendCommandError(WebSocketClient<ChatSessionState> websocket, String uuid) throws IOException {
		sendMessage(websocket, MSG_COMMAND_ERROR, uuid);
	}
	
	private static void sendDownloadStart(WebSocketClient<ChatSessionState> websocket, String uuid, String command, int val) throws IOException {
		sendMessage(websocket, MSG_DOWNLOAD_START, uuid, command, val);
	}
	
	private static void sendUploadStart(WebSocketClient<ChatSessionState> websocket, String uuid, String command, int val) throws IOException {
		sendMessage(websocket, MSG_UPLOAD_START, uuid, command, val);
	}
	
	private static void sendProgress(WebSocketClient<ChatSessionState> websocket, String uuid, int progress) throws IOException {
		sendMessage(websocket, MSG_PROGRESS, uuid, progress);
	}
	
	private static void sendProgressSuccess(WebSocketClient<ChatSessionState> websocket, String uuid) throws IOException {
		sendMessage(websocket, MSG_PROGRESS_SUCCESS, uuid);
	}
	
	// Each frame starts with the message id byte followed by the length-prefixed UTF-8 uuid
	private static void sendMessage(WebSocketClient<ChatSessionState> websocket, int id, String uuid) throws IOException {
		// The buffer is fixed at 65535 bytes; flip sets the limit to the bytes actually written,
		// so only those are sent.
		var buf = ByteBuffer.allocate(65535);
		buf.put((byte)id);
		var tmp = uuid.getBytes("UTF-8");
		buf.putInt(tmp.length);
		buf.put(tmp);
		websocket.sendBinaryMessage(buf.flip());
	}
	
	private static void sendMessage(WebSocketClient<ChatSessionState> websocket, int id, String uuid, String... msg) throws IOException {
		log.info("Sending message with id {} and uuid {} and {} parts", id, uuid, msg.length);
		// Sizes the buffer for the worst case: 1 id byte plus 4 length bytes, and up to 3 UTF-8
		// bytes per char. For a 36-char uuid and the message "hi", this allocates 5+108+4+6 = 123
		// bytes, and flip then sends only the 47 bytes written.
		var size = 5 + uuid.length() * 3;
		for(var m : msg)
			size += 4 + m.length() * 3;
		var buf = ByteBuffer.allocate(size);
		buf.put((byte)id);
		var tmp = uuid.getBytes("UTF-8");
		buf.putInt(tmp.length);
		buf.put(tmp);
		for(var m : msg) {
			tmp = m.getBytes("UTF-8");
			buf.putInt(tmp.length);
			buf.put(tmp);
		}
		websocket.sendBinaryMessage(buf.flip());
	}

	private static void sendMessage(WebSocketClient<ChatSessionState> websocket, int id, String uuid, byte[] msg, int off, int len) throws IOException {
		var buf = ByteBuffer.allocate(65535);
		buf.put((byte)id);
		var tmp = uuid.getBytes("UTF-8");
		buf.putInt(tmp.length);
		buf.put(tmp);
		// Raw bytes are sent unencoded: a 4-byte length, then data[off..off+len).
		buf.putInt(len);
		buf.put(msg, off, len);
		websocket.sendBinaryMessage(buf.flip());
	}

	private static void sendMessage(WebSocketClient<ChatSessionState> websocket, int id, String uuid, String msg, int val) throws IOException {
		var buf = ByteBuffer.allocate(65535);
		buf.put((byte)id);
		var tmp = uuid.getBytes("UTF-8");
		buf.putInt(tmp.length);
		buf.put(tmp);
		tmp = msg.getBytes("UTF-8");
		buf.putInt(tmp.length);
		buf.put(tmp);
		// The int is widened and written as an 8-byte long, whereas the int-only overload below
		// writes 4 bytes.
		buf.putLong(val);
		websocket.sendBinaryMessage(buf.flip());
	}
	
	private static void sendMessage(WebSocketClient<ChatSessionState> websocket, int id, String uuid, int val) throws IOException {
		var buf = ByteBuffer.allocate(65535);
		buf.put((byte)id);
		var tmp = uuid.getBytes("UTF-8");
		buf.putInt(tmp.length);
		buf.put(tmp);
		buf.putInt(val);
		websocket.sendBinaryMessage(buf.flip());
	}
}
