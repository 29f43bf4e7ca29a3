package com.elvevik.plugins.certificates;

import java.io.IOException;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

/**
 * The web server's HTTPS connector on the port of setting elvevik.https.port, serving the key and
 * certificate of the server's keyring, and taking them up again whenever the keyring changes.
 */
@Component
public class HttpsConnector implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

	static Logger log = LoggerFactory.getLogger(HttpsConnector.class);

	@Autowired
	private ServerKeyring keyring;

	@Value("${elvevik.https.port:8443}")
	private int port;

	private Connector connector;

	@Override
	public void customize(TomcatServletWebServerFactory factory) {
		try {
			keyring.getChain();
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		var ssl = new SSLHostConfig();
		var certificate = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.UNDEFINED);
		certificate.setCertificateKeystoreFile(keyring.getFile().toString());
		certificate.setCertificateKeystoreType(ServerKeyring.KEYSTORE_TYPE);
		certificate.setCertificateKeystorePassword(keyring.getPassword());
		certificate.setCertificateKeyAlias(ServerKeyring.ALIAS);
		ssl.addCertificate(certificate);

		connector = new Connector(TomcatServletWebServerFactory.DEFAULT_PROTOCOL);
		connector.setPort(port);
		connector.setScheme("https");
		connector.setSecure(true);
		var protocol = (AbstractHttp11Protocol<?>) connector.getProtocolHandler();
		protocol.setSSLEnabled(true);
		protocol.addSslHostConfig(ssl);
		if (factory.getAddress() != null) {
			protocol.setAddress(factory.getAddress());
		}
		factory.addAdditionalTomcatConnectors(connector);
		keyring.onChange(this::reload);
	}

	/**
	 * Makes the connector read the keystore again, for new connections.
	 */
	void reload() {
		if (connector != null && connector.getState().isAvailable()) {
			((AbstractHttp11Protocol<?>) connector.getProtocolHandler()).reloadSslHostConfigs();
			log.info("HTTPS connector on port {} took up the new certificate", getLocalPort());
		}
	}

	/**
	 * The port the connector listens on (the chosen one where the setting is 0).
	 */
	public int getLocalPort() {
		return connector == null ? -1 : connector.getLocalPort();
	}
}
