/*
 * Turns a message id, or a given MessageContent, into a sent message. For an id, send first looks
 * up the template. The content-based sendMessage fills the ${name} tokens in subject and text and
 * wraps the text in this thread's override HTMLTemplate if one is set. Then, acting as the given
 * tenant, it hands the message either to EmailNotificationService or, while this thread has the
 * cloud service on, to the messaging relay, one recipient at a time. The two ThreadLocal switches
 * hold per thread, so each set or enable needs its clear or disable on the same thread, as the
 * tests do in finally blocks.
 */
package com.elvevik.plugins.templates;

import com.elvevik.api.app.PropertyService;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.email.EmailAttachment;
import com.elvevik.plugins.email.EmailNotificationService;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.sms.hosted.HostedSMSConfiguration;
import com.elvevik.utils.FileUtils;
import com.elvevik.utils.ITokenResolver;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends messages made from templates: the MessageTemplate of that id, filled from the resolver,
 * mailed to the recipients. Where none of that id is stored, the default shipped beside the
 * sending part's code is used: the resource message-templates/<id>.txt, its first line the
 * subject, the rest the text.
 *
 * @throws com.elvevik.api.entity.ObjectNotFoundException (all sendMessage by id) where there is no
 *         template of that id, stored or shipped
 */
@Service
public class MessageService {

	/**
	 * A token is ${ followed by word characters, dots or hyphens and a closing brace, for example
	 * ${ticketId} or ${user.first-name}; group 1 is the name looked up in the resolver.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\$\\{([\\w.-]+)\\}");

	/**
	 * Where the message text goes in an HTMLTemplate.
	 */
	public static final String CONTENT_TOKEN = "${htmlContent}";

	@Autowired
	private TenantAwareObjectDatabase<MessageTemplate> templateDatabase;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private EmailNotificationService emailService;

	@Autowired
	private SystemSingletonObjectDatabase<HostedSMSConfiguration> hostedConfig;

	@Autowired
	private PropertyService propertyService;

	@Autowired
	private ProductService productService;

	/**
	 * Set only through setOverrideTemplate and enableCloudService; a thread that never sets them
	 * reads null, which means no frame and plain e-mail.
	 */
	private final ThreadLocal<HTMLTemplate> overrideTemplate = new ThreadLocal<>();
	private final ThreadLocal<Boolean> cloudService = new ThreadLocal<>();

	public void sendMessage(String messageId, ITokenResolver resolver, RecipientHolder recipient,
			EmailAttachment... attachments) {
		// All id-based overloads end in send; those without a Tenant argument take the tenant
		// current on the calling thread.
		send(messageId, tenantService.getCurrentTenant(), null, resolver, List.of(recipient), attachments);
	}

	public void sendMessage(String messageId, ITokenResolver resolver, Collection<RecipientHolder> recipients,
			EmailAttachment... attachments) {
		send(messageId, tenantService.getCurrentTenant(), null, resolver, recipients, attachments);
	}

	public void sendMessage(String messageId, RecipientHolder replyTo, ITokenResolver resolver,
			Collection<RecipientHolder> recipients, EmailAttachment... attachments) {
		send(messageId, tenantService.getCurrentTenant(), replyTo, resolver, recipients, attachments);
	}

	public void sendMessage(String messageId, Tenant tenant, ITokenResolver resolver,
			Collection<RecipientHolder> recipients, EmailAttachment... attachments) {
		send(messageId, tenant, null, resolver, recipients, attachments);
	}

	public void sendMessage(String messageId, Tenant tenant, RecipientHolder replyTo, ITokenResolver resolver,
			Collection<RecipientHolder> recipients, EmailAttachment... attachments) {
		send(messageId, tenant, replyTo, resolver, recipients, attachments);
	}

	public void sendMessage(String messageId, Tenant tenant, ITokenResolver resolver, String email, String name) {
		// Unlike the other overloads, this one takes the e-mail first and the name second, and
		// passes them to RecipientHolder as name then email.
		send(messageId, tenant, null, resolver, List.of(new RecipientHolder(name, email)));
	}

