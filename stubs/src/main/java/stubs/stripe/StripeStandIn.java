/*
 * Stand-in for Stripe's API (v1), which 040_orders, 065_subscriptions and 033_licensing call
 * through the Stripe SDK: customers, products, prices, coupons, checkout sessions, billing portal
 * sessions, subscriptions, subscription items' usage records, invoices and webhook endpoints, kept in memory
 * on 127.0.0.1 over plain HTTP. A call without a bearer secret key is refused (401). A checkout
 * session's url is a page here whose one button completes the session without payment: the
 * session ends "complete" and "unpaid" (a subscription "incomplete"), and the stand-in sends the
 * signed events (checkout.session.completed, customer.subscription.created) to every webhook
 * endpoint registered with POST /v1/webhook_endpoints or addWebhook. Nothing here takes a payment;
 * only a test, by overriding paymentStatus, has a session paid. The program finds it through the
 * SDK's API base, system property elvevik.stripe.apiBase=http://127.0.0.1:<port>.
 */
package stubs.stripe;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.stripe.Stripe;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class StripeStandIn {

	private static final ObjectMapper JSON = new ObjectMapper();

	/** Object type and id prefix by path under /v1/. */
	private static final Map<String, String[]> TYPES = Map.of("customers", new String[] { "customer", "cus" },
			"products", new String[] { "product", "prod" }, "prices", new String[] { "price", "price" }, "coupons",
			new String[] { "coupon", "co" }, "checkout/sessions", new String[] { "checkout.session", "cs" },
			"billing_portal/sessions", new String[] { "billing_portal.session", "bps" }, "subscriptions",
			new String[] { "subscription", "sub" }, "invoices", new String[] { "invoice", "in" }, "webhook_endpoints",
			new String[] { "webhook_endpoint", "we" });

	public record Webhook(String url, String secret) {
	}

	private HttpServer server;

	private final Map<String, Map<String, Object>> objects = new ConcurrentHashMap<>();
	private final List<Webhook> webhooks = new CopyOnWriteArrayList<>();
	private final List<Map<String, Object>> usageRecords = new CopyOnWriteArrayList<>();

	/**
	 * Starts it on 127.0.0.1 at the port (0: a free one).
	 */
	public StripeStandIn start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/", this::api);
		server.createContext("/pay/", this::checkoutPage);
		server.createContext("/portal/", this::portalPage);
		server.start();
		return this;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Sends the events to the URL, signed with the secret.
	 */
	public void addWebhook(String url, String secret) {
		webhooks.add(new Webhook(url, secret));
	}

	/**
	 * The objects of a type ("customer", "checkout.session"...) held, oldest first.
	 */
	public List<Map<String, Object>> objects(String type) {
		return objects.values().stream().filter(o -> type.equals(o.get("object")))
				.sorted((a, b) -> Long.compare((Long) a.get("created_ns"), (Long) b.get("created_ns"))).toList();
	}

	public List<Map<String, Object>> usageRecords() {
		return List.copyOf(usageRecords);
	}

	/**
	 * How a completed checkout session stands: unpaid. Only a test may say otherwise.
	 */
	protected String paymentStatus(Map<String, Object> session) {
		return "unpaid";
	}

	/**
	 * Completes the checkout session as its page's button does (the payer's e-mail address given
	 * there becomes the customer's), sends its events and answers where the browser goes next (the
	 * session's success URL).
	 */
	public String complete(String sessionId, String email) throws IOException, InterruptedException {
		var session = objects.get(sessionId);
		if (session == null || !"open".equals(session.get("status"))) {
			throw new IllegalStateException("No open checkout session " + sessionId);
		}
		var customer = objects.get(String.valueOf(session.get("customer")));
		if (customer != null && email != null && !email.isBlank()) {
			customer.put("email", email);
			session.put("customer_details", Map.of("email", email));
		}
		var paid = "paid".equals(paymentStatus(session));
		session.put("status", "complete");
		session.put("payment_status", paid ? "paid" : "unpaid");
		if ("subscription".equals(session.get("mode"))) {
			var subscription = create("subscriptions", Map.of());
			subscription.put("customer", session.get("customer"));
			subscription.put("status", paid ? "active" : "incomplete");
			subscription.put("metadata", subscriptionMetadata(session));
			var now = System.currentTimeMillis() / 1000;
			subscription.put("current_period_start", now);
			// The period is always 30 days from now, whatever the price's recurring interval,
			// where Stripe derives it from the interval.
			subscription.put("current_period_end", now + 30L * 24 * 3600);
			var items = new ArrayList<Map<String, Object>>();
			for (var line : lineItems(session)) {
				var item = new LinkedHashMap<String, Object>();
				item.put("id", "si_" + id());
				item.put("object", "subscription_item");
				item.put("price", objects.get(String.valueOf(line.get("price"))));
				item.put("quantity", line.get("quantity"));
				item.put("subscription", subscription.get("id"));
				items.add(item);
			}
			subscription.put("items", Map.of("object", "list", "data", items));
			session.put("subscription", subscription.get("id"));
			send("customer.subscription.created", subscription);
		}
		send("checkout.session.completed", session);
		return String.valueOf(session.get("success_url"));
	}

	@SuppressWarnings("unchecked")
	private static Object subscriptionMetadata(Map<String, Object> session) {
		var data = session.get("subscription_data") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.<String, Object>of();
		return data.getOrDefault("metadata", session.getOrDefault("metadata", Map.of()));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> lineItems(Map<String, Object> session) {
		return session.get("stand_in_lines") instanceof List<?> l ? (List<Map<String, Object>>) l : List.of();
	}

	private void send(String type, Map<String, Object> object) throws IOException, InterruptedException {
		var event = new LinkedHashMap<String, Object>();
		event.put("id", "evt_" + id());
		event.put("object", "event");
		event.put("api_version", Stripe.API_VERSION);
		event.put("created", System.currentTimeMillis() / 1000);
		event.put("livemode", false);
		event.put("type", type);
		event.put("data", Map.of("object", object));
		var payload = JSON.writeValueAsString(event);
		// Each endpoint is called in turn on this thread, its answer ignored and a failure not
		// retried, where Stripe delivers asynchronously and retries failed deliveries. An
		// IOException here ends the loop, so later endpoints get nothing.
		for (var hook : webhooks) {
			var t = System.currentTimeMillis() / 1000;
			HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(hook.url()))
					.header("Content-Type", "application/json").header("Stripe-Signature", sign(t, payload, hook.secret()))
					.POST(HttpRequest.BodyPublishers.ofString(payload)).build(), HttpResponse.BodyHandlers.discarding());
		}
	}

	/**
	 * The Stripe-Signature header of the payload: the time and the HMAC-SHA256 of "time.payload".
	 */
	public static String sign(long time, String payload, String secret) {
		try {
			var mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return "t=" + time + ",v1=" + Hex.encodeHexString(mac.doFinal((time + "." + payload).getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String id() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
	}

	private Map<String, Object> create(String path, Map<String, Object> params) {
		var type = TYPES.get(path);
		var object = new LinkedHashMap<String, Object>(params);
		object.put("id", type[1] + "_" + id());
		object.put("object", type[0]);
		object.put("created", System.currentTimeMillis() / 1000);
		object.put("created_ns", System.nanoTime());
		object.put("livemode", false);
		objects.put((String) object.get("id"), object);
		return object;
	}

	private void api(HttpExchange exchange) throws IOException {
		try (exchange) {
			var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			var auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Any non-blank bearer value is taken as a key, where Stripe refuses an unknown key
			// with 401. Stripe's other form, the key as basic-auth user name, is refused here.
			if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
				error(exchange, 401, "You did not provide an API key.");
				return;
			}
			var query = exchange.getRequestURI().getRawQuery();
			var params = form("GET".equals(exchange.getRequestMethod()) ? query : body);
			var path = exchange.getRequestURI().getPath().substring("/v1/".length());
			var post = "POST".equals(exchange.getRequestMethod());
			if (post && TYPES.containsKey(path)) {
				send(exchange, created(path, params));
				return;
			}
			var parts = path.split("/");
			if (post && parts.length == 3 && parts[0].equals("subscription_items") && parts[2].equals("usage_records")) {
				var record = new LinkedHashMap<String, Object>(params);
				record.put("id", "mbur_" + id());
				record.put("object", "usage_record");
				record.put("subscription_item", parts[1]);
				usageRecords.add(record);
				send(exchange, record);
				return;
			}
			var object = objects.get(parts[parts.length - 1]);
			if (object == null && parts.length > 1) {
				object = objects.get(parts[parts.length - 2]);
			}
			// A list path such as GET /v1/customers ends up here and gets 404, where Stripe
			// answers a list object. A DELETE is treated like a GET and returns the object
			// unchanged instead of deleting it as Stripe does.
			if (object == null) {
				error(exchange, 404, "No such object: " + path);
				return;
			}
			// Only finalize changes state. Another action such as POST /v1/invoices/<id>/pay or
			// /void merges its parameters and leaves status as it was, where Stripe moves the
			// invoice to paid or void.
			if (post && path.endsWith("/finalize")) {
				object.put("status", "open");
			} else if (post) {
				// Parameters are merged as form strings, so an amount stays "1000", and a nested
				// map such as metadata replaces the old one whole. Stripe returns numbers and
				// merges metadata key by key. An expand parameter is not applied.
				object.putAll(params);
			}
			send(exchange, object);
		} catch (RuntimeException e) {
			error(exchange, 400, e.getMessage());
		}
	}

	private Map<String, Object> created(String path, Map<String, Object> params) {
		var object = create(path, params);
		switch (path) {
		case "checkout/sessions" -> {
			// Kept apart: the SDK reads line_items as a list object, not the array the call sent.
			object.put("stand_in_lines", object.remove("line_items"));
			for (var url : List.of("success_url", "cancel_url")) {
				if (object.get(url) instanceof String u) {
					object.put(url, u.replace("{CHECKOUT_SESSION_ID}", (String) object.get("id")));
				}
			}
			object.put("status", "open");
			object.put("payment_status", "unpaid");
			object.put("url", getUrl() + "/pay/" + object.get("id"));
			// Coupons, discounts and tax are left out of amount_total, where Stripe counts them
			// in.
			long total = 0;
			for (var line : lineItems(object)) {
				var price = objects.get(String.valueOf(line.get("price")));
				if (price != null) {
					total += Long.parseLong(String.valueOf(price.get("unit_amount")))
							* Long.parseLong(String.valueOf(line.getOrDefault("quantity", "1")));
				}
			}
			object.put("amount_total", total);
		}
		case "billing_portal/sessions" -> object.put("url", getUrl() + "/portal/" + object.get("id"));
		case "webhook_endpoints" -> {
			// The secret is returned again on every later retrieval, where Stripe gives it only in
			// the creation answer.
			object.put("secret", "whsec_" + id());
			webhooks.add(new Webhook((String) object.get("url"), (String) object.get("secret")));
		}
		case "prices" -> object.put("active", true);
		default -> {
		}
		}
		return object;
	}

	private void checkoutPage(HttpExchange exchange) throws IOException {
		try (exchange) {
			var id = exchange.getRequestURI().getPath().substring("/pay/".length());
			var session = objects.get(id);
			if (session == null) {
				html(exchange, 404, "<p>No such checkout session.</p>");
				return;
			}
			if ("POST".equals(exchange.getRequestMethod())) {
				var email = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("email");
				exchange.getResponseHeaders().set("Location", complete(id, (String) email));
				exchange.sendResponseHeaders(303, -1);
				return;
			}
			html(exchange, 200, "<h1>Checkout</h1><p id=\"amount\">" + session.get("amount_total") + " "
					+ session.get("currency") + "</p><p>This stand-in takes no payment.</p>"
					+ "<form method=\"POST\"><input type=\"email\" name=\"email\" placeholder=\"E-mail\">"
					+ "<button id=\"complete\" type=\"submit\">Complete without paying</button></form>"
					+ "<a id=\"cancel\" href=\"" + session.get("cancel_url") + "\">Cancel</a>");
		} catch (RuntimeException | InterruptedException e) {
			html(exchange, 400, "<p>" + e.getMessage() + "</p>");
		}
	}

	private void portalPage(HttpExchange exchange) throws IOException {
		try (exchange) {
			var session = objects.get(exchange.getRequestURI().getPath().substring("/portal/".length()));
			if (session == null) {
				html(exchange, 404, "<p>No such portal session.</p>");
				return;
			}
			html(exchange, 200, "<h1>Billing</h1><p>Customer " + session.get("customer") + "</p><a id=\"return\" href=\""
					+ session.get("return_url") + "\">Return</a>");
		}
	}

	/**
	 * A form body with Stripe's nested keys (a[b]=1, a[0][c]=2) as maps and lists.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> form(String body) {
		var root = new LinkedHashMap<String, Object>();
		if (body == null || body.isBlank()) {
			return root;
		}
		for (var pair : body.split("&")) {
			var eq = pair.indexOf('=');
			var key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			var value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			var names = new ArrayList<String>();
			var bracket = key.indexOf('[');
			names.add(bracket < 0 ? key : key.substring(0, bracket));
			if (bracket >= 0) {
				for (var part : key.substring(bracket + 1, key.length() - 1).split("\\]\\[")) {
					names.add(part);
				}
			}
			Object node = root;
			for (int i = 0; i < names.size(); i++) {
				var last = i == names.size() - 1;
				var nextIsIndex = !last && names.get(i + 1).matches("\\d+");
				Object child = last ? value : nextIsIndex ? new ArrayList<Object>() : new LinkedHashMap<String, Object>();
				if (node instanceof Map<?, ?> map) {
					var m = (Map<String, Object>) map;
					node = last ? m.put(names.get(i), child) : m.computeIfAbsent(names.get(i), k -> child);
				} else {
					var list = (List<Object>) node;
					var index = Integer.parseInt(names.get(i));
					while (list.size() <= index) {
						list.add(null);
					}
					if (last || list.get(index) == null) {
						list.set(index, child);
					}
					node = list.get(index);
				}
			}
		}
		return root;
	}

	private static void send(HttpExchange exchange, Map<String, Object> object) throws IOException {
		var copy = new LinkedHashMap<>(object);
		copy.remove("created_ns");
		var bytes = JSON.writeValueAsBytes(copy);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static void error(HttpExchange exchange, int status, String message) throws IOException {
		var bytes = JSON.writeValueAsBytes(Map.of("error", Map.of("type", "invalid_request_error", "message", String.valueOf(message))));
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static void html(HttpExchange exchange, int status, String body) throws IOException {
		var bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Stripe stand-in</title></head><body>" + body
				+ "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
