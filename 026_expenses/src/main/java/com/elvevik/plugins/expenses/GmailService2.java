/*
 * Wraps the Google OAuth 2.0 client and the Gmail API for the expense scan. getAuthorizationUrl
 * sends the user to Google, and exchangeCodeForToken swaps the returned code for tokens.
 * getUserInfo then reads the account's e-mail and name. Later, getCredentialWithRefreshToken
 * builds a credential from a stored refresh token, which is used to list messages, fetch each one
 * in full and flatten it with extractMessageDetails. Each call reads the client id, secret and
 * redirect domain again from the stored configuration, and every address passes through url(). The
 * HTTP transport and JSON factory are created once per instance and shared by all calls.
 */
package com.elvevik.plugins.expenses;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.elvevik.api.db.SingletonObjectDatabase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Google sign-in (OAuth 2.0 with offline access) and reading of a Gmail inbox through the Gmail API,
 * with the client id and secret of GmailSystemConfiguration. The system property elvevik.gmail.url,
 * where set, is the one address of Google's sign-in, user info and Gmail API; else Google's own.
 */
@Service
public class GmailService2 {

	public static final String URL = "elvevik.gmail.url";

	static final List<String> SCOPES = List.of("https://www.googleapis.com/auth/gmail.readonly", "email", "profile");

	private final NetHttpTransport transport = new NetHttpTransport();
	private final GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

	@Autowired
	private SingletonObjectDatabase<GmailSystemConfiguration> gmailConfig;

	private static String url(String path, String google) {
		var base = System.getProperty(URL);
		return StringUtils.isBlank(base) ? google : StringUtils.removeEnd(base, "/") + path;
	}

	private GmailSystemConfiguration config() {
		return gmailConfig.getObject(GmailSystemConfiguration.class);
	}

	private String redirectUri() {
		return String.format("https://%s/app/api/gmail/callback", config().getRedirectDomain());
	}

	public String getAuthorizationUrl() {
		// Offline access together with prompt=consent makes Google return a refresh token on this
		// sign-in, which the later scans depend on.
		return new GoogleAuthorizationCodeRequestUrl(url("/o/oauth2/auth", GoogleOAuthConstants.AUTHORIZATION_SERVER_URL),
				config().getClientId(), redirectUri(), SCOPES).setAccessType("offline").set("prompt", "consent").build();
	}

	public TokenResponse exchangeCodeForToken(String code) throws IOException {
		var config = config();
		return new GoogleAuthorizationCodeTokenRequest(transport, jsonFactory,
				url("/token", GoogleOAuthConstants.TOKEN_SERVER_URL), config.getClientId(), config.getClientSecret(), code,
				redirectUri()).execute();
	}

	/**
	 * The e-mail address and name of the user the tokens were given for.
	 */
	public Map<String, String> getUserInfo(TokenResponse tokens) throws IOException {
		// The credential takes the access token from the exchange, so the user-info request goes
		// out with that bearer token.
		var credential = credential().setFromTokenResponse(tokens);
		var info = transport.createRequestFactory(credential)
				.buildGetRequest(new GenericUrl(url("/oauth2/v2/userinfo", "https://www.googleapis.com/oauth2/v2/userinfo")))
				.setParser(jsonFactory.createJsonObjectParser()).execute().parseAs(HashMap.class);
		var result = new HashMap<String, String>();
		// Only email and name are copied. A key missing from the response leaves null in the map,
		// and a non-string value fails the cast.
		result.put("email", (String) info.get("email"));
		result.put("name", (String) info.get("name"));
		return result;
	}

	/**
	 * A credential that gets its access token from the refresh token when first used.
	 */
	public Credential getCredentialWithRefreshToken(String refreshToken) {
		// The later refresh goes to url("/token") and authenticates with the client id and secret
		// read when this credential is built.
		return credential().setRefreshToken(refreshToken);
	}

