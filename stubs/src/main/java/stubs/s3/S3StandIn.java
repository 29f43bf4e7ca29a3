/*
 * Stand-in for S3-compatible object storage (the REST API of Amazon S3 and its look-alikes), on
 * 127.0.0.1 over plain HTTP with path-style addresses (/<bucket>/<key>), keeping buckets and
 * objects in memory: create bucket, PUT, GET, HEAD and DELETE of objects, ListObjectsV2 (prefix and
 * delimiter), and multipart uploads (create, upload part, complete, abort). As S3 does, it refuses
 * to complete an upload without parts or with a part but the last under 5 MiB. Bodies the AWS SDK
 * sends aws-chunked are decoded. Requests are not checked for a signature.
 */
package stubs.s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

public class S3StandIn {

	/** An object as kept: its content, type, ETag and time of writing. */
	public record S3Object(byte[] content, String contentType, String etag, Instant modified) {
	}

	private record Upload(String bucket, String key, String contentType, Map<Integer, byte[]> parts) {
	}

	private static final int MIN_PART = 5 * 1024 * 1024;
	private static final Pattern PART = Pattern.compile("<PartNumber>(\\d+)</PartNumber>");

	private final HttpServer server;
	private final Map<String, Map<String, S3Object>> buckets = new ConcurrentHashMap<>();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

