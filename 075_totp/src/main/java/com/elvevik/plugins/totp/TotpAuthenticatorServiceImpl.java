/*
 * Supplies TOTP secrets from the googleauth library and builds the registration QR image. The
 * image encodes an otpauth URI made from the configured issuer, the username and the secret. At
 * startup it registers two authenticator page classes against their provider beans, taken from the
 * application context.
 */
package com.elvevik.plugins.totp;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.user.User;
import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TotpAuthenticatorServiceImpl implements TotpAuthenticatorService, StartupAware {

	public static final String GOOGLE_AUTHENTICATOR_UUID = "97c67079-edcc-4a4b-8e27-c1d57887c47f";
	public static final String MICROSOFT_AUTHENTICATOR_UUID = "ce0da89a-7287-4c75-8baa-eddb2d42a696";
	public static final String GOOGLE_AUTHENTICATOR_RESOURCE_KEY = "googleAuthenticator";
	public static final String MICROSOFT_AUTHENTICATOR_RESOURCE_KEY = "microsoftAuthenticator";
	
	@Autowired
	private SingletonObjectDatabase<TotpConfiguration> configDatabase;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Override
	public String generateSecretKey() {
		// Each call creates a new authenticator, and createCredentials yields a new random key,
		// returned in its encoded string form.
		GoogleAuthenticator authenticator = new GoogleAuthenticator();
		GoogleAuthenticatorKey key = authenticator.createCredentials();
		return key.getKey();
	}

	@Override
	public byte[] generateRegistrationQR(String secretKey, User user) throws IOException {
		
		try {
			
			TotpConfiguration config = configDatabase.getObject(TotpConfiguration.class);
			
		     // URLEncoder writes spaces as + but the URI needs %20, so each part is encoded and
		     // then fixed up. For example, issuer Elvevik and username "a b" give the label
		     // Elvevik%3Aa%20b.
		     BitMatrix matrix = new MultiFormatWriter().encode(
		    		 "otpauth://totp/" + URLEncoder.encode(config.getIssuer() + ":" + user.getUsername(), "UTF-8").replace("+", "%20") + 
		    		 "?secret=" + URLEncoder.encode(secretKey, "UTF-8").replace("+", "%20") + 
		    		 "&issuer=" + URLEncoder.encode(config.getIssuer(), "UTF-8").replace("+", "%20"), BarcodeFormat.QR_CODE,
		    		 256,
		    		 256);
		     try(ByteArrayOutputStream out = new ByteArrayOutputStream()) {
		    	 // The matrix is rendered as a 256 by 256 PNG into memory and returned as bytes.
		    	 MatrixToImageWriter.writeToStream(matrix, "png", out);
		    	 return out.toByteArray();
		     }
			     
		     
		} catch(WriterException e) {
			// The encoder's failure is wrapped so callers only deal with IOException.
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void onApplicationStartup() {
		
		// Each provider bean is bound to the page class that serves it, so both beans must exist
		// when startup runs.
		authenticationService.registerAuthenticationPage(
				ApplicationServiceImpl.getInstance().getBean(GoogleAuthenticationProvider.class), 
				GoogleAuthenticatorPage.class);

		authenticationService.registerAuthenticationPage(
				ApplicationServiceImpl.getInstance().getBean(MicrosoftAuthenticationProvider.class), 
				MicrosoftAuthenticatorPage.class);
	}

}