	private Credential credential() {
		// ClientParametersAuthentication sends the id and secret as form parameters of each token
		// request.
		var config = config();
		return new Credential.Builder(BearerToken.authorizationHeaderAccessMethod()).setTransport(transport)
				.setJsonFactory(jsonFactory).setTokenServerEncodedUrl(url("/token", GoogleOAuthConstants.TOKEN_SERVER_URL))
				.setClientAuthentication(new ClientParametersAuthentication(config.getClientId(), config.getClientSecret()))
				.build();
	}

	private Gmail gmail(Credential credential) {
		// The root URL also goes through url(), so with the property set all Gmail API calls go to
		// base + "/". A new Gmail client is built on every call.
		return new Gmail.Builder(transport, jsonFactory, credential).setRootUrl(url("/", Gmail.DEFAULT_ROOT_URL))
				.setApplicationName("Expenses").build();
	}

	/**
	 * The inbox's messages that match the Gmail search query (ids and threads only).
	 */
	public ListMessagesResponse readMessages(Credential credential, String query) throws IOException {
		// Returns one page of results; a next page token in the response is not followed here. The
		// query is Gmail search syntax, passed on unchanged.
		return gmail(credential).users().messages().list("me").setQ(query).execute();
	}

	public Message getFullMessage(Credential credential, String id) throws IOException {
		// The full format returns the parsed MIME tree with headers and body parts, which
		// extractMessageDetails walks.
		return gmail(credential).users().messages().get("me", id).setFormat("full").execute();
	}

	/**
	 * The subject, sender and date of the message, its text and HTML bodies (keys text/plain and
	 * text/html) and each attachment's content (base64url) under its file name.
	 */
	public MessageDetails extractMessageDetails(Credential credential, Message message) throws IOException {
		var content = new HashMap<String, String>();
		var filenames = new ArrayList<String>();
		collectParts(credential, message, message.getPayload(), content, filenames);
		// A missing header becomes an empty string, and a missing internal date becomes the epoch,
		// new Date(0), rather than null.
		return new MessageDetails(header(message, "Subject"), header(message, "From"), content, filenames,
				new Date(Objects.requireNonNullElse(message.getInternalDate(), 0L)));
	}

	private void collectParts(Credential credential, Message message, MessagePart part, Map<String, String> content,
			List<String> filenames) throws IOException {
		if (Objects.isNull(part)) {
			return;
		}
		var body = part.getBody();
		// Any part with a file name counts as an attachment, whatever its MIME type, so a named
		// text/html part is stored under its file name and not under text/html.
		if (StringUtils.isNotBlank(part.getFilename()) && Objects.nonNull(body)) {
			// When the body has an attachment id, the data is fetched with a separate request for
			// each attachment; otherwise the inline data is used. Both stay base64url text, not
			// decoded.
			var data = Objects.nonNull(body.getAttachmentId())
					? gmail(credential).users().messages().attachments().get("me", message.getId(), body.getAttachmentId())
							.execute().getData()
					: body.getData();
			// A repeated file name overwrites the earlier content, while filenames lists the name
			// twice.
			content.put(part.getFilename(), data);
			filenames.add(part.getFilename());
		} else if (("text/plain".equals(part.getMimeType()) || "text/html".equals(part.getMimeType()))
				&& Objects.nonNull(body) && Objects.nonNull(body.getData())) {
			// putIfAbsent keeps the first text/plain and the first text/html body met in
			// depth-first order, so a later body of the same type in a nested multipart does not
			// replace it.
			content.putIfAbsent(part.getMimeType(),
					new String(Base64.getUrlDecoder().decode(body.getData()), StandardCharsets.UTF_8));
		}
		// Children are visited after the part itself, even when that part was taken as an
		// attachment.
		if (Objects.nonNull(part.getParts())) {
			for (var child : part.getParts()) {
				collectParts(credential, message, child, content, filenames);
			}
		}
	}

	private static String header(Message message, String name) {
		if (Objects.nonNull(message.getPayload()) && Objects.nonNull(message.getPayload().getHeaders())) {
			for (var header : message.getPayload().getHeaders()) {
				// Names are compared without case, and the first matching header wins.
				if (name.equalsIgnoreCase(header.getName())) {
					return header.getValue();
				}
			}
		}
		return "";
	}
}