	/**
	 * Sends that content (not a stored template), as the tenant; html tells whether its text is
	 * HTML.
	 */
	public void sendMessage(MessageContent message, Tenant tenant, ITokenResolver resolver,
			Collection<RecipientHolder> recipients, boolean html, String replyToName, String replyToEmail,
			EmailAttachment... attachments) {
		var subject = fill(message.getSubject(), resolver);
		var text = fill(message.getHtmlText(), resolver);
		var frame = overrideTemplate.get();
		// A frame is applied only to HTML text and only when its html is not blank, so a blank
		// frame leaves the text unframed.
		if (html && frame != null && StringUtils.isNotBlank(frame.getHtml())) {
			// The frame is filled first, and fill leaves ${htmlContent} in place when the resolver
			// has no such token, so it survives to be replaced by the already filled text.
			text = fill(frame.getHtml(), resolver).replace(CONTENT_TOKEN, text);
		}
		// Copied to a final local so the lambda below can use it.
		var body = text;
		tenantService.executeAs(tenant, () -> {
			// Boolean.TRUE.equals treats the null of an unset ThreadLocal as off.
			if (Boolean.TRUE.equals(cloudService.get())) {
				// The relay gets one post per recipient, each carrying just that address.
				for (var recipient : recipients) {
					sendThroughRelay(subject, body, recipient.getEmail(), replyToName, replyToEmail);
				}
				return null;
			}
			emailService.sendEmail(subject, body, replyToName, replyToEmail, recipients.toArray(new RecipientHolder[0]),
					html, attachments);
			return null;
		});
	}

	/**
	 * Frames the messages this thread sends in that HTML template until clearOverrideTemplate.
	 */
	public void setOverrideTemplate(HTMLTemplate template) {
		overrideTemplate.set(template);
	}

	public void clearOverrideTemplate() {
		overrideTemplate.remove();
	}

	/**
	 * Sends the messages of this thread through the cloud messaging service until
	 * disableCloudService: the messaging relay of the hosted SMS settings, as their SMS go.
	 */
	public void enableCloudService() {
		cloudService.set(true);
	}

	public void disableCloudService() {
		cloudService.remove();
	}

