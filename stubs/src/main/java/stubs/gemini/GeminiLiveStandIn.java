/*
 * Stand-in for the Gemini Live API of Vertex AI (BidiGenerateContent over a websocket) on 127.0.0.1,
 * over TLS with a certificate it makes for that address; reached through the settings
 * elvevik.ai.vertex.baseUrl, elvevik.ai.vertex.caCert (the certificate's PEM file) and
 * elvevik.ai.vertex.apiKey (any key; a connection without one is refused). No model: the agent of
 * a session works from its setup. Once the user speaks (audio comes in) it calls the declared tools
 * in the order its system instruction gives them (a line "a -> 3x b -> c" gives order and counts,
 * else the order in which the instruction first names them), each call as soon as the last one's
 * response is in. A response holding a false value is a failure: the call is made again after a
 * pause, up to ten times, then the agent gives up. The tools the instruction names on a line saying
 * "fail" and on one saying "pass" are the last step: the passing one where no step failed and
 * every score the tools returned is at least the lowest threshold (0.xx) the instruction names,
 * else the failing one. What the agent says (its output transcription) tells each step.
 */
package stubs.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import stubs.ai.ModelLogic;

public class GeminiLiveStandIn extends WebSocketServer {

	private static final char[] PASSWORD = "stand-in".toCharArray();
	private static final Pattern TOOL_COUNT = Pattern.compile("(?:(\\d+)x\\s*)?(\\w+)"), THRESHOLD = Pattern.compile("\\b0\\.\\d+");
	private static final int TRIES = 10;
	private static final long PAUSE_MILLIS = 1000;

