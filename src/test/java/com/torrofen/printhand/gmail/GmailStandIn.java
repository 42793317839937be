package com.torrofen.printhand.gmail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Gmail REST API (v1) on a loopback port, for the calls gmail/Gmail makes: the
 * profile, the labels, a page of thread ids, a batch of thread summaries, a whole thread and an
 * attachment. It holds a small mailbox, answers gzip-compressed JSON as Google does, and refuses
 * (401) any request without the bearer token it was given.
 */
class GmailStandIn {

	static final String EMAIL = "ann@example.org";
	static final byte[] PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
	private static final String BOUNDARY = "batch_standin_7Hq";

	private final String token;
	private final HttpServer server;
	/** Threads by id, newest first; each is the "messages" array of the full format. */
	private final Map<String, JSONArray> threads = new LinkedHashMap<String, JSONArray>();
	final List<String> requests = new ArrayList<String>();

	GmailStandIn(String token) throws IOException, JSONException {
		this.token = token;
		threads.put("t2", new JSONArray()
				.put(message("m2", new String[] {"INBOX", "UNREAD"}, "Carol Reed <carol@example.org>", "Quarterly report",
						"Sat, 03 Jan 2026 14:20:00 +0000", "multipart/mixed; boundary=\"b1\"", "The report is attached.",
						new JSONObject().put("mimeType", "multipart/mixed").put("filename", "")
								.put("headers", new JSONArray()).put("body", new JSONObject().put("size", 0))
								.put("parts", new JSONArray()
										.put(textPart("text/plain", "The report is attached.\nCarol"))
										.put(new JSONObject().put("partId", "1").put("mimeType", "application/pdf")
												.put("filename", "report.pdf")
												.put("headers", new JSONArray()
														.put(header("Content-Type", "application/pdf; name=\"report.pdf\""))
														.put(header("Content-Disposition", "attachment; filename=\"report.pdf\"")))
												.put("body", new JSONObject().put("attachmentId", "a1").put("size", PDF.length))))))
				.put(message("m3", new String[] {"INBOX", "STARRED"}, "Ann Lee <" + EMAIL + ">", "Re: Quarterly report",
						"Sun, 04 Jan 2026 09:00:00 +0000", "text/html; charset=UTF-8", "Thanks!",
						textPart("text/html", "<p>Thanks!</p>"))));
		threads.put("t1", new JSONArray()
				.put(message("m1", new String[] {"INBOX"}, "Bob Stone <bob@example.org>", "Lunch",
						"Fri, 02 Jan 2026 10:33:20 +0000", "text/plain; charset=UTF-8", "See you at noon.",
						textPart("text/plain", "See you at noon.\r\nBob"))));

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (JSONException e) {
					send(exchange, 500, "{\"error\":\"" + e.getMessage() + "\"}", "application/json");
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
	}

	private static JSONObject header(String name, String value) throws JSONException {
		return new JSONObject().put("name", name).put("value", value);
	}

	private static String base64Url(byte[] data) {
		return Base64.getUrlEncoder().encodeToString(data);
	}

	private static JSONObject textPart(String mimeType, String text) throws JSONException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		return new JSONObject().put("partId", "0").put("mimeType", mimeType).put("filename", "")
				.put("headers", new JSONArray().put(header("Content-Type", mimeType + "; charset=UTF-8")))
				.put("body", new JSONObject().put("size", data.length).put("data", base64Url(data)));
	}

	private static JSONObject message(String id, String[] labels, String from, String subject, String date,
			String contentType, String snippet, JSONObject payload) throws JSONException {
		JSONArray headers = new JSONArray()
				.put(header("From", from))
				.put(header("To", EMAIL))
				.put(header("Subject", subject))
				.put(header("Date", date))
				.put(header("Content-Type", contentType));
		JSONObject message = new JSONObject(payload.toString());
		message.put("headers", headers);
		return new JSONObject().put("id", id).put("labelIds", new JSONArray(java.util.Arrays.asList(labels)))
				.put("snippet", snippet).put("payload", message);
	}