	/**
	 * Posts the message to the relay's /email for this program's messaging account, signed with the
	 * hosted SMS settings' key over "subject|body|nonce"; a refusal is thrown with the relay's
	 * message.
	 */
	private void sendThroughRelay(String subject, String body, String email, String replyToName, String replyToEmail)
			throws IOException, InterruptedException {
		var config = hostedConfig.getObject(HostedSMSConfiguration.class);
		// The relay account id is read per tenant only when the JVM flag
		// elvevik.useTenantMessagingAccounts is true, and from the system properties otherwise.
		// The first call saves a random UUID as the default, and later calls reuse it.
		var account = Boolean.getBoolean("elvevik.useTenantMessagingAccounts")
				? propertyService.getStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString())
				: propertyService.getSystemStringOrSaveDefault("messaging.uuid", UUID.randomUUID().toString());
		var nonce = new SecureRandom().nextLong();
		// The signed text joins subject, body and nonce with vertical bars; for subject "Code",
		// body "123456" and nonce 42 it is "Code|123456|42" in UTF-8.
		var data = String.format("%s|%s|%d", subject, body, nonce).getBytes(StandardCharsets.UTF_8);
		var signer = new Ed25519Signer();
		// The hosted settings keep the Ed25519 private key as URL-safe Base64; the key bytes are
		// read from offset 0 of the decoded array.
		signer.init(true, new Ed25519PrivateKeyParameters(Base64.getUrlDecoder().decode(config.getPrivateKey()), 0));
		signer.update(data, 0, data.length);
		var form = new LinkedHashMap<String, String>();
		form.put("subject", subject);
		form.put("body", body);
		form.put("signature", Base64.getUrlEncoder().encodeToString(signer.generateSignature()));
		form.put("nonce", String.valueOf(nonce));
		form.put("account", account);
		form.put("name", tenantService.getCurrentTenant().getName());
		form.put("product", productService.getProductName());
		form.put("emailAddresses", email);
		form.put("replyToName", replyToName);
		form.put("replyToEmail", replyToEmail);
		// Entries with a null value, such as an absent reply-to, are left out of the form rather
		// than sent as empty fields.
		var encoded = form.entrySet().stream().filter(e -> e.getValue() != null)
				.map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
		var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(FileUtils.checkEndsWithSlash(config.getUrl()) + "email"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(encoded)).build(),
				HttpResponse.BodyHandlers.ofString());
		// Only a 200 answer is parsed as JSON. Any other status throws with that status code; a
		// 200 whose success field is not true throws with the relay's message field.
		var reply = response.statusCode() == 200 ? new ObjectMapper().readTree(response.body()) : null;
		if (reply == null || !reply.path("success").asBoolean()) {
			throw new IllegalStateException(reply == null ? "The messaging relay answered " + response.statusCode()
					: reply.path("message").asText());
		}
	}

	private void send(String messageId, Tenant tenant, RecipientHolder replyTo, ITokenResolver resolver,
			Collection<RecipientHolder> recipients, EmailAttachment... attachments) {
		var template = getTemplate(messageId, tenant);
		// A stored or shipped template is always sent as HTML, so the override frame can apply to
		// it.
		sendMessage(template, tenant, resolver, recipients, true, replyTo == null ? null : replyTo.getName(),
				replyTo == null ? null : replyTo.getEmail(), attachments);
	}

	private MessageTemplate getTemplate(String messageId, Tenant tenant) {
		try {
			// The lookup order is the given tenant's own template, then the system tenant's, then
			// the shipped resource; a system tenant skips the second step because the first
			// already searched there.
			return tenantService.executeAs(tenant, () -> templateDatabase.get(messageId, MessageTemplate.class));
		} catch (ObjectNotFoundException e) {
			if (!tenant.isSystem()) {
				try {
					return tenantService.asSystem(() -> templateDatabase.get(messageId, MessageTemplate.class));
				} catch (ObjectNotFoundException notInSystem) {
					// the shipped default below
				}
			}
			// The first ObjectNotFoundException is handed on so it can be thrown as it was if no
			// shipped file exists either.
			return getDefaultTemplate(messageId, e);
		}
	}

	private static MessageTemplate getDefaultTemplate(String messageId, ObjectNotFoundException notFound) {
		try (var in = MessageService.class.getResourceAsStream("/message-templates/" + messageId + ".txt")) {
			if (in == null) {
				throw notFound;
			}
			var text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			var template = new MessageTemplate();
			template.setUuid(messageId);
			// Everything up to the first newline is the subject. A file "Welcome\n<p>Hi</p>" gives
			// the subject "Welcome" and the text "<p>Hi</p>"; a file with no newline gives the
			// whole file as subject and an empty text.
			template.setSubject(StringUtils.substringBefore(text, "\n").trim());
			template.setHtmlText(StringUtils.substringAfter(text, "\n").trim());
			return template;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The text with each ${name} replaced by that token of the resolver; a name the resolver does
	 * not have stays as written.
	 */
	private static String fill(String text, ITokenResolver resolver) {
		// A null subject or text becomes an empty string rather than a null passed on to the
		// mailer.
		if (text == null) {
			return "";
		}
		// Without a resolver, every token stays as written.
		var data = resolver == null ? Map.<String, Object>of() : resolver.getData();
		Matcher m = TOKEN.matcher(text);
		var b = new StringBuilder();
		while (m.find()) {
			// A name the resolver has but maps to null becomes an empty string; a name it lacks
			// keeps its ${name} text.
			var replacement = data.containsKey(m.group(1)) ? Objects.toString(data.get(m.group(1)), "") : m.group();
			// quoteReplacement keeps $ and backslash in values literal, as in a value "Ann $1 \"
			// that the test checks.
			m.appendReplacement(b, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(b);
		return b.toString();
	}
}
