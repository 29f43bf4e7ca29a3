/*
 * Stand-in for Duo's cloud service (the Universal Prompt's OAuth endpoints and the Admin API user
 * look-up), reached as an HTTPS proxy on 127.0.0.1: a client CONNECTs to any Duo API host through
 * it, and it answers that host itself over TLS with a certificate it made for the host (trust
 * store getTrustStore(), password "changeit"; pin getPin()). It serves POST /oauth/v1/health_check
 * and POST /oauth/v1/token (client assertions checked with the client's secret; the id_token is
 * signed with it), and GET /admin/v1/users?username (the integration key checked) from the users
 * it was given. approve(authUrl) does what the prompt does once the user approves: it checks the
 * signed request of an authorize URL and gives the redirect back with state and duo_code; a browser
 * that opens the authorize URL on the proxy's own address (http://127.0.0.1:port/oauth/v1/...) is
 * sent back so at once.
 */
package stubs.duo;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.lang3.RandomStringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class DuoStandIn {

	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final ObjectMapper JSON = new ObjectMapper();

	private record Code(String clientId, String username, String redirectUri) {
	}

	private final ServerSocket server;
	private final SSLContext tls;
	private final Path trustStore;
	private final String pin;
	private final Map<String, String> clients = new ConcurrentHashMap<>();
	private final Map<String, String> adminKeys = new ConcurrentHashMap<>();
	private final Map<String, String> users = new ConcurrentHashMap<>();
	private final Map<String, Code> codes = new ConcurrentHashMap<>();

	private DuoStandIn(ServerSocket server, SSLContext tls, Path trustStore, String pin) {
		this.server = server;
		this.tls = tls;
		this.trustStore = trustStore;
		this.pin = pin;
	}

	/**
	 * Listens on 127.0.0.1 at the port (0: a free one), with a certificate for the API host names.
	 */
	public static DuoStandIn start(int port, String... hosts) throws Exception {
		var generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		var pair = generator.generateKeyPair();
		var name = new X500Name("CN=" + hosts[0]);
		var now = System.currentTimeMillis();
		var builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000L),
				new Date(now + 365L * 24 * 3600 * 1000), name, pair.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(
				java.util.Arrays.stream(hosts).map(h -> new GeneralName(GeneralName.dNSName, h)).toArray(GeneralName[]::new)));
		var cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
		var keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("duo", pair.getPrivate(), PASSWORD, new java.security.cert.Certificate[] { cert });
		var kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		var tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		var trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("duo", cert);
		var trustStore = Files.createTempFile("duo", ".p12");
		try (var out = Files.newOutputStream(trustStore)) {
			trusted.store(out, PASSWORD);
		}
		var pin = "sha256/" + Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded()));
		var standIn = new DuoStandIn(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), tls, trustStore, pin);
		var acceptor = new Thread(standIn::accept, "duo-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
		return standIn;
	}

	/**
	 * host:port of the proxy.
	 */
	public String getProxy() {
		return "127.0.0.1:" + server.getLocalPort();
	}

	public Path getTrustStore() {
		return trustStore;
	}

	public String getPin() {
		return pin;
	}

	/**
	 * Adds a Universal Prompt application; its client id (20 characters) is returned, and the
	 * secret (40) is under secret(clientId).
	 */
	public String addClient() {
		var id = "DI" + RandomStringUtils.secure().nextAlphanumeric(18).toUpperCase();
		clients.put(id, RandomStringUtils.secure().nextAlphanumeric(40));
		return id;
	}

	public String secret(String clientId) {
		return clients.get(clientId);
	}

	/**
	 * Adds Admin API credentials; the integration key is returned, the secret under
	 * adminSecret(key).
	 */
	public String addAdmin() {
		var id = "DI" + RandomStringUtils.secure().nextAlphanumeric(18).toUpperCase();
		adminKeys.put(id, RandomStringUtils.secure().nextAlphanumeric(40));
		return id;
	}

	public String adminSecret(String integrationKey) {
		return adminKeys.get(integrationKey);
	}

	/**
	 * A user Duo knows, with status "active", "disabled" ...
	 */
	public void addUser(String username, String status) {
		users.put(username, status);
	}

	/**
	 * The user approves the prompt the authorize URL opens: the redirect URI with its state and a
	 * one-time code.
	 */
	public String approve(String authUrl) {
		var query = params(URI.create(authUrl).getRawQuery());
		var clientId = query.get("client_id");
		var request = JWT.require(Algorithm.HMAC512(clients.get(clientId))).build().verify(query.get("request"));
		var code = UUID.randomUUID().toString().replace("-", "");
		var redirect = request.getClaim("redirect_uri").asString();
		codes.put(code, new Code(clientId, request.getClaim("duo_uname").asString(), redirect));
		return redirect + "?state=" + request.getClaim("state").asString() + "&duo_code=" + code;
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// closed
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				var socket = server.accept();
				var handler = new Thread(() -> serve(socket), "duo-stand-in-connection");
				handler.setDaemon(true);
				handler.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			var in = new BufferedInputStream(socket.getInputStream());
			var connect = line(in);
			while (!line(in).isEmpty()) {
				// the proxy request's headers
			}
			if (connect.startsWith("GET /oauth/v1/authorize?")) {
				// A browser sent here in place of the API host: the user approves at once.
				var to = approve("https://" + connect.split(" ")[1]);
				socket.getOutputStream().write(("HTTP/1.1 302 Found\r\nLocation: " + to + "\r\nContent-Length: 0\r\n"
						+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				return;
			}
			var host = connect.split(" ")[1].split(":")[0];
			socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			try (var ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, in, true)) {
				ssl.setUseClientMode(false);
				var tin = new BufferedInputStream(ssl.getInputStream());
				var request = line(tin).split(" ");
				var headers = new HashMap<String, String>();
				for (var h = line(tin); !h.isEmpty(); h = line(tin)) {
					headers.put(h.substring(0, h.indexOf(':')).toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
				}
				var body = tin.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
				var uri = URI.create(request[1]);
				var answer = answer(host, request[0], uri.getPath(),
						params("GET".equals(request[0]) ? uri.getRawQuery() : new String(body, StandardCharsets.UTF_8)), headers);
				var json = JSON.writeValueAsBytes(answer.getValue());
				ssl.getOutputStream().write(("HTTP/1.1 " + answer.getKey() + " X\r\nContent-Type: application/json\r\nContent-Length: "
						+ json.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				ssl.getOutputStream().write(json);
				ssl.getOutputStream().flush();
			}
		} catch (Exception e) {
			// the connection ends
		}
	}

	private Map.Entry<Integer, Object> answer(String host, String method, String path, Map<String, String> params,
			Map<String, String> headers) {
		switch (path) {
		case "/oauth/v1/health_check":
			if (!assertion(host, path, params)) {
				return Map.entry(400, Map.of("stat", "FAIL", "message", "invalid_client", "code", 40002));
			}
			return Map.entry(200, Map.of("stat", "OK", "response", Map.of("timestamp", System.currentTimeMillis() / 1000)));
		case "/oauth/v1/token":
			var code = codes.remove(params.getOrDefault("code", ""));
			if (!assertion(host, path, params) || code == null || !code.redirectUri().equals(params.get("redirect_uri"))
					|| !code.clientId().equals(JWT.decode(params.get("client_assertion")).getIssuer())) {
				return Map.entry(400, Map.of("error", "invalid_grant", "error_description", "The code is not valid"));
			}
			var now = System.currentTimeMillis();
			var idToken = JWT.create().withIssuer("https://" + host + path).withAudience(code.clientId())
					.withSubject(code.username()).withClaim("preferred_username", code.username())
					.withIssuedAt(new Date(now)).withExpiresAt(new Date(now + 300_000))
					.withClaim("auth_time", now / 1000)
					.withClaim("auth_result", Map.of("status", "allow", "result", "allow", "status_msg", "Login Successful"))
					.sign(Algorithm.HMAC512(clients.get(code.clientId())));
			return Map.entry(200, Map.of("id_token", idToken, "access_token", UUID.randomUUID().toString(), "expires_in", 300,
					"token_type", "Bearer"));
		case "/admin/v1/users":
			var auth = headers.getOrDefault("authorization", "");
			var credentials = auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : "";
			if (!adminKeys.containsKey(credentials.split(":")[0]) || credentials.split(":").length < 2) {
				return Map.entry(401, Map.of("stat", "FAIL", "code", 40101, "message", "Missing required request parameters"));
			}
			var username = params.get("username");
			var status = username == null ? null : users.get(username);
			return Map.entry(200, Map.of("stat", "OK", "response", status == null ? List.of()
					: List.of(Map.of("username", username, "status", status, "user_id", "DU" + Math.abs(username.hashCode())))));
		default:
			return Map.entry(404, Map.of("stat", "FAIL", "code", 40401, "message", "Resource not found"));
		}
	}

	/**
	 * The client's assertion: a JWT from the client id, for this endpoint, signed with its secret.
	 */
	private boolean assertion(String host, String path, Map<String, String> params) {
		try {
			var issuer = JWT.decode(params.get("client_assertion")).getIssuer();
			var secret = clients.get(issuer);
			return secret != null && (params.get("client_id") == null || issuer.equals(params.get("client_id")))
					&& JWT.require(Algorithm.HMAC512(secret)).withAudience("https://" + host + path).build()
							.verify(params.get("client_assertion")) != null;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static Map<String, String> params(String query) {
		var params = new HashMap<String, String>();
		for (var pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
			var kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	private static String line(InputStream in) throws IOException {
		var out = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				out.write(c);
			}
		}
		return out.toString(StandardCharsets.US_ASCII);
	}
}