	private S3StandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Serves on 127.0.0.1 at the port (0: a free one), with an empty bucket of each name given.
	 */
	public static S3StandIn start(int port, String... bucketNames) throws IOException {
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		var standIn = new S3StandIn(server);
		for (var name : bucketNames) {
			standIn.buckets.put(name, new ConcurrentSkipListMap<>());
		}
		server.createContext("/", standIn::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The endpoint URL to give an S3 client. */
	public String getEndpoint() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	/** The object under the key, or null. */
	public S3Object get(String bucket, String key) {
		var objects = buckets.get(bucket);
		return objects == null ? null : objects.get(key);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			try {
				route(exchange);
			} catch (RuntimeException e) {
				error(exchange, 400, "InvalidRequest", String.valueOf(e.getMessage()));
			}
		}
	}

	private void route(HttpExchange exchange) throws IOException {
		var path = URLDecoder.decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"), StandardCharsets.UTF_8);
		var query = query(exchange.getRequestURI().getRawQuery());
		var method = exchange.getRequestMethod();
		var slash = path.indexOf('/', 1);
		var bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
		var key = slash < 0 ? "" : path.substring(slash + 1);
		if (bucket.isEmpty()) {
			error(exchange, 400, "InvalidRequest", "No bucket");
			return;
		}
		if (key.isEmpty() && method.equals("PUT")) {
			buckets.putIfAbsent(bucket, new ConcurrentSkipListMap<>());
			reply(exchange, 200, "");
			return;
		}
		var objects = buckets.get(bucket);
		if (objects == null) {
			error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist");
		} else if (key.isEmpty() && method.equals("GET")) {
			reply(exchange, 200, list(bucket, objects, query));
		} else if (method.equals("POST") && query.containsKey("uploads")) {
			var id = UUID.randomUUID().toString();
			uploads.put(id, new Upload(bucket, key, contentType(exchange), new ConcurrentHashMap<>()));
			reply(exchange, 200, "<InitiateMultipartUploadResult><Bucket>" + xml(bucket) + "</Bucket><Key>" + xml(key)
					+ "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
		} else if (query.containsKey("uploadId")) {
			multipart(exchange, objects, query.get("uploadId"), query.get("partNumber"));
		} else if (method.equals("PUT")) {
			// Headers such as x-amz-copy-source, Content-MD5 and x-amz-meta-* are ignored here. A
			// copy request stores its own empty body, a wrong digest is stored, and user metadata
			// is dropped, where S3 copies the source, refuses with BadDigest and keeps the
			// metadata.
			var content = body(exchange);
			var object = new S3Object(content, contentType(exchange), DigestUtils.md5Hex(content), Instant.now());
			objects.put(key, object);
			exchange.getResponseHeaders().set("ETag", quoted(object.etag()));
			reply(exchange, 200, "");
		} else if (method.equals("GET") || method.equals("HEAD")) {
			var object = objects.get(key);
			if (object == null) {
				error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
				return;
			}
			var headers = exchange.getResponseHeaders();
			headers.set("ETag", quoted(object.etag()));
			headers.set("Content-Type", object.contentType());
			headers.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(object.modified().atOffset(ZoneOffset.UTC)));
			if (method.equals("HEAD")) {
				headers.set("Content-Length", String.valueOf(object.content().length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				// A Range header is ignored and the whole object is sent with 200, where S3
				// answers 206 with only the range asked for.
				exchange.sendResponseHeaders(200, object.content().length == 0 ? -1 : object.content().length);
				exchange.getResponseBody().write(object.content());
			}
		} else if (method.equals("DELETE")) {
			// A DELETE without a key removes nothing and keeps the bucket, where S3 deletes the
			// bucket or refuses with BucketNotEmpty.
			objects.remove(key);
			exchange.sendResponseHeaders(204, -1);
		} else {
			error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
		}
	}

	private void multipart(HttpExchange exchange, Map<String, S3Object> objects, String id, String partNumber)
			throws IOException {
		var upload = uploads.get(id);
		var method = exchange.getRequestMethod();
		if (upload == null) {
			error(exchange, 404, "NoSuchUpload", "The specified multipart upload does not exist.");
		} else if (method.equals("PUT") && partNumber != null) {
			var content = body(exchange);
			upload.parts().put(Integer.parseInt(partNumber), content);
			exchange.getResponseHeaders().set("ETag", quoted(DigestUtils.md5Hex(content)));
			reply(exchange, 200, "");
		} else if (method.equals("DELETE")) {
			uploads.remove(id);
			exchange.sendResponseHeaders(204, -1);
		} else if (method.equals("POST")) {
			// Only the part numbers are read. The parts' ETags in the request are not compared and
			// the numbers need not ascend, where S3 refuses with InvalidPart or InvalidPartOrder.
			// A part number is not held to 1 to 10000 either.
			var numbers = PART.matcher(new String(body(exchange), StandardCharsets.UTF_8)).results()
					.map(r -> Integer.parseInt(r.group(1))).toList();
			if (numbers.isEmpty()) {
				error(exchange, 400, "MalformedXML", "The XML you provided was not well-formed or did not validate against our published schema");
				return;
			}
			var all = new ByteArrayOutputStream();
			var md5s = new ByteArrayOutputStream();
			for (int i = 0; i < numbers.size(); i++) {
				var part = upload.parts().get(numbers.get(i));
				if (part == null) {
					error(exchange, 400, "InvalidPart", "One or more of the specified parts could not be found.");
					return;
				}
				if (i < numbers.size() - 1 && part.length < MIN_PART) {
					error(exchange, 400, "EntityTooSmall", "Your proposed upload is smaller than the minimum allowed object size.");
					return;
				}
				all.writeBytes(part);
				md5s.writeBytes(DigestUtils.md5(part));
			}
			var etag = DigestUtils.md5Hex(md5s.toByteArray()) + "-" + numbers.size();
			objects.put(upload.key(), new S3Object(all.toByteArray(), upload.contentType(), etag, Instant.now()));
			uploads.remove(id);
			reply(exchange, 200, "<CompleteMultipartUploadResult><Bucket>" + xml(upload.bucket()) + "</Bucket><Key>"
					+ xml(upload.key()) + "</Key><ETag>" + xml(quoted(etag)) + "</ETag></CompleteMultipartUploadResult>");
		} else {
			error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
		}
	}

	/**
	 * ListObjectsV2: the keys under the prefix in order; with a delimiter, the keys that hold it past
	 * the prefix are rolled up into their common prefixes.
	 */
	private String list(String bucket, Map<String, S3Object> objects, Map<String, String> query) {
		var prefix = query.getOrDefault("prefix", "");
		var delimiter = query.get("delimiter");
		var contents = new StringBuilder();
		var common = new TreeSet<String>();
		int count = 0;
		for (var e : new TreeMap<>(objects).entrySet()) {
			if (!e.getKey().startsWith(prefix)) {
				continue;
			}
			var at = delimiter == null || delimiter.isEmpty() ? -1 : e.getKey().indexOf(delimiter, prefix.length());
			if (at >= 0) {
				common.add(e.getKey().substring(0, at + delimiter.length()));
				continue;
			}
			count++;
			contents.append("<Contents><Key>").append(xml(e.getKey())).append("</Key><LastModified>")
					.append(DateTimeFormatter.ISO_INSTANT.format(e.getValue().modified().truncatedTo(ChronoUnit.MILLIS))).append("</LastModified><ETag>")
					.append(xml(quoted(e.getValue().etag()))).append("</ETag><Size>").append(e.getValue().content().length)
					.append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
		}
		// MaxKeys is always 1000 and IsTruncated always false, and max-keys, continuation-token
		// and start-after are ignored. Every matching key therefore comes in one page, unlike S3,
		// which pages at max-keys. A ListObjects (V1) request without list-type=2 also gets this
		// V2 form.
		var out = new StringBuilder("<ListBucketResult><Name>").append(xml(bucket)).append("</Name><Prefix>")
				.append(xml(prefix)).append("</Prefix><KeyCount>").append(count + common.size())
				.append("</KeyCount><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
		if (delimiter != null) {
			out.append("<Delimiter>").append(xml(delimiter)).append("</Delimiter>");
		}
		out.append(contents);
		for (var p : common) {
			out.append("<CommonPrefixes><Prefix>").append(xml(p)).append("</Prefix></CommonPrefixes>");
		}
		return out.append("</ListBucketResult>").toString();
	}

	/**
	 * The request body; an aws-chunked body (hex size, optional extensions, CRLF, data, CRLF, ...,
	 * then a zero-size chunk and trailers) is decoded to its data.
	 */
	private static byte[] body(HttpExchange exchange) throws IOException {
		var raw = exchange.getRequestBody().readAllBytes();
		var sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
		var encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
		if (!(sha != null && sha.startsWith("STREAMING-")) && !(encoding != null && encoding.contains("aws-chunked"))) {
			return raw;
		}
		var out = new ByteArrayOutputStream();
		int at = 0;
		while (at < raw.length) {
			int eol = indexOfCrlf(raw, at);
			var header = new String(raw, at, eol - at, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(header.split(";", 2)[0].trim(), 16);
			if (size == 0) {
				break;
			}
			out.write(raw, eol + 2, size);
			at = eol + 2 + size + 2;
		}
		return out.toByteArray();
	}

	private static int indexOfCrlf(byte[] b, int from) {
		for (int i = from; i < b.length - 1; i++) {
			if (b[i] == '\r' && b[i + 1] == '\n') {
				return i;
			}
		}
		throw new IllegalArgumentException("Bad aws-chunked body");
	}

	private static String contentType(HttpExchange exchange) {
		var type = exchange.getRequestHeaders().getFirst("Content-Type");
		return type == null ? "binary/octet-stream" : type;
	}

	private static Map<String, String> query(String raw) {
		var map = new TreeMap<String, String>();
		if (raw != null) {
			for (var pair : raw.split("&")) {
				var kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private static String quoted(String etag) {
		return "\"" + etag + "\"";
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		var bytes = body.getBytes(StandardCharsets.UTF_8);
		if (!body.isEmpty()) {
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		reply(exchange, status, "<Error><Code>" + code + "</Code><Message>" + xml(message) + "</Message></Error>");
	}
}
