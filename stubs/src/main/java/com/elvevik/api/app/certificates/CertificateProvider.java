/*
 * Stand-in for the platform that loads these plug-ins: a plug-in that supplies the key store of a
 * host name's certificate from a place of its own (null where it has none).
 */
package com.elvevik.api.app.certificates;

import java.security.KeyStore;

public interface CertificateProvider {

	KeyStore loadCertificate(String name, String alias, char[] password);
}
