/*
 * Stand-in for the licence store (the vendor's licence server that 027's licence refresh posts to,
 * over HTTPS): a server on 127.0.0.1 that refuses every call. Whatever it is asked (POST
 * /app/api/register or anything else) it answers 403 with {"success":false,...} and never hands out
 * a licence key. Its certificate is made at start for 127.0.0.1; getClientContext() trusts it, and
 * getTrustStore() is a PKCS12 file holding it (password "changeit") for a program in another JVM
 * (-Djavax.net.ssl.trustStore=...). The program finds it through the system property
 * elvevik.licenseServer=127.0.0.1:<port>.
 */
package stubs.licensestore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class LicenseStore {

	private static final char[] PASSWORD = "changeit".toCharArray();

	private static final byte[] REFUSAL = "{\"success\":false,\"message\":\"The licence store refuses this request.\"}"
			.getBytes(StandardCharsets.UTF_8);

	private final HttpsServer server;
	private final SSLContext clientContext;
	private final Path trustStore;

	private LicenseStore(HttpsServer server, SSLContext clientContext, Path trustStore) {
		this.server = server;
		this.clientContext = clientContext;
		this.trustStore = trustStore;
	}

	/**
	 * Starts the store on 127.0.0.1 at the port (0: a free one).
	 */
	public static LicenseStore start(int port) throws Exception {
		var certificate = certificate();
		var keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("store", certificate.key(), PASSWORD, new X509Certificate[] { certificate.cert() });
		var kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		var serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);

		var trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("store", certificate.cert());
		var tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		var clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, tmf.getTrustManagers(), null);
		var trustStore = Files.createTempFile("licensestore", ".p12");
		try (var out = Files.newOutputStream(trustStore)) {
			trusted.store(out, PASSWORD);
		}

		var server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		server.createContext("/", LicenseStore::refuse);
		server.start();
		return new LicenseStore(server, clientContext, trustStore);
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(403, REFUSAL.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(REFUSAL);
		}
	}

	private record Certificate(PrivateKey key, X509Certificate cert) {
	}

	private static Certificate certificate() throws Exception {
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
		return new Certificate(pair.getPrivate(), cert);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * A TLS context that trusts this store's certificate.
	 */
	public SSLContext getClientContext() {
		return clientContext;
	}

	public Path getTrustStore() {
		return trustStore;
	}

	public void stop() {
		server.stop(0);
	}
}