	private final Path caCert;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		var t = new Thread(r, "gemini-live-stand-in");
		t.setDaemon(true);
		return t;
	});
	private final CountDownLatch started = new CountDownLatch(1);

	private GeminiLiveStandIn(int port, Path caCert) {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.caCert = caCert;
	}

	/**
	 * Listens on 127.0.0.1 at the port (0: a free one).
	 */
	public static GeminiLiveStandIn start(int port) throws Exception {
		var generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		var pair = generator.generateKeyPair();
		var name = new X500Name("CN=127.0.0.1");
		var now = System.currentTimeMillis();
		var builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000L),
				new Date(now + 365L * 24 * 3600 * 1000), name, pair.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		var cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
		var keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("live", pair.getPrivate(), PASSWORD, new java.security.cert.Certificate[] { cert });
		var kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		var tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		var pem = Files.createTempFile("gemini-live", ".pem");
		Files.writeString(pem, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
				.encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
		var server = new GeminiLiveStandIn(port, pem);
		server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
		server.setReuseAddr(true);
		server.start();
		server.started.await(10, TimeUnit.SECONDS);
		return server;
	}

	/**
	 * The base URL of the Vertex AI API served.
	 */
	public String getUrl() {
		return "https://127.0.0.1:" + getPort();
	}

	/**
	 * The PEM file of the certificate the stand-in serves.
	 */
	public Path getCaCert() {
		return caCert;
	}

	public void shutdown() throws InterruptedException {
		stop(1000);
	}

	@Override
	public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
			throws InvalidDataException {
		if (StringUtils.isBlank(request.getFieldValue("x-goog-api-key"))) {
			throw new InvalidDataException(401, "No API key was given.");
		}
		if (!request.getResourceDescriptor().endsWith("/BidiGenerateContent")) {
			throw new InvalidDataException(404, "No such path " + request.getResourceDescriptor());
		}
		return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		try {
			var json = ModelLogic.JSON.readTree(message);
			if (json.has("setup")) {
				conn.setAttachment(new Agent(conn, json.get("setup")));
				conn.send("{\"setupComplete\":{}}");
				return;
			}
			Agent agent = conn.getAttachment();
			if (agent == null) {
				return;
			}
			var input = field(json, "realtimeInput");
			if (input.has("audio") || field(input, "mediaChunks").findValuesAsText("mimeType").stream().anyMatch(t -> t.startsWith("audio/"))) {
				agent.heard();
			} else if (!field(json, "toolResponse").isMissingNode()) {
				for (var response : field(field(json, "toolResponse"), "functionResponses")) {
					agent.answered(response.path("name").asText(), response.path("response"));
				}
			}
		} catch (IOException e) {
			conn.close(1007, e.getMessage());
		}
	}

	/**
	 * The member of that name, written in camel case or (as the SDK sends some) in snake case.
	 */
	private static JsonNode field(JsonNode node, String name) {
		return node.has(name) ? node.get(name) : node.path(name.replaceAll("([A-Z])", "_$1").toLowerCase());
	}

	/**
	 * The agent of one session.
	 */
	private class Agent {

		private record Step(String tool, int times) {
		}

		private final WebSocket conn;
		private final List<Step> steps = new ArrayList<>();
		private final List<Double> scores = new ArrayList<>();
		private String passTool, failTool;
		private final double threshold;
		private boolean started, failed;
		private int step, done, tries, calls;

		Agent(WebSocket conn, JsonNode setup) {
			this.conn = conn;
			var instruction = new StringBuilder();
			setup.path("systemInstruction").path("parts").forEach(p -> instruction.append(p.path("text").asText()));
			var tools = new ArrayList<String>();
			setup.path("tools").forEach(t -> t.path("functionDeclarations").forEach(f -> tools.add(f.path("name").asText())));
			var lines = instruction.toString().split("\n");
			for (var line : lines) {
				var named = tools.stream().filter(t -> at(line, t) >= 0).toList();
				if (named.size() == 1 && line.toLowerCase().contains("fail")) {
					failTool = named.get(0);
				} else if (named.size() == 1 && line.toLowerCase().contains("pass")) {
					passTool = named.get(0);
				}
			}
			if (passTool == null || failTool == null) {
				passTool = failTool = null;
			}
			for (var line : lines) {
				if (line.contains("->") && steps.isEmpty()) {
					for (var part : line.split("->")) {
						var m = TOOL_COUNT.matcher(part.replaceAll(".*:", "").trim());
						if (m.lookingAt() && tools.contains(m.group(2))) {
							steps.add(new Step(m.group(2), m.group(1) == null ? 1 : Integer.parseInt(m.group(1))));
						}
					}
				}
			}
			if (steps.isEmpty()) {
				var text = instruction.toString();
				tools.stream().filter(t -> at(text, t) >= 0 && !t.equals(passTool) && !t.equals(failTool))
						.sorted((a, b) -> Integer.compare(at(text, a), at(text, b)))
						.forEach(t -> steps.add(new Step(t, 1)));
			}
			threshold = THRESHOLD.matcher(instruction).results().mapToDouble(r -> Double.parseDouble(r.group())).min().orElse(0.5);
		}

		/**
		 * Where the text first names the tool (as a word), -1 where it does not.
		 */
		private static int at(String text, String tool) {
			var m = Pattern.compile("\\b" + tool + "\\b").matcher(text);
			return m.find() ? m.start() : -1;
		}

		synchronized void heard() {
			if (!started) {
				started = true;
				next();
			}
		}

		synchronized void answered(String tool, JsonNode response) {
			var failure = false;
			for (var it = response.fields(); it.hasNext();) {
				var field = it.next();
				failure |= field.getValue().isBoolean() && !field.getValue().asBoolean();
				if (field.getKey().equals("score") && field.getValue().isNumber()) {
					scores.add(field.getValue().asDouble());
				}
			}
			say(tool + ": " + response.path("reason").asText(failure ? "failed" : "done"));
			if (step >= steps.size()) {
				say("That is all.");
				turnComplete();
			} else if (failure && ++tries < TRIES) {
				timer.schedule(this::call, PAUSE_MILLIS, TimeUnit.MILLISECONDS);
			} else {
				failed |= failure;
				if (failure || ++done >= steps.get(step).times()) {
					step = failure ? steps.size() : step + 1;
					done = 0;
				}
				tries = 0;
				next();
			}
		}

		private void next() {
			if (step < steps.size()) {
				call();
			} else if (passTool != null) {
				var pass = !failed && scores.stream().allMatch(s -> s >= threshold);
				say(pass ? "Verified." : "Denied.");
				send(pass ? passTool : failTool);
				step = steps.size();
			} else {
				say(failed ? "I could not finish." : "That is all.");
				turnComplete();
			}
		}

		private synchronized void call() {
			if (conn.isOpen()) {
				send(steps.get(step).tool());
			}
		}

		private void send(String tool) {
			var message = ModelLogic.JSON.createObjectNode();
			var call = message.putObject("toolCall").putArray("functionCalls").addObject();
			call.put("id", "call-" + ++calls).put("name", tool).putObject("args");
			conn.send(message.toString());
		}

		private void say(String text) {
			var message = ModelLogic.JSON.createObjectNode();
			ObjectNode content = message.putObject("serverContent");
			content.putObject("outputTranscription").put("text", text);
			conn.send(message.toString());
		}

		private void turnComplete() {
			conn.send("{\"serverContent\":{\"turnComplete\":true}}");
		}
	}
}
