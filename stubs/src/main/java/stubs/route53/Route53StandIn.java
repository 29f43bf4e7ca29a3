/*
 * Stand-in for Amazon Route 53, the DNS service of AWS: the REST/XML operations 006_route53 calls
 * (list hosted zones by name, list resource record sets, change resource record sets, get change),
 * on 127.0.0.1 over plain HTTP, keeping zones and record sets in memory. Requests are not checked
 * for a signature. A change is applied at once; it reads PENDING when made and INSYNC when asked for.
 */
package stubs.route53;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class Route53StandIn {

	private static final String NS = "https://route53.amazonaws.com/doc/2013-04-01/";

	/** A record set as Route 53 keeps it: name with its trailing dot, type, TTL and values. */
	public record RecordSet(String name, String type, long ttl, List<String> values) {
	}

	private record Zone(String id, String name, List<RecordSet> records) {
	}

	private static final Pattern RRSET = Pattern.compile("/2013-04-01/hostedzone/([^/]+)/rrset/?");
	private static final Pattern CHANGE = Pattern.compile("/2013-04-01/change/([^/]+)");

	private final HttpServer server;
	private final Map<String, Zone> zones = new ConcurrentHashMap<>();
	private final Map<String, String> changes = new ConcurrentHashMap<>();

	private Route53StandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Serves on 127.0.0.1 at the port (0: a free one), with a hosted zone for each name given.
	 */
	public static Route53StandIn start(int port, String... zoneNames) throws IOException {
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		var standIn = new Route53StandIn(server);
		for (var name : zoneNames) {
			standIn.addHostedZone(name);
		}
		server.createContext("/2013-04-01/", standIn::handle);
		server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The base URL to give the SDK as its endpoint. */
	public String getEndpoint() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds an empty public hosted zone and gives its id (e.g. "/hostedzone/Z1A2B3"). */
	public String addHostedZone(String name) {
		var id = "/hostedzone/Z" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase(Locale.ROOT);
		// A new zone here starts with no record sets, while Route 53 creates NS and SOA record
		// sets with every hosted zone.
		zones.put(id.substring("/hostedzone/".length()), new Zone(id, fqdn(name), Collections.synchronizedList(new ArrayList<>())));
		return id;
	}

	/** The record set of that name and type in any zone. */
	public Optional<RecordSet> find(String name, String type) {
		var n = fqdn(name);
		return zones.values().stream().flatMap(z -> snapshot(z).stream())
				.filter(r -> r.name().equals(n) && r.type().equals(type)).findFirst();
	}

	private static List<RecordSet> snapshot(Zone zone) {
		synchronized (zone.records()) {
			return new ArrayList<>(zone.records());
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			try {
				route(exchange);
			} catch (RuntimeException e) {
				error(exchange, 400, "InvalidInput", e.getMessage());
			}
		}
	}

	private void route(HttpExchange exchange) throws IOException {
		var path = exchange.getRequestURI().getPath();
		var query = query(exchange.getRequestURI().getRawQuery());
		var method = exchange.getRequestMethod();
		Matcher m;
		// Route 53 also takes hostedzoneid to begin among zones of the same name; here only
		// dnsname is read.
		if (method.equals("GET") && path.equals("/2013-04-01/hostedzonesbyname")) {
			reply(exchange, 200, listHostedZonesByName(query));
		} else if ((m = RRSET.matcher(path)).matches()) {
			var zone = zones.get(m.group(1));
			if (zone == null) {
				error(exchange, 404, "NoSuchHostedZone", "No hosted zone found with ID: " + m.group(1));
			} else if (method.equals("GET")) {
				reply(exchange, 200, listResourceRecordSets(zone, query));
			} else if (method.equals("POST")) {
				changeResourceRecordSets(exchange, zone);
			} else {
				error(exchange, 405, "InvalidInput", "Method not allowed");
			}
		} else if (method.equals("GET") && (m = CHANGE.matcher(path)).matches()) {
			var id = m.group(1);
			if (changes.containsKey(id)) {
				changes.put(id, "INSYNC");
				reply(exchange, 200, "<GetChangeResponse xmlns=\"" + NS + "\">" + changeInfo(id) + "</GetChangeResponse>");
			} else {
				error(exchange, 404, "NoSuchChange", "A change with the specified change ID does not exist.");
			}
		} else {
			error(exchange, 404, "InvalidInput", "Unknown operation " + method + " " + path);
		}
	}

	private String listHostedZonesByName(Map<String, String> query) {
		var start = query.containsKey("dnsname") ? fqdn(query.get("dnsname")) : "";
		var max = Integer.parseInt(query.getOrDefault("maxitems", "100"));
		var sorted = zones.values().stream().sorted(Comparator.comparing(z -> sortKey(z.name())))
				.filter(z -> sortKey(z.name()).compareTo(sortKey(start)) >= 0).toList();
		var xml = new StringBuilder("<ListHostedZonesByNameResponse xmlns=\"" + NS + "\"><HostedZones>");
		for (var z : sorted.subList(0, Math.min(max, sorted.size()))) {
			xml.append("<HostedZone><Id>").append(z.id()).append("</Id><Name>").append(esc(z.name()))
					.append("</Name><CallerReference>").append(z.id()).append("</CallerReference>")
					.append("<Config><PrivateZone>false</PrivateZone></Config><ResourceRecordSetCount>")
					.append(z.records().size()).append("</ResourceRecordSetCount></HostedZone>");
		}
		xml.append("</HostedZones><IsTruncated>").append(sorted.size() > max).append("</IsTruncated>");
		if (query.containsKey("dnsname")) {
			xml.append("<DNSName>").append(esc(start)).append("</DNSName>");
		}
		if (sorted.size() > max) {
			var next = sorted.get(max);
			xml.append("<NextDNSName>").append(esc(next.name())).append("</NextDNSName><NextHostedZoneId>")
					.append(next.id().substring("/hostedzone/".length())).append("</NextHostedZoneId>");
		}
		return xml.append("<MaxItems>").append(max).append("</MaxItems></ListHostedZonesByNameResponse>").toString();
	}

	/** Record sets in Route 53's order (labels read right to left, then type), from name and type on. */
	private String listResourceRecordSets(Zone zone, Map<String, String> query) {
		// A type without a name is accepted here, whereas Route 53 answers that with InvalidInput.
		var startName = query.containsKey("name") ? sortKey(fqdn(query.get("name"))) : "";
		var startType = query.getOrDefault("type", "");
		var max = Integer.parseInt(query.getOrDefault("maxitems", "300"));
		var sorted = snapshot(zone).stream().sorted(Comparator.comparing((RecordSet r) -> sortKey(r.name())).thenComparing(RecordSet::type))
				.filter(r -> {
					var c = sortKey(r.name()).compareTo(startName);
					return c > 0 || (c == 0 && r.type().compareTo(startType) >= 0);
				}).toList();
		var xml = new StringBuilder("<ListResourceRecordSetsResponse xmlns=\"" + NS + "\"><ResourceRecordSets>");
		for (var r : sorted.subList(0, Math.min(max, sorted.size()))) {
			xml.append("<ResourceRecordSet><Name>").append(esc(r.name())).append("</Name><Type>").append(r.type())
					.append("</Type><TTL>").append(r.ttl()).append("</TTL><ResourceRecords>");
			for (var v : r.values()) {
				xml.append("<ResourceRecord><Value>").append(esc(v)).append("</Value></ResourceRecord>");
			}
			xml.append("</ResourceRecords></ResourceRecordSet>");
		}
		xml.append("</ResourceRecordSets><IsTruncated>").append(sorted.size() > max).append("</IsTruncated>");
		if (sorted.size() > max) {
			xml.append("<NextRecordName>").append(esc(sorted.get(max).name())).append("</NextRecordName><NextRecordType>")
					.append(sorted.get(max).type()).append("</NextRecordType>");
		}
		return xml.append("<MaxItems>").append(max).append("</MaxItems></ListResourceRecordSetsResponse>").toString();
	}

	/**
	 * All changes of the batch apply, or none: CREATE of a name and type already there, DELETE of a
	 * record set that is not there with exactly those TTL and values, and a name outside the zone
	 * refuse the batch (InvalidChangeBatch).
	 */
	private void changeResourceRecordSets(HttpExchange exchange, Zone zone) throws IOException {
		Element root;
		try (InputStream in = exchange.getRequestBody()) {
			var factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			error(exchange, 400, "InvalidInput", "Could not read the change batch: " + e.getMessage());
			return;
		}
		synchronized (zone.records()) {
			var records = new ArrayList<>(zone.records());
			var changeList = root.getElementsByTagNameNS(NS, "Change");
			for (int i = 0; i < changeList.getLength(); i++) {
				var change = (Element) changeList.item(i);
				var action = text(change, "Action");
				var set = (Element) change.getElementsByTagNameNS(NS, "ResourceRecordSet").item(0);
				var values = new ArrayList<String>();
				var valueList = set.getElementsByTagNameNS(NS, "Value");
				for (int j = 0; j < valueList.getLength(); j++) {
					values.add(valueList.item(j).getTextContent());
				}
				var ttl = text(set, "TTL");
				// Only Name, Type, TTL and Value are read, and values are not checked. Alias
				// targets, SetIdentifier and routing fields are dropped, a missing TTL becomes 0,
				// and an A record with a non-address value is taken. Route 53 handles or rejects
				// each of these.
				var rr = new RecordSet(fqdn(text(set, "Name")), text(set, "Type"), ttl == null ? 0 : Long.parseLong(ttl), values);
				var describe = "resource record set [name='" + rr.name() + "', type='" + rr.type() + "']";
				if (!rr.name().equals(zone.name()) && !rr.name().endsWith("." + zone.name())) {
					error(exchange, 400, "InvalidChangeBatch", "RRSet with DNS name " + rr.name() + " is not permitted in zone " + zone.name());
					return;
				}
				var existing = records.stream().filter(r -> r.name().equals(rr.name()) && r.type().equals(rr.type())).findFirst();
				// Route 53 also accepts UPSERT; here it falls through to the Unsupported action
				// error below.
				if ("CREATE".equals(action)) {
					if (existing.isPresent()) {
						error(exchange, 400, "InvalidChangeBatch", "Tried to create " + describe + " but it already exists");
						return;
					}
					// A CNAME is added here beside other types of the same name, which Route 53
					// refuses.
					records.add(rr);
				} else if ("DELETE".equals(action)) {
					if (existing.isEmpty()) {
						error(exchange, 400, "InvalidChangeBatch", "Tried to delete " + describe + " but it was not found");
						return;
					}
					if (!existing.get().equals(rr)) {
						error(exchange, 400, "InvalidChangeBatch", "Tried to delete " + describe + " but the values provided do not match the current values");
						return;
					}
					records.remove(existing.get());
				} else {
					error(exchange, 400, "InvalidInput", "Unsupported action " + action);
					return;
				}
			}
			zone.records().clear();
			zone.records().addAll(records);
		}
		var id = "C" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase(Locale.ROOT);
		changes.put(id, "PENDING");
		reply(exchange, 200, "<ChangeResourceRecordSetsResponse xmlns=\"" + NS + "\">" + changeInfo(id) + "</ChangeResourceRecordSetsResponse>");
	}

	private String changeInfo(String id) {
		// SubmittedAt is the time of each call, so GetChange reports a new time on each poll,
		// while Route 53 keeps the time the change was submitted.
		return "<ChangeInfo><Id>/change/" + id + "</Id><Status>" + changes.get(id) + "</Status><SubmittedAt>"
				+ Instant.now() + "</SubmittedAt></ChangeInfo>";
	}

	private static String text(Element parent, String name) {
		var list = parent.getElementsByTagNameNS(NS, name);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	/** "www.Example.com" and "www.example.com." both give "www.example.com.". */
	static String fqdn(String name) {
		var n = name.toLowerCase(Locale.ROOT);
		return n.endsWith(".") ? n : n + ".";
	}

	/** "www.example.com." gives "com.example.www", so that sorting follows Route 53's order. */
	static String sortKey(String name) {
		var labels = new ArrayList<>(List.of(name.replaceAll("\\.$", "").split("\\.")));
		Collections.reverse(labels);
		return String.join(".", labels);
	}

	private static Map<String, String> query(String raw) {
		var map = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (var pair : raw.split("&")) {
				var i = pair.indexOf('=');
				if (i > 0) {
					map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		reply(exchange, status, "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>" + code
				+ "</Code><Message>" + esc(String.valueOf(message)) + "</Message></Error><RequestId>"
				+ UUID.randomUUID() + "</RequestId></ErrorResponse>");
	}

	private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
		var body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}
