// Stand-in for the cloud storage servers (Box, Dropbox, OneDrive, Adobe Creative Cloud, Evernote,
// Facebook albums) and their OAuth sign-in and token
// endpoints, which cannot be reached from here. A small HTTP server on the loopback address serves,
// from a local folder it is given, the folder listings and file downloads in the shape of each REST
// API that com.torrofen.cloudapi calls. ServiceHost sends every cloud address to this machine, so
// only the path tells the APIs apart. The sign-in page approves at once: it redirects to the
// client's redirect_uri with a code, which the token endpoint trades for an access and a refresh
// token; the API endpoints answer 401 to any other bearer token.
package com.torrofen.cloudapi.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer implements AutoCloseable {

	/** Entries per page of a Box or Dropbox listing, so that paging is used. */
	public static final int PAGE = 2;

	private final File root;
	private final HttpServer server;
	private final Set<String> codes = new HashSet<String>();
	private final Set<String> accessTokens = new HashSet<String>();
	private final Set<String> refreshTokens = new HashSet<String>();
	/** The paths of the requests served, in order. */
	public final List<String> requests = new ArrayList<String>();

	public CloudServer(File root) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (JSONException e) {
					reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	/** The address to set as ServiceHost's base (system property printhand.server.base). */
	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Forgets every token, as when the server revokes them. */
	public synchronized void revokeTokens() {
		accessTokens.clear();
		refreshTokens.clear();
	}

	// ---- ids: an item's id is its path below the root, in hex, so that it fits any URL ----

	static String idOf(String relative) {
		StringBuilder sb = new StringBuilder("i");
		for (byte b : relative.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	static String relativeOf(String id) {
		if (id == null || !id.startsWith("i") || id.length() % 2 != 1) {
			return null;
		}
		byte[] bytes = new byte[(id.length() - 1) / 2];
		try {
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(id.substring(1 + 2 * i, 3 + 2 * i), 16);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** The file at a relative path ("" or "/" is the root); null when it is outside the root or missing. */
	File resolve(String relative) throws IOException {
		if (relative == null) {
			return null;
		}
		File file = new File(root, relative).getCanonicalFile();
		if (!file.getPath().equals(root.getPath()) && !file.getPath().startsWith(root.getPath() + File.separator)) {
			return null;
		}
		return file.exists() ? file : null;
	}

	String relativeOf(File file) {
		String path = file.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
		return path.startsWith("/") ? path.substring(1) : path;
	}

	static File[] children(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	// ---- requests ----

	private void serve(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getRawPath();
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		synchronized (this) {
			requests.add(path);
		}
		// Sign-in pages of Box, Dropbox, OneDrive and Adobe IMS
		if (path.equals("/api/oauth2/authorize") || path.equals("/oauth2/authorize") || path.equals("/oauth20_authorize.srf") || path.equals("/ims/authorize/v1") || path.equals("/OAuth.action") || path.equals("/dialog/oauth")) {
			authorize(exchange, query);
			return;
		}
		// Token endpoints of Box, Dropbox, OneDrive and Adobe IMS
		if (path.equals("/api/oauth2/token") || path.equals("/oauth2/token") || path.equals("/oauth20_token.srf") || path.equals("/ims/token/v1") || path.equals("/oauth") || path.equals("/oauth/access_token")) {
			token(exchange, parseForm(new String(body, StandardCharsets.UTF_8)));
			return;
		}
		// Facebook's photo CDN needs no token.
		if (path.startsWith("/fbcdn/")) {
			File photo = resolve(relativeOf(path.substring("/fbcdn/".length())));
			if (photo != null && photo.isFile()) {
				sendFile(exchange, photo);
			} else {
				notFound(exchange);
			}
			return;
		}
		// The Graph API takes its token in the query.
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null && query.get("access_token") != null) {
			authorization = "Bearer " + query.get("access_token");
		}
		if (!isSignedIn(authorization)) {
			reply(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.startsWith("/2.0/")) {
			box(exchange, path, query);
		} else if (path.startsWith("/2/files/")) {
			dropbox(exchange, path, body);
		} else if (path.startsWith("/v1.0/drive/")) {
			oneDrive(exchange, path);
		} else if (path.startsWith("/shard/s1/notestore/")) {
			evernote(exchange, path.substring("/shard/s1/notestore/".length()), new JSONObject(new String(body, StandardCharsets.UTF_8)));
		} else if (path.equals("/me/albums") || path.endsWith("/photos")) {
			facebook(exchange, path, query);
		} else if (path.startsWith("/files/")) {
			adobe(exchange, path, query);
		} else {
			notFound(exchange);
		}
	}

	private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
		String redirect = query.get("redirect_uri");
		String clientId = query.get("client_id");
		// An app without its keys (CloudKeys unset) is refused.
		if (redirect == null || clientId == null || clientId.length() == 0) {
			reply(exchange, 400, "text/plain", "redirect_uri and client_id are required".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String code = UUID.randomUUID().toString();
		synchronized (this) {
			codes.add(code);
		}
		String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
		if (query.get("state") != null) {
			location += "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
		}
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
	}

	private void token(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
		String grant = form.get("grant_type");
		boolean granted;
		String refresh = null;
		synchronized (this) {
			if ("authorization_code".equals(grant)) {
				granted = codes.remove(form.get("code"));
			} else if ("refresh_token".equals(grant)) {
				refresh = form.get("refresh_token");
				granted = refreshTokens.contains(refresh);
			} else {
				granted = false;
			}
		}
		if (!granted) {
			reply(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONObject json = new JSONObject();
		synchronized (this) {
			if (refresh != null) {
				refreshTokens.remove(refresh);
			}
			String access = "AT-" + UUID.randomUUID();
			refresh = "RT-" + UUID.randomUUID();
			accessTokens.add(access);
			refreshTokens.add(refresh);
			json.put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer").put("expires_in", 3600);
		}
		reply(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private synchronized boolean isSignedIn(String authorization) {
		return authorization != null && authorization.startsWith("Bearer ") && accessTokens.contains(authorization.substring(7));
	}

	/** Box: GET /2.0/folders/{id}/items?limit&offset and GET /2.0/files/{id}/content; the root folder is "0". */
	private void box(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
		String[] parts = path.split("/");
		// "", "2.0", "folders"|"files", id, "items"|"content"
		if (parts.length != 5) {
			notFound(exchange);
			return;
		}
		String id = URLDecoder.decode(parts[3], "UTF-8");
		File file = resolve("0".equals(id) ? "" : relativeOf(id));
		if ("folders".equals(parts[2]) && "items".equals(parts[4]) && file != null && file.isDirectory()) {
			File[] children = children(file);
			int offset = parseInt(query.get("offset"), 0);
			int limit = Math.min(parseInt(query.get("limit"), 100), PAGE);
			JSONArray entries = new JSONArray();
			for (int i = offset; i < children.length && i < offset + limit; i++) {
				entries.put(new JSONObject()
						.put("type", children[i].isDirectory() ? "folder" : "file")
						.put("id", idOf(relativeOf(children[i])))
						.put("name", children[i].getName()));
			}
			JSONObject json = new JSONObject().put("total_count", children.length).put("offset", offset).put("limit", limit).put("entries", entries);
			reply(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
		} else if ("files".equals(parts[2]) && "content".equals(parts[4]) && file != null && file.isFile()) {
			sendFile(exchange, file);
		} else {
			notFound(exchange);
		}
	}

	/**
	 * Dropbox: POST /2/files/list_folder {"path"}, /2/files/list_folder/continue {"cursor"} and
	 * /2/files/download with the file in the Dropbox-API-Arg header. The root is "".
	 */
	private void dropbox(HttpExchange exchange, String path, byte[] body) throws IOException, JSONException {
		if (path.equals("/2/files/download")) {
			String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
			File file = arg == null ? null : resolve(new JSONObject(arg).optString("path", null));
			if (file == null || !file.isFile()) {
				reply(exchange, 409, "application/json", "{\"error_summary\":\"path/not_found/\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			exchange.getResponseHeaders().set("Dropbox-API-Result", new JSONObject().put("name", file.getName()).toString());
			sendFile(exchange, file);
			return;
		}
		JSONObject arg = new JSONObject(new String(body, StandardCharsets.UTF_8));
		String folderPath;
		int offset;
		if (path.equals("/2/files/list_folder")) {
			folderPath = arg.optString("path", "");
			offset = 0;
		} else if (path.equals("/2/files/list_folder/continue")) {
			String cursor = arg.optString("cursor", "");
			int colon = cursor.lastIndexOf(':');
			if (colon < 0) {
				reply(exchange, 409, "application/json", "{\"error_summary\":\"reset/\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			folderPath = relativeOf(cursor.substring(0, colon));
			offset = parseInt(cursor.substring(colon + 1), 0);
		} else {
			notFound(exchange);
			return;
		}
		File folder = resolve(folderPath);
		if (folder == null || !folder.isDirectory()) {
			reply(exchange, 409, "application/json", "{\"error_summary\":\"path/not_found/\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		File[] children = children(folder);
		JSONArray entries = new JSONArray();
		for (int i = offset; i < children.length && i < offset + PAGE; i++) {
			String display = "/" + relativeOf(children[i]);
			entries.put(new JSONObject()
					.put(".tag", children[i].isDirectory() ? "folder" : "file")
					.put("name", children[i].getName())
					.put("path_display", display)
					.put("path_lower", display.toLowerCase())
					.put("id", "id:" + idOf(relativeOf(children[i]))));
		}
		int next = Math.min(children.length, offset + PAGE);
		JSONObject json = new JSONObject().put("entries", entries)
				.put("cursor", idOf(folderPath) + ":" + next)
				.put("has_more", next < children.length);
		reply(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * OneDrive: GET /v1.0/drive/root:/:/children, /v1.0/drive/items/{id}/children and
	 * /v1.0/drive/items/{id}/content. Folders carry a "folder" object.
	 */
	private void oneDrive(HttpExchange exchange, String path) throws IOException, JSONException {
		File file;
		String action;
		if (path.equals("/v1.0/drive/root:/:/children")) {
			file = resolve("");
			action = "children";
		} else if (path.startsWith("/v1.0/drive/items/")) {
			String[] parts = path.substring("/v1.0/drive/items/".length()).split("/");
			if (parts.length != 2) {
				notFound(exchange);
				return;
			}
			file = resolve(relativeOf(URLDecoder.decode(parts[0], "UTF-8")));
			action = parts[1];
		} else {
			notFound(exchange);
			return;
		}
		if ("children".equals(action) && file != null && file.isDirectory()) {
			JSONArray value = new JSONArray();
			for (File child : children(file)) {
				JSONObject entry = new JSONObject().put("id", idOf(relativeOf(child))).put("name", child.getName());
				if (child.isDirectory()) {
					entry.put("folder", new JSONObject().put("childCount", children(child).length));
				} else {
					entry.put("file", new JSONObject()).put("size", child.length());
				}
				value.put(entry);
			}
			reply(exchange, 200, "application/json", new JSONObject().put("value", value).toString().getBytes(StandardCharsets.UTF_8));
		} else if ("content".equals(action) && file != null && file.isFile()) {
			sendFile(exchange, file);
		} else {
			notFound(exchange);
		}
	}

	/**
	 * Adobe Creative Cloud storage: GET /files/{path}/?limit&start lists a folder as a directory
	 * manifest ("children", each with name, type, length and etag; folders have the type
	 * application/vnd.adobe.directory+json; "next" is the start of the next page), and GET
	 * /files/{path} sends a file.
	 */
	private void adobe(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
		String relative = URLDecoder.decode(path.substring("/files/".length()), "UTF-8");
		File file = resolve(relative);
		if (file != null && file.isDirectory()) {
			File[] children = children(file);
			int start = parseInt(query.get("start"), 0);
			int limit = parseInt(query.get("limit"), 100);
			JSONArray list = new JSONArray();
			for (int i = start; i < children.length && i < start + limit; i++) {
				JSONObject entry = new JSONObject().put("name", children[i].getName())
						.put("id", idOf(relativeOf(children[i])))
						.put("etag", Long.toString(children[i].lastModified()));
				if (children[i].isDirectory()) {
					entry.put("type", "application/vnd.adobe.directory+json");
				} else {
					entry.put("type", "application/octet-stream").put("length", children[i].length());
				}
				list.put(entry);
			}
			JSONObject json = new JSONObject().put("name", file.getName()).put("children", list);
			if (start + limit < children.length) {
				json.put("next", start + limit);
			}
			reply(exchange, 200, "application/vnd.adobe.directory+json", json.toString().getBytes(StandardCharsets.UTF_8));
		} else if (file != null && file.isFile()) {
			sendFile(exchange, file);
		} else {
			notFound(exchange);
		}
	}

	/**
	 * Evernote's note store, as JSON calls POSTed to /shard/s1/notestore/{method}: the folders at the
	 * top of the root are the notebooks, the files in them the notes (titled by file name). A text
	 * note (.txt) is its text in ENML; any other file is a note holding it as its one resource,
	 * found by the MD5 hash of its body.
	 */
	private void evernote(HttpExchange exchange, String method, JSONObject arguments) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		if ("listNotebooks".equals(method)) {
			JSONArray notebooks = new JSONArray();
			for (File child : children(root)) {
				if (child.isDirectory()) {
					notebooks.put(new JSONObject().put("guid", idOf(relativeOf(child))).put("name", child.getName()));
				}
			}
			json.put("notebooks", notebooks);
		} else if ("findNotesMetadata".equals(method)) {
			List<File> notes = new ArrayList<File>();
			String words = arguments.optString("words", "");
			String prefix = words.startsWith("intitle:") ? words.substring(8).replace("*", "").toLowerCase() : null;
			for (File notebook : children(root)) {
				if (!notebook.isDirectory() || (prefix == null && !idOf(relativeOf(notebook)).equals(arguments.optString("notebookGuid")))) {
					continue;
				}
				for (File note : children(notebook)) {
					if (note.isFile() && (prefix == null || note.getName().toLowerCase().startsWith(prefix))) {
						notes.add(note);
					}
				}
			}
			int offset = arguments.optInt("offset", 0);
			int max = arguments.optInt("maxNotes", 10);
			JSONArray page = new JSONArray();
			for (int i = offset; i < notes.size() && i < offset + max; i++) {
				page.put(new JSONObject().put("guid", idOf(relativeOf(notes.get(i)))).put("title", notes.get(i).getName()));
			}
			json.put("notes", page).put("totalNotes", notes.size()).put("startIndex", offset);
		} else if ("getNote".equals(method) || "getResourceByHash".equals(method)) {
			File note = resolve(relativeOf(arguments.optString("getNote".equals(method) ? "guid" : "noteGuid")));
			if (note == null || !note.isFile()) {
				notFound(exchange);
				return;
			}
			byte[] data = java.nio.file.Files.readAllBytes(note.toPath());
			String hash;
			try {
				hash = android.util.Base64.encodeToString(java.security.MessageDigest.getInstance("MD5").digest(data), android.util.Base64.NO_WRAP);
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
			String mime = java.net.URLConnection.guessContentTypeFromName(note.getName());
			if (mime == null) {
				mime = "application/octet-stream";
			}
			boolean text = note.getName().toLowerCase().endsWith(".txt");
			if ("getNote".equals(method)) {
				StringBuilder content = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><en-note>");
				JSONArray resources = new JSONArray();
				if (text) {
					content.append(new String(data, StandardCharsets.UTF_8).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
				} else {
					StringBuilder hex = new StringBuilder();
					for (byte b : android.util.Base64.decode(hash, android.util.Base64.NO_WRAP)) {
						hex.append(String.format("%02x", b & 0xff));
					}
					content.append("<en-media type=\"").append(mime).append("\" hash=\"").append(hex).append("\"/>");
					resources.put(new JSONObject().put("bodyHash", hash).put("mime", mime).put("fileName", note.getName()));
				}
				content.append("</en-note>");
				json.put("guid", arguments.optString("guid")).put("title", note.getName()).put("content", content.toString()).put("resources", resources);
			} else {
				if (text || !hash.equals(arguments.optString("contentHash"))) {
					notFound(exchange);
					return;
				}
				json.put("bodyHash", hash).put("mime", mime).put("fileName", note.getName())
						.put("body", android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP));
			}
		} else {
			notFound(exchange);
			return;
		}
		reply(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	static long albumId(String relative) {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(relative.getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}

	static boolean isImage(File file) {
		String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
		return file.isFile() && type != null && type.startsWith("image/");
	}

	private JSONObject image(File photo) throws JSONException {
		int width = 0;
		int height = 0;
		try {
			java.awt.image.BufferedImage read = javax.imageio.ImageIO.read(photo);
			if (read != null) {
				width = read.getWidth();
				height = read.getHeight();
			}
		} catch (IOException e) {
			// an unreadable image is listed with no size
		}
		return new JSONObject().put("source", base() + "/fbcdn/" + idOf(relativeOf(photo))).put("width", width).put("height", height);
	}

	/**
	 * Facebook's Graph API: GET /me/albums (the folders at the top of the root that hold images,
	 * each with its count and its first image as cover) and GET /{album id}/photos, both paged by
	 * limit and offset in "data". Images are served at /fbcdn/{id}.
	 */
	private void facebook(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
		int offset = parseInt(query.get("offset"), 0);
		int limit = parseInt(query.get("limit"), 25);
		JSONArray data = new JSONArray();
		if (path.equals("/me/albums")) {
			List<File> albums = new ArrayList<File>();
			for (File folder : children(root)) {
				if (folder.isDirectory()) {
					for (File child : children(folder)) {
						if (isImage(child)) {
							albums.add(folder);
							break;
						}
					}
				}
			}
			for (int i = offset; i < albums.size() && i < offset + limit; i++) {
				List<File> photos = new ArrayList<File>();
				for (File child : children(albums.get(i))) {
					if (isImage(child)) {
						photos.add(child);
					}
				}
				data.put(new JSONObject().put("id", albumId(relativeOf(albums.get(i)))).put("name", albums.get(i).getName()).put("count", photos.size())
						.put("cover_photo", new JSONObject().put("images", new JSONArray().put(image(photos.get(0))))));
			}
		} else {
			String id = path.substring(1, path.length() - "/photos".length());
			File album = null;
			for (File folder : children(root)) {
				if (folder.isDirectory() && Long.toString(albumId(relativeOf(folder))).equals(id)) {
					album = folder;
				}
			}
			if (album == null) {
				reply(exchange, 404, "application/json", "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported get request\"}}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			List<File> photos = new ArrayList<File>();
			for (File child : children(album)) {
				if (isImage(child)) {
					photos.add(child);
				}
			}
			for (int i = offset; i < photos.size() && i < offset + limit; i++) {
				data.put(new JSONObject().put("id", albumId(relativeOf(photos.get(i)))).put("images", new JSONArray().put(image(photos.get(i)))));
			}
		}
		reply(exchange, 200, "application/json", new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---- helpers ----

	private static int parseInt(String text, int fallback) {
		try {
			return text == null ? fallback : Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	static Map<String, String> parseForm(String text) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null || text.length() == 0) {
			return map;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
		if (file.length() > 0) {
			OutputStream out = exchange.getResponseBody();
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
		}
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		reply(exchange, 404, "application/json", "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