	private void answer(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getRawPath();
		Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}", "application/json");
			return;
		}
		Matcher m;
		if ("POST".equals(exchange.getRequestMethod()) && path.equals("/batch/gmail/v1")) {
			batch(exchange);
		} else if (path.equals("/gmail/v1/users/me/profile")) {
			json(exchange, new JSONObject().put("emailAddress", EMAIL));
		} else if (path.equals("/gmail/v1/users/me/labels")) {
			json(exchange, new JSONObject().put("labels", new JSONArray()
					.put(new JSONObject().put("id", "INBOX").put("name", "INBOX"))
					.put(new JSONObject().put("id", "STARRED").put("name", "STARRED"))
					.put(new JSONObject().put("id", "CHAT").put("name", "CHAT"))
					.put(new JSONObject().put("id", "Label_1").put("name", "Work"))));
		} else if (path.equals("/gmail/v1/users/me/threads")) {
			listThreads(exchange, query);
		} else if ((m = Pattern.compile("/gmail/v1/users/me/threads/(\\w+)").matcher(path)).matches()) {
			JSONArray messages = threads.get(m.group(1));
			if (messages == null) {
				send(exchange, 404, "{\"error\":{\"code\":404}}", "application/json");
			} else {
				json(exchange, new JSONObject().put("messages", messages));
			}
		} else if ((m = Pattern.compile("/gmail/v1/users/me/messages/(\\w+)/attachments/(\\w+)").matcher(path)).matches()
				&& m.group(1).equals("m2") && m.group(2).equals("a1")) {
			// Google's pretty-printed form, which Gmail.downloadAttachment reads as a stream.
			gzip(exchange, 200, "{\n \"size\": " + PDF.length + ",\n \"data\": \"" + base64Url(PDF) + "\"\n}\n", "application/json");
		} else {
			send(exchange, 404, "{\"error\":{\"code\":404}}", "application/json");
		}
	}

	private boolean hasLabels(JSONArray messages, List<String> labels) throws JSONException {
		if (labels == null) {
			return true;
		}
		for (String label : labels) {
			boolean found = false;
			for (int i = 0; i < messages.length() && !found; i++) {
				JSONArray ids = messages.getJSONObject(i).getJSONArray("labelIds");
				for (int j = 0; j < ids.length(); j++) {
					found |= ids.getString(j).equals(label);
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private void listThreads(HttpExchange exchange, Map<String, List<String>> query) throws IOException, JSONException {
		List<String> ids = new ArrayList<String>();
		for (Map.Entry<String, JSONArray> thread : threads.entrySet()) {
			if (hasLabels(thread.getValue(), query.get("labelIds"))) {
				ids.add(thread.getKey());
			}
		}
		int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken").get(0)) : 0;
		int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults").get(0)) : 100;
		JSONObject page = new JSONObject();
		if (start < ids.size()) {
			JSONArray list = new JSONArray();
			for (int i = start; i < Math.min(ids.size(), start + max); i++) {
				list.put(new JSONObject().put("id", ids.get(i)));
			}
			page.put("threads", list);
		}
		if (start + max < ids.size()) {
			page.put("nextPageToken", String.valueOf(start + max));
		}
		json(exchange, page);
	}

	/** Each inner "GET .../threads/ID?...format=metadata" gets the thread's labels and asked-for headers. */
	private void batch(HttpExchange exchange) throws IOException, JSONException {
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("GET /gmail/v1/users/me/threads/(\\w+)\\?(\\S*)").matcher(body);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			Map<String, List<String>> query = query(m.group(2));
			JSONArray full = threads.get(m.group(1));
			List<String> wanted = query.get("metadataHeaders");
			JSONArray messages = new JSONArray();
			for (int i = 0; full != null && i < full.length(); i++) {
				JSONObject message = full.getJSONObject(i);
				JSONArray headers = message.getJSONObject("payload").getJSONArray("headers");
				JSONArray kept = new JSONArray();
				for (int j = 0; j < headers.length(); j++) {
					if (wanted == null || wanted.contains(headers.getJSONObject(j).getString("name"))) {
						kept.put(headers.getJSONObject(j));
					}
				}
				messages.put(new JSONObject().put("labelIds", message.getJSONArray("labelIds"))
						.put("payload", new JSONObject().put("headers", kept)));
			}
			out.append("--").append(BOUNDARY).append("\r\n");
			out.append("Content-Type: application/http\r\nContent-ID: <response-thread").append(m.group(1)).append(">\r\n\r\n");
			if (full == null || !"metadata".equals(query.get("format").get(0))) {
				out.append("HTTP/1.1 404 Not Found\r\nContent-Type: application/json\r\n\r\n{\"error\":{\"code\":404}}\r\n");
			} else {
				out.append("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n");
				out.append(new JSONObject().put("messages", messages).toString(1)).append("\r\n");
			}
		}
		out.append("--").append(BOUNDARY).append("--\r\n");
		gzip(exchange, 200, out.toString(), "multipart/mixed; boundary=" + BOUNDARY);
	}

	private static Map<String, List<String>> query(String raw) throws IOException {
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		if (raw == null) {
			return result;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (!result.containsKey(name)) {
				result.put(name, new ArrayList<String>());
			}
			result.get(name).add(value);
		}
		return result;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void json(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
		gzip(exchange, 200, body.toString(1), "application/json; charset=UTF-8");
	}

	/** Gmail asks for gzip and reads every 200 answer through a GZIPInputStream. */
	private static void gzip(HttpExchange exchange, int code, String text, String contentType) throws IOException {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(packed);
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.close();
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		exchange.sendResponseHeaders(code, packed.size());
		OutputStream out = exchange.getResponseBody();
		out.write(packed.toByteArray());
		out.close();
	}

	private static void send(HttpExchange exchange, int code, String text, String contentType) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
