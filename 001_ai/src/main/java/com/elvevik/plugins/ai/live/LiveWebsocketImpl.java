/*
 * Bridges one browser websocket to one Gemini Live session on Vertex AI. connectionOpened builds
 * the session's settings from the subclass's prompt and tools, connects, stores the subclass's
 * LiveWebsocket as the socket's attachment and only then subscribes to the session's messages.
 * Browser audio and video come in through handleTextMessage and go to the attachment's hooks and
 * then the session. Transcriptions, audio and tool calls from the session come back through
 * onServerMessage. connectionClosed closes the session held by the attachment.
 */
package com.elvevik.plugins.ai.live;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.genai.AsyncSession;
import com.google.genai.Client;
import com.google.genai.types.AudioTranscriptionConfig;
import com.google.genai.types.Blob;
import com.google.genai.types.ClientOptions;
import com.google.genai.types.Content;
import com.google.genai.types.FunctionCall;
import com.google.genai.types.FunctionResponse;
import com.google.genai.types.HttpOptions;
import com.google.genai.types.LiveConnectConfig;
import com.google.genai.types.LiveSendRealtimeInputParameters;
import com.google.genai.types.LiveSendToolResponseParameters;
import com.google.genai.types.LiveServerMessage;
import com.google.genai.types.Modality;
import com.google.genai.types.Part;
import com.google.genai.types.Tool;
import com.elvevik.api.app.PluginWebSocketHandler;
import com.elvevik.api.app.WebSocketClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The websocket between a browser and a Gemini Live agent on Vertex AI. The browser sends its
 * camera frames and microphone audio as JSON ({"type":"video"|"audio","mimeType":...,"data":
 * base64}); they go to the connection's LiveWebsocket and on to the agent. The agent's tool calls
 * run in execute and its answers go back to it; what it says goes to the browser as TRANSCRIPT and
 * AUDIO messages, beside the handler's own messages ({"type":...,"message":...}).
 * <p>
 * Settings (system properties): elvevik.ai.vertex.baseUrl (the Vertex AI address, else the SDK's
 * own), elvevik.ai.vertex.apiKey (a Vertex AI API key, else the project, location and credentials
 * of the environment) and elvevik.ai.vertex.caCert (a PEM certificate to trust for that address,
 * else the system's).
 */
public abstract class LiveWebsocketImpl<T extends LiveWebsocket> implements PluginWebSocketHandler<T> {

	static Logger log = LoggerFactory.getLogger(LiveWebsocketImpl.class);

	/**
	 * Every session opened by connectionOpened uses this model.
	 */
	static final String MODEL = "gemini-live-2.5-flash";

	private static final ObjectMapper JSON = new ObjectMapper();

	protected abstract Tool buildTools();

	protected abstract String systemPrompt();

	protected abstract T websocketImpl(AsyncSession session, WebSocketClient<T> socket);

	/**
	 * Runs a tool call of the agent; the result is the tool's response.
	 */
	protected abstract Map<String, Object> execute(FunctionCall call, WebSocketClient<T> socket) throws IOException;

	/**
	 * Sends {"type":type,"message":message}. A failed send is logged, not thrown, so inside
	 * onServerMessage it cannot cut short the rest of that server message or its tool calls.
	 */
	protected void sendJsonMessage(WebSocketClient<T> socket, String type, String message) {
		try {
			socket.sendTextMessage(JSON.createObjectNode().put("type", type).put("message", message).toString());
		} catch (IOException | IllegalStateException e) {
			log.warn("Could not send {} to the browser: {}", type, e.getMessage());
		}
	}

	@Override
	public void connectionOpened(WebSocketClient<T> socket) throws IOException {
		// Answers come as audio only. Both input and output transcription are switched on because
		// onServerMessage writes those texts to the transcript and sends the agent's text to the
		// browser.
		var config = LiveConnectConfig.builder()
				.responseModalities(Modality.Known.AUDIO)
				.systemInstruction(Content.fromParts(Part.fromText(systemPrompt())))
				.tools(buildTools())
				.inputAudioTranscription(AudioTranscriptionConfig.builder().build())
				.outputAudioTranscription(AudioTranscriptionConfig.builder().build())
				.build();
		AsyncSession session;
		try {
			// connect returns a future, and get blocks until the session is open. Any failure,
			// including interruption, becomes an IOException, so connectionOpened ends without
			// setting an attachment.
			session = client().async.live.connect(MODEL, config).get();
		} catch (Exception e) {
			throw new IOException("Could not open the Live session", e);
		}
		// The attachment is set before receive is registered because every callback of
		// onServerMessage reads it from the socket.
		socket.setAttachment(websocketImpl(session, socket));
		session.receive(message -> onServerMessage(socket, message));
	}

	/**
	 * For each server message it handles, in order, the user's transcription, the agent's
	 * transcription, the audio parts of the model's turn, and then the tool calls. Any part that
	 * is absent is skipped through its Optional.
	 */
	private void onServerMessage(WebSocketClient<T> socket, LiveServerMessage message) {
		var live = socket.getAttachment();
		message.serverContent().ifPresent(content -> {
			// The user's speech goes only into the transcript. The agent's speech goes there and
			// to the browser as TRANSCRIPT.
			content.inputTranscription().flatMap(t -> t.text()).ifPresent(text -> live.transcribe("User", text));
			content.outputTranscription().flatMap(t -> t.text()).ifPresent(text -> {
				live.transcribe("Agent", text);
				sendJsonMessage(socket, "TRANSCRIPT", text);
			});
			// Each part with inline data is sent as one AUDIO message in base64, for example 3
			// bytes as 4 characters. Parts without data send nothing.
			content.modelTurn().flatMap(Content::parts).ifPresent(parts -> parts.forEach(part -> part.inlineData()
					.flatMap(Blob::data).ifPresent(audio -> sendJsonMessage(socket, "AUDIO", Base64.getEncoder().encodeToString(audio)))));
		});
		// Calls run one by one, and each gets its own response sent before the next call runs.
		message.toolCall().flatMap(c -> c.functionCalls()).ifPresent(calls -> {
			for (var call : calls) {
				Map<String, Object> result;
				try {
					result = execute(call, socket);
				} catch (IOException | RuntimeException e) {
					log.error("Tool {} failed", call.name().orElse(""), e);
					result = Map.of("success", false, "reason", String.valueOf(e.getMessage()));
				}
				// A call without a name is answered under the empty name, and the id is copied
				// only when the call has one.
				var response = FunctionResponse.builder().name(call.name().orElse("")).response(result);
				call.id().ifPresent(response::id);
				live.session().sendToolResponse(LiveSendToolResponseParameters.builder().functionResponses(response).build());
			}
		});
	}

	/**
	 * The payload is parsed and its data decoded before the type is checked. A missing data field
	 * reads as "" and decodes to an empty array, and a type other than audio or video is dropped.
	 * Each packet goes to the subclass hook first and then to the session.
	 */
	@Override
	public void handleTextMessage(WebSocketClient<T> socket, String payload, int payloadLength) throws IOException {
		var live = socket.getAttachment();
		var message = JSON.readTree(payload);
		var data = Base64.getDecoder().decode(message.path("data").asText());
		var mimeType = message.path("mimeType").asText();
		var blob = Blob.builder().data(data).mimeType(mimeType).build();
		switch (message.path("type").asText()) {
		case "audio":
			live.onAudioPacket(data, mimeType);
			live.session().sendRealtimeInput(LiveSendRealtimeInputParameters.builder().audio(blob).build());
			break;
		case "video":
			live.onVideoFrame(data, mimeType);
			live.session().sendRealtimeInput(LiveSendRealtimeInputParameters.builder().video(blob).build());
			break;
		default:
			break;
		}
	}

	/**
	 * Browser media arrives only as text JSON, so binary frames are ignored.
	 */
	@Override
	public void handleBinaryMessage(WebSocketClient<T> socket, ByteBuffer payload, int payloadLength) throws IOException {
	}

	@Override
	public void handleError(WebSocketClient<T> socket, Throwable exception) {
		log.warn("Live socket failed", exception);
	}

	@Override
	public void connectionClosed(WebSocketClient<T> socket, String reason) {
		// The attachment is null when connectionOpened failed before setting it, and then there is
		// no session to close.
		if (socket.getAttachment() != null) {
			socket.getAttachment().session().close();
		}
	}

	/**
	 * The system properties are read afresh on each call, and each connection gets a new client,
	 * so changes take effect for later connections.
	 */
	private static Client client() throws IOException {
		var builder = Client.builder().vertexAI(true);
		Optional.ofNullable(System.getProperty("elvevik.ai.vertex.baseUrl"))
				.ifPresent(url -> builder.httpOptions(HttpOptions.builder().baseUrl(url).build()));
		Optional.ofNullable(System.getProperty("elvevik.ai.vertex.apiKey")).ifPresent(builder::apiKey);
		var caCert = System.getProperty("elvevik.ai.vertex.caCert");
		if (caCert != null) {
			try (var in = new FileInputStream(caCert)) {
				// The key store holds just the one PEM certificate, so this client trusts only
				// that certificate's chain, not the system's authorities.
				var trust = KeyStore.getInstance(KeyStore.getDefaultType());
				trust.load(null, null);
				trust.setCertificateEntry("vertex", CertificateFactory.getInstance("X.509").generateCertificate(in));
				var factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init(trust);
				// OkHttp needs the trust manager alongside the socket factory built from the same
				// trust managers.
				var manager = (X509TrustManager) factory.getTrustManagers()[0];
				var ssl = SSLContext.getInstance("TLS");
				ssl.init(null, factory.getTrustManagers(), null);
				builder.clientOptions(ClientOptions.builder()
						.customHttpClient(new OkHttpClient.Builder().sslSocketFactory(ssl.getSocketFactory(), manager).build()).build());
			} catch (GeneralSecurityException e) {
				// Certificate and key store errors surface as IOException. A missing file is
				// already one.
				throw new IOException(e);
			}
		}
		return builder.build();
	}
}
