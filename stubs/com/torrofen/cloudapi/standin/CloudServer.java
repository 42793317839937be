// Stand-in for the cloud storage servers (Box, Dropbox, OneDrive, Adobe Creative Cloud, Evernote,
// Facebook albums, SugarSync, Google Drive) and their OAuth sign-in and token
// endpoints, which cannot be reached from here. A small HTTP server on the loopback address serves,
// from a local folder it is given, the folder listings and file downloads in the shape of each REST
// API that com.torrofen.cloudapi calls. ServiceHost sends every cloud address to this machine, so
// only the path tells the APIs apart. The sign-in page approves at once: it redirects to the
// client's redirect_uri with a code, which the token endpoint trades for an access and a refresh
// token; the API endpoints answer 401 to any other bearer token.
// Gmail's REST API is answered too, from the mail messages (*.eml) in the folder: see gmail().
// It stands in for the cloud print service too (printservice.cloud.url, at /cloudprint): it lists
// the printers it is given and keeps the jobs it receives.
package com.torrofen.cloudapi.standin;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocol;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.evernote.thrift.transport.TTransportException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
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
import java.nio.ByteBuffer;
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
		if (path.equals("/api/oauth2/authorize") || path.equals("/oauth2/authorize") || path.equals("/oauth20_authorize.srf") || path.equals("/ims/authorize/v1") || path.equals("/OAuth.action") || path.equals("/dialog/oauth") || path.equals("/o/oauth2/v2/auth")) {
			authorize(exchange, query);
			return;
		}
		// Token endpoints of Box, Dropbox, OneDrive, Adobe IMS and Google
		if (path.equals("/api/oauth2/token") || path.equals("/oauth2/token") || path.equals("/oauth20_token.srf") || path.equals("/ims/token/v1") || path.equals("/oauth") || path.equals("/oauth/access_token") || path.equals("/oauth2/v4/token") || path.equals("/o/oauth2/token")) {
			token(exchange, parseForm(new String(body, StandardCharsets.UTF_8)), path.equals("/oauth2/v4/token") || path.equals("/o/oauth2/token"));
			return;
		}
		// SugarSync signs in with its own XML requests and takes the bare access token.
		if (path.equals("/app-authorization") || path.equals("/authorization")) {
			sugarSyncAuthorize(exchange, path, new String(body, StandardCharsets.UTF_8));
			return;
		}
		if (path.equals("/user") || path.startsWith("/folder/") || path.startsWith("/file/")) {
			String token = exchange.getRequestHeaders().getFirst("Authorization");
			boolean signed;
			synchronized (this) {
				signed = token != null && accessTokens.contains(token);
			}
			if (!signed) {
				reply(exchange, 401, "application/xml", new byte[0]);
				return;
			}
			sugarSync(exchange, path);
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
		// Evernote's note store takes its token in the call.
		if (path.equals("/shard/s1/notestore")) {
			evernote(exchange, body);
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
		if (gmail(exchange, path, body)) {
			return;
		}
		if (path.startsWith("/cloudprint/")) {
			cloudPrint(exchange, path, query, body);
			return;
		}
		if (path.startsWith("/2.0/")) {
			box(exchange, path, query);
		} else if (path.startsWith("/2/files/")) {
			dropbox(exchange, path, body);
		} else if (path.startsWith("/v1.0/drive/")) {
			oneDrive(exchange, path);
		} else if (path.equals("/me/albums") || path.endsWith("/photos")) {
			facebook(exchange, path, query);
		} else if (path.startsWith("/files/")) {
			adobe(exchange, path, query);
		} else if (path.equals("/drive/v2/files") || path.startsWith("/drive/v2/files/")) {
			googleDrive(exchange, path, query);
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

	/** Google keeps a refresh token and answers its grant with an access token only; the others trade it for a new one. */
	private void token(HttpExchange exchange, Map<String, String> form, boolean google) throws IOException, JSONException {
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
			String access = "AT-" + UUID.randomUUID();
			accessTokens.add(access);
			// expires_in says 3600 seconds, but an access token here stays good until
			// revokeTokens() clears it. The real services refuse a token once it has expired.
			json.put("access_token", access).put("token_type", "bearer").put("expires_in", 3600);
			if (refresh == null || !google) {
				refreshTokens.remove(refresh);
				refresh = "RT-" + UUID.randomUUID();
				refreshTokens.add(refresh);
				json.put("refresh_token", refresh);
			}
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
			// The limit asked for is cut to PAGE (2), so any folder of more than two entries is
			// paged. Box itself takes a limit of up to 1000.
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
			// The bytes are sent in this answer. Box answers this call with a 302 redirect to a
			// download address instead.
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
			// Only the name goes into Dropbox-API-Result. Dropbox puts the file's full metadata
			// there, with its id, path, size and rev.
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
		// Each page holds PAGE entries, and any limit in the request is ignored. Dropbox takes
		// that limit as the most entries to send.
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
		// The whole folder comes in one answer with no @odata.nextLink. OneDrive pages long
		// listings through that link.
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
	 * Evernote's note store, as the Evernote API's Thrift calls (TBinaryProtocol) POSTed to
	 * /shard/s1/notestore, each with the token as its first argument: the folders at the top of the
	 * root are the notebooks, the files in them the notes (titled by file name). A text note (.txt)
	 * is its text in ENML; any other file is a note holding it as its one resource, found by the MD5
	 * hash of its body. A call with a token not given out is answered 401, a missing note 404.
	 */
	private void evernote(HttpExchange exchange, byte[] body) throws IOException {
		ThriftBuffer transport = new ThriftBuffer(body);
		TBinaryProtocol protocol = new TBinaryProtocol(transport);
		try {
			TMessage call = protocol.readMessageBegin();
			Map<Short, Object> arguments = thriftArguments(protocol, call.name);
			protocol.readMessageEnd();
			// A token not given out gets HTTP 401 with an empty body, and a missing note gets 404.
			// Evernote answers both with HTTP 200 and an EDAMUserException or
			// EDAMNotFoundException in the Thrift reply.
			if (!isSignedIn("Bearer " + arguments.get((short) 1))) {
				reply(exchange, 401, "application/x-thrift", new byte[0]);
				return;
			}
			protocol.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
			protocol.writeStructBegin(new TStruct(call.name + "_result"));
			if ("listNotebooks".equals(call.name)) {
				List<Notebook> notebooks = new ArrayList<Notebook>();
				for (File child : children(root)) {
					if (child.isDirectory()) {
						Notebook notebook = new Notebook();
						notebook.setGuid(idOf(relativeOf(child)));
						notebook.setName(child.getName());
						notebooks.add(notebook);
					}
				}
				protocol.writeFieldBegin(new TField("success", TType.LIST, (short) 0));
				protocol.writeListBegin(new TList(TType.STRUCT, notebooks.size()));
				for (Notebook notebook : notebooks) {
					notebook.write(protocol);
				}
				protocol.writeListEnd();
			} else if ("findNotesMetadata".equals(call.name)) {
				NoteFilter filter = (NoteFilter) arguments.get((short) 2);
				List<File> notes = new ArrayList<File>();
				String words = filter.isSetWords() ? filter.getWords() : "";
				String prefix = words.startsWith("intitle:") ? words.substring(8).replace("*", "").toLowerCase() : null;
				for (File notebook : children(root)) {
					if (!notebook.isDirectory() || (prefix == null && !idOf(relativeOf(notebook)).equals(filter.getNotebookGuid()))) {
						continue;
					}
					for (File note : children(notebook)) {
						if (note.isFile() && (prefix == null || note.getName().toLowerCase().startsWith(prefix))) {
							notes.add(note);
						}
					}
				}
				int offset = (Integer) arguments.get((short) 3);
				int max = (Integer) arguments.get((short) 4);
				List<NoteMetadata> page = new ArrayList<NoteMetadata>();
				for (int i = offset; i < notes.size() && i < offset + max; i++) {
					NoteMetadata metadata = new NoteMetadata(idOf(relativeOf(notes.get(i))));
					metadata.setTitle(notes.get(i).getName());
					page.add(metadata);
				}
				protocol.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
				new NotesMetadataList(offset, notes.size(), page).write(protocol);
			} else if ("getNote".equals(call.name) || "getResourceByHash".equals(call.name)) {
				String guid = (String) arguments.get((short) 2);
				File note = resolve(relativeOf(guid));
				if (note == null || !note.isFile()) {
					notFound(exchange);
					return;
				}
				byte[] data = java.nio.file.Files.readAllBytes(note.toPath());
				byte[] hash;
				try {
					hash = java.security.MessageDigest.getInstance("MD5").digest(data);
				} catch (java.security.NoSuchAlgorithmException e) {
					throw new IOException(e);
				}
				String mime = java.net.URLConnection.guessContentTypeFromName(note.getName());
				if (mime == null) {
					mime = "application/octet-stream";
				}
				boolean text = note.getName().toLowerCase().endsWith(".txt");
				Resource resource = new Resource();
				resource.setData(new Data());
				resource.getData().setBodyHash(hash);
				resource.setMime(mime);
				resource.setAttributes(new ResourceAttributes());
				resource.getAttributes().setFileName(note.getName());
				protocol.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
				if ("getNote".equals(call.name)) {
					StringBuilder content = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><en-note>");
					Note answer = new Note();
					if (text) {
						content.append(xmlText(new String(data, StandardCharsets.UTF_8)));
					} else {
						StringBuilder hex = new StringBuilder();
						for (byte b : hash) {
							hex.append(String.format("%02x", b & 0xff));
						}
						content.append("<en-media type=\"").append(mime).append("\" hash=\"").append(hex).append("\"/>");
						// The resource carries its hash but never its body, whatever
						// withResourcesData asks. Evernote sends the body when that flag is set,
						// and here it comes only through getResourceByHash.
						answer.addToResources(resource);
					}
					content.append("</en-note>");
					answer.setGuid(guid);
					answer.setTitle(note.getName());
					answer.setContent(content.toString());
					answer.write(protocol);
				} else {
					if (text || !Arrays.equals(hash, (byte[]) arguments.get((short) 3))) {
						notFound(exchange);
						return;
					}
					resource.getData().setBody(data);
					resource.write(protocol);
				}
			} else {
				notFound(exchange);
				return;
			}
			protocol.writeFieldEnd();
			protocol.writeFieldStop();
			protocol.writeStructEnd();
			protocol.writeMessageEnd();
		} catch (TException e) {
			reply(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		reply(exchange, 200, "application/x-thrift", transport.out.toByteArray());
	}

	/**
	 * The arguments of a note store call by field id: its strings, numbers and flags, the note
	 * filter of findNotesMetadata and the hash (bytes) of getResourceByHash.
	 */
	private static Map<Short, Object> thriftArguments(TProtocol protocol, String method) throws TException {
		Map<Short, Object> arguments = new HashMap<Short, Object>();
		protocol.readStructBegin();
		for (TField field = protocol.readFieldBegin(); field.type != TType.STOP; field = protocol.readFieldBegin()) {
			if (field.type == TType.STRING && "getResourceByHash".equals(method) && field.id == 3) {
				ByteBuffer hash = protocol.readBinary();
				byte[] bytes = new byte[hash.remaining()];
				hash.get(bytes);
				arguments.put(field.id, bytes);
			} else if (field.type == TType.STRING) {
				arguments.put(field.id, protocol.readString());
			} else if (field.type == TType.I32) {
				arguments.put(field.id, protocol.readI32());
			} else if (field.type == TType.BOOL) {
				arguments.put(field.id, protocol.readBool());
			} else if (field.type == TType.STRUCT && "findNotesMetadata".equals(method) && field.id == 2) {
				NoteFilter filter = new NoteFilter();
				filter.read(protocol);
				arguments.put(field.id, filter);
			} else {
				TProtocolUtil.skip(protocol, field.type);
			}
			protocol.readFieldEnd();
		}
		protocol.readStructEnd();
		return arguments;
	}

	/** A Thrift transport that reads a request's bytes and gathers the reply's. */
	private static final class ThriftBuffer extends TTransport {
		private final ByteArrayInputStream in;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		ThriftBuffer(byte[] request) {
			in = new ByteArrayInputStream(request);
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public void open() {
		}

		@Override
		public void close() {
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws TTransportException {
			int n = in.read(buffer, offset, length);
			if (n < 0) {
				throw new TTransportException(TTransportException.END_OF_FILE, "the request has ended");
			}
			return n;
		}

		@Override
		public void write(byte[] buffer, int offset, int length) {
			out.write(buffer, offset, length);
		}
	}

	private static final String SUGARSYNC = "https://api.sugarsync.com";

	private static String xmlText(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String xmlElement(String body, String name) {
		int start = body.indexOf("<" + name + ">");
		int end = body.indexOf("</" + name + ">");
		if (start < 0 || end < start) {
			return null;
		}
		return body.substring(start + name.length() + 2, end).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/**
	 * SugarSync's sign-in: POST /app-authorization (appAuthorization with username and password)
	 * answers 201 with the refresh token in Location; POST /authorization (tokenAuthRequest with
	 * that refreshToken) answers 201 with the access token in Location and its expiration.
	 */
	private void sugarSyncAuthorize(HttpExchange exchange, String path, String body) throws IOException {
		String token;
		if (path.equals("/app-authorization")) {
			String username = xmlElement(body, "username");
			String password = xmlElement(body, "password");
			if (username == null || username.length() == 0 || password == null || password.length() == 0) {
				reply(exchange, 401, "application/xml", new byte[0]);
				return;
			}
			token = SUGARSYNC + "/app-authorization/" + UUID.randomUUID();
			synchronized (this) {
				refreshTokens.add(token);
			}
			exchange.getResponseHeaders().set("Location", token);
			reply(exchange, 201, "application/xml", new byte[0]);
			return;
		}
		String refresh = xmlElement(body, "refreshToken");
		synchronized (this) {
			if (refresh == null || !refreshTokens.contains(refresh)) {
				token = null;
			} else {
				token = SUGARSYNC + "/authorization/" + UUID.randomUUID();
				accessTokens.add(token);
			}
		}
		if (token == null) {
			reply(exchange, 401, "application/xml", new byte[0]);
			return;
		}
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", java.util.Locale.US);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><authorization><expiration>"
				+ format.format(new java.util.Date(System.currentTimeMillis() + 3600 * 1000L))
				+ "</expiration><user>" + SUGARSYNC + "/user</user></authorization>";
		exchange.getResponseHeaders().set("Location", token);
		reply(exchange, 201, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * SugarSync's XML API: GET /user names the places (the root is "magicBriefcase", My
	 * SugarSync), GET /folder/{id}/contents lists a folder as collectionContents (collection
	 * entries for folders, file entries with their fileData link), GET /file/{id}/data sends a
	 * file. Every link is an api.sugarsync.com address. The XML has no whitespace between elements.
	 */
	private void sugarSync(HttpExchange exchange, String path) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if (path.equals("/user")) {
			xml.append("<user><username>standin</username><nickname>standin</nickname>")
					.append("<magicBriefcase>").append(SUGARSYNC).append("/folder/").append(idOf("")).append("</magicBriefcase></user>");
			reply(exchange, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		String[] parts = path.split("/");
		// "", "folder"|"file", id, "contents"|"data"
		File file = parts.length == 4 ? resolve(relativeOf(URLDecoder.decode(parts[2], "UTF-8"))) : null;
		if (file != null && "folder".equals(parts[1]) && "contents".equals(parts[3]) && file.isDirectory()) {
			File[] children = children(file);
			// hasMore is always false, and the whole folder is listed at once. SugarSync pages a
			// collection by start and max.
			xml.append("<collectionContents start=\"0\" hasMore=\"false\" end=\"").append(children.length).append("\">");
			for (File child : children) {
				String id = idOf(relativeOf(child));
				if (child.isDirectory()) {
					xml.append("<collection type=\"folder\"><displayName>").append(xmlText(child.getName())).append("</displayName>")
							.append("<ref>").append(SUGARSYNC).append("/folder/").append(id).append("</ref>")
							.append("<contents>").append(SUGARSYNC).append("/folder/").append(id).append("/contents</contents></collection>");
				} else {
					xml.append("<file><displayName>").append(xmlText(child.getName())).append("</displayName>")
							.append("<ref>").append(SUGARSYNC).append("/file/").append(id).append("</ref>")
							.append("<size>").append(child.length()).append("</size>")
							.append("<presentOnServer>true</presentOnServer>")
							.append("<fileData>").append(SUGARSYNC).append("/file/").append(id).append("/data</fileData></file>");
				}
			}
			xml.append("</collectionContents>");
			reply(exchange, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
		} else if (file != null && "file".equals(parts[1]) && "data".equals(parts[3]) && file.isFile()) {
			sendFile(exchange, file);
		} else {
			notFound(exchange);
		}
	}

	/**
	 * Google Drive v2: GET /drive/v2/files?q=... lists, gzip-compressed, the children of the folder
	 * named in "'{id}' in parents" ("root" is the root), or every file when the query names no
	 * parent (a type or text search); GET /drive/v2/files/{id}?alt=media sends a file, the
	 * downloadUrl of each listed file.
	 */
	private void googleDrive(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
		if (path.startsWith("/drive/v2/files/")) {
			File file = resolve(relativeOf(URLDecoder.decode(path.substring("/drive/v2/files/".length()), "UTF-8")));
			if (file != null && file.isFile()) {
				// Drive sends a file with its own type, which the app reads to pick the preview.
				String mime = java.net.URLConnection.guessContentTypeFromName(file.getName());
				reply(exchange, 200, mime == null ? "application/octet-stream" : mime, java.nio.file.Files.readAllBytes(file.toPath()));
			} else {
				notFound(exchange);
			}
			return;
		}
		// Only a parent clause and contains 'image' are read from q. Any other condition,
		// maxResults and pageToken are ignored, so every match comes in one answer with no
		// nextPageToken. Drive applies the whole query and pages the result.
		String q = query.get("q") == null ? "" : query.get("q");
		List<File> listed = new ArrayList<File>();
		java.util.regex.Matcher parent = java.util.regex.Pattern.compile("'([^']*)' in parents").matcher(q);
		if (parent.find()) {
			File folder = resolve("root".equals(parent.group(1)) ? "" : relativeOf(parent.group(1)));
			if (folder == null || !folder.isDirectory()) {
				notFound(exchange);
				return;
			}
			listed.addAll(Arrays.asList(children(folder)));
		} else {
			List<File> pending = new ArrayList<File>(Arrays.asList(children(root)));
			while (!pending.isEmpty()) {
				File next = pending.remove(0);
				if (next.isDirectory()) {
					pending.addAll(Arrays.asList(children(next)));
				} else if (!q.contains("contains 'image'") || isImage(next)) {
					listed.add(next);
				}
			}
		}
		JSONArray items = new JSONArray();
		for (File child : listed) {
			String id = idOf(relativeOf(child));
			JSONObject item = new JSONObject().put("id", id).put("title", child.getName())
					.put("labels", new JSONObject().put("trashed", false));
			if (child.isDirectory()) {
				item.put("mimeType", "application/vnd.google-apps.folder");
			} else {
				String mime = java.net.URLConnection.guessContentTypeFromName(child.getName());
				item.put("mimeType", mime == null ? "application/octet-stream" : mime)
						.put("downloadUrl", "https://www.googleapis.com/drive/v2/files/" + id + "?alt=media");
			}
			items.put(item);
		}
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(zipped);
		gzip.write(new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8));
		gzip.close();
		// The list is gzip-compressed whatever Accept-Encoding the request sends. Google
		// compresses only when the client asks.
		exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		reply(exchange, 200, "application/json", zipped.toByteArray());
	}

	// ---- Gmail: the mail messages in the folder (*.eml, RFC 822), as Gmail's REST API (v1) serves a mailbox ----

	private static final List<String> GMAIL_SYSTEM_LABELS = Arrays.asList("INBOX", "SENT", "DRAFT", "SPAM", "TRASH", "STARRED", "UNREAD", "IMPORTANT", "CHAT");

	/** A message as Gmail keeps it: its id (its path in hex), its thread and labels, its date. */
	private static class Mail {
		String id;
		String threadId;
		jakarta.mail.internet.MimeMessage message;
		final List<String> labelIds = new ArrayList<String>();
		long date;
	}

	/**
	 * The *.eml files below the root, oldest first. A message's labels are named in its
	 * X-Gmail-Labels header (as Gmail's mail export writes them; INBOX when it has none), its thread
	 * in X-GM-THRID (else it is a thread of its own).
	 */
	private List<Mail> mailbox() throws IOException, jakarta.mail.MessagingException {
		List<Mail> mails = new ArrayList<Mail>();
		List<File> pending = new ArrayList<File>(Arrays.asList(children(root)));
		while (!pending.isEmpty()) {
			File next = pending.remove(0);
			if (next.isDirectory()) {
				pending.addAll(Arrays.asList(children(next)));
			} else if (next.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".eml")) {
				Mail mail = new Mail();
				try (InputStream in = new FileInputStream(next)) {
					mail.message = new jakarta.mail.internet.MimeMessage(jakarta.mail.Session.getInstance(new java.util.Properties()), in);
				}
				mail.id = idOf(relativeOf(next));
				String thread = mail.message.getHeader("X-GM-THRID", null);
				mail.threadId = thread == null ? mail.id : thread.trim();
				String labels = mail.message.getHeader("X-Gmail-Labels", ",");
				for (String label : (labels == null ? "INBOX" : labels).split(",")) {
					// a system label by its name (Inbox, Starred, Category Updates), else Label_ and the name in hex
					String upper = label.trim().toUpperCase(java.util.Locale.ROOT).replace(' ', '_');
					mail.labelIds.add(GMAIL_SYSTEM_LABELS.contains(upper) || upper.startsWith("CATEGORY_") ? upper : "Label_" + idOf(label.trim()).substring(1));
				}
				mail.date = mail.message.getSentDate() == null ? next.lastModified() : mail.message.getSentDate().getTime();
				mails.add(mail);
			}
		}
		mails.sort(java.util.Comparator.comparingLong(mail -> mail.date));
		return mails;
	}

	/** The threads by id, the one with the newest message first; each thread's messages oldest first. */
	private static Map<String, List<Mail>> gmailThreads(List<Mail> mails) {
		Map<String, List<Mail>> threads = new java.util.LinkedHashMap<String, List<Mail>>();
		for (int i = mails.size() - 1; i >= 0; i--) {
			threads.computeIfAbsent(mails.get(i).threadId, id -> new ArrayList<Mail>()).add(0, mails.get(i));
		}
		return threads;
	}

	/** A MIME part in Gmail's form; a part with a file name carries an attachmentId instead of its data. */
	private static JSONObject gmailPart(jakarta.mail.Part part, String partId) throws IOException, JSONException, jakarta.mail.MessagingException {
		JSONArray headers = new JSONArray();
		for (java.util.Enumeration<jakarta.mail.Header> all = part.getAllHeaders(); all.hasMoreElements();) {
			jakarta.mail.Header header = all.nextElement();
			headers.put(new JSONObject().put("name", header.getName()).put("value", jakarta.mail.internet.MimeUtility.decodeText(jakarta.mail.internet.MimeUtility.unfold(header.getValue()))));
		}
		String fileName = part.getFileName() == null ? "" : part.getFileName();
		JSONObject json = new JSONObject().put("partId", partId).put("filename", fileName).put("headers", headers)
				.put("mimeType", new jakarta.mail.internet.ContentType(part.getContentType()).getBaseType().toLowerCase(java.util.Locale.ROOT));
		if (part.isMimeType("multipart/*")) {
			jakarta.mail.Multipart multipart = (jakarta.mail.Multipart) part.getContent();
			JSONArray parts = new JSONArray();
			for (int i = 0; i < multipart.getCount(); i++) {
				parts.put(gmailPart(multipart.getBodyPart(i), (partId.isEmpty() ? "" : partId + ".") + i));
			}
			return json.put("body", new JSONObject().put("size", 0)).put("parts", parts);
		}
		byte[] data = readAll(part.getInputStream());
		JSONObject body = new JSONObject().put("size", data.length);
		return json.put("body", fileName.isEmpty() ? body.put("data", java.util.Base64.getUrlEncoder().encodeToString(data)) : body.put("attachmentId", "p" + partId));
	}

	/** The first text of a part as Gmail's snippet: plain words, at most 200 characters, HTML-escaped. */
	private static String gmailSnippet(JSONObject part) throws JSONException {
		JSONArray parts = part.optJSONArray("parts");
		for (int i = 0; parts != null && i < parts.length(); i++) {
			String text = gmailSnippet(parts.getJSONObject(i));
			if (!text.isEmpty()) {
				return text;
			}
		}
		String data = part.getJSONObject("body").optString("data", "");
		if (!part.getString("mimeType").startsWith("text/") || data.isEmpty()) {
			return "";
		}
		String text = new String(java.util.Base64.getUrlDecoder().decode(data), StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		return xmlText(text.substring(0, Math.min(200, text.length())));
	}

	/** A thread's messages: in full, or (metadata format) their labels and the named headers. */
	private static JSONArray gmailMessages(List<Mail> thread, List<String> metadataHeaders) throws IOException, JSONException, jakarta.mail.MessagingException {
		JSONArray messages = new JSONArray();
		for (Mail mail : thread) {
			JSONObject payload = gmailPart(mail.message, "");
			JSONObject message = new JSONObject().put("id", mail.id).put("threadId", mail.threadId).put("labelIds", new JSONArray(mail.labelIds));
			if (metadataHeaders == null) {
				message.put("snippet", gmailSnippet(payload)).put("payload", payload);
			} else {
				JSONArray headers = payload.getJSONArray("headers");
				JSONArray kept = new JSONArray();
				for (int i = 0; i < headers.length(); i++) {
					if (metadataHeaders.contains(headers.getJSONObject(i).getString("name"))) {
						kept.put(headers.getJSONObject(i));
					}
				}
				message.put("payload", new JSONObject().put("headers", kept));
			}
			messages.put(message);
		}
		return messages;
	}

	/** The values of a query parameter that may repeat (labelIds, metadataHeaders). */
	private static List<String> queryValues(String raw, String name) throws IOException {
		List<String> values = new ArrayList<String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
				values.add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	/** Gmail answers gzip-compressed when asked to, as the app asks. */
	private static void gzipReply(HttpExchange exchange, String type, String text) throws IOException {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(zipped)) {
			gzip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		reply(exchange, 200, type, zipped.toByteArray());
	}

	/**
	 * Gmail: GET /gmail/v1/users/me/profile (the address that the messages were delivered to),
	 * /labels (the system labels and those that the messages name), /threads (ids, newest first,
	 * filtered by labelIds, paged by maxResults and pageToken), /threads/{id} (the messages in
	 * full), /messages/{id}/attachments/{id}, and POST /batch/gmail/v1 with the thread requests in
	 * metadata format. False for any other path.
	 */
	private boolean gmail(HttpExchange exchange, String path, byte[] body) throws IOException, JSONException {
		if (!path.startsWith("/gmail/v1/users/me/") && !path.equals("/batch/gmail/v1")) {
			return false;
		}
		String query = exchange.getRequestURI().getRawQuery();
		String[] parts = path.split("/");
		JSONObject json = new JSONObject();
		try {
			List<Mail> mails = mailbox();
			Map<String, List<Mail>> threads = gmailThreads(mails);
			if (path.equals("/batch/gmail/v1")) {
				String boundary = "batch_" + UUID.randomUUID();
				StringBuilder out = new StringBuilder();
				java.util.regex.Matcher request = java.util.regex.Pattern.compile("GET /gmail/v1/users/me/threads/(\\w+)\\?(\\S*)").matcher(new String(body, StandardCharsets.UTF_8));
				while (request.find()) {
					out.append("--").append(boundary).append("\r\nContent-Type: application/http\r\nContent-ID: <response-thread").append(request.group(1)).append(">\r\n\r\n");
					if (threads.containsKey(request.group(1))) {
						JSONObject thread = new JSONObject().put("id", request.group(1)).put("messages", gmailMessages(threads.get(request.group(1)), queryValues(request.group(2), "metadataHeaders")));
						out.append("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n").append(thread.toString(1)).append("\r\n");
					} else {
						out.append("HTTP/1.1 404 Not Found\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n{\"error\":{\"code\":404}}\r\n");
					}
				}
				gzipReply(exchange, "multipart/mixed; boundary=" + boundary, out.append("--").append(boundary).append("--\r\n").toString());
				return true;
			} else if (path.equals("/gmail/v1/users/me/profile")) {
				String to = null;
				for (Mail mail : mails) {
					to = to != null ? to : mail.message.getHeader("Delivered-To", ",");
				}
				if (to == null && !mails.isEmpty()) {
					to = mails.get(0).message.getHeader("To", ",");
				}
				json.put("emailAddress", to == null ? "" : jakarta.mail.internet.InternetAddress.parseHeader(to, false)[0].getAddress());
			} else if (path.equals("/gmail/v1/users/me/labels")) {
				Set<String> ids = new java.util.LinkedHashSet<String>(GMAIL_SYSTEM_LABELS);
				Map<String, String> names = new HashMap<String, String>();
				for (Mail mail : mails) {
					String header = mail.message.getHeader("X-Gmail-Labels", ",");
					for (int i = 0; i < mail.labelIds.size(); i++) {
						ids.add(mail.labelIds.get(i));
						names.put(mail.labelIds.get(i), header == null ? "INBOX" : header.split(",")[i].trim());
					}
				}
				JSONArray labels = new JSONArray();
				for (String id : ids) {
					boolean system = GMAIL_SYSTEM_LABELS.contains(id) || id.startsWith("CATEGORY_");
					labels.put(new JSONObject().put("id", id).put("name", system ? id : names.get(id)).put("type", system ? "system" : "user"));
				}
				json.put("labels", labels);
			} else if (path.equals("/gmail/v1/users/me/threads")) {
				List<String> wanted = queryValues(query, "labelIds");
				List<String> ids = new ArrayList<String>();
				for (Map.Entry<String, List<Mail>> thread : threads.entrySet()) {
					Set<String> labels = new HashSet<String>();
					for (Mail mail : thread.getValue()) {
						labels.addAll(mail.labelIds);
					}
					if (labels.containsAll(wanted)) {
						ids.add(thread.getKey());
					}
				}
				List<String> token = queryValues(query, "pageToken");
				List<String> max = queryValues(query, "maxResults");
				int start = token.isEmpty() ? 0 : parseInt(token.get(0), 0);
				int end = Math.min(ids.size(), start + (max.isEmpty() ? 100 : parseInt(max.get(0), 100)));
				JSONArray list = new JSONArray();
				for (int i = start; i < end; i++) {
					list.put(new JSONObject().put("id", ids.get(i)));
				}
				if (list.length() > 0) {
					json.put("threads", list);
				}
				if (end < ids.size()) {
					json.put("nextPageToken", String.valueOf(end));
				}
			} else if (parts.length == 7 && parts[5].equals("threads") && threads.containsKey(parts[6])) {
				json.put("id", parts[6]).put("messages", gmailMessages(threads.get(parts[6]), null));
			} else if (parts.length == 9 && parts[5].equals("messages") && parts[7].equals("attachments") && parts[8].startsWith("p")) {
				jakarta.mail.Part part = null;
				for (Mail mail : mails) {
					part = mail.id.equals(parts[6]) ? mail.message : part;
				}
				for (String index : parts[8].substring(1).split("\\.")) {
					part = part != null && part.isMimeType("multipart/*") ? ((jakarta.mail.Multipart) part.getContent()).getBodyPart(parseInt(index, -1)) : null;
				}
				if (part == null) {
					notFound(exchange);
					return true;
				}
				byte[] data = readAll(part.getInputStream());
				// Google's pretty-printed form, the size first, which the app reads as a stream
				gzipReply(exchange, "application/json; charset=UTF-8", "{\n \"size\": " + data.length + ",\n \"data\": \"" + java.util.Base64.getUrlEncoder().encodeToString(data) + "\"\n}\n");
				return true;
			} else {
				notFound(exchange);
				return true;
			}
		} catch (jakarta.mail.MessagingException | IndexOutOfBoundsException e) {
			notFound(exchange);
			return true;
		}
		gzipReply(exchange, "application/json; charset=UTF-8", json.toString(1));
		return true;
	}

	// ---- the cloud print service ----

	/** The cloud printers listed, each as the service describes it: {"id", "name", "displayName", ...}. */
	public final List<JSONObject> cloudPrinters = new ArrayList<JSONObject>();
	/** The jobs received, each its form fields: printerid, title, ticket, contentType, content. */
	public final List<Map<String, byte[]>> cloudJobs = new ArrayList<Map<String, byte[]>>();

	private synchronized JSONObject cloudPrinter(String id) {
		for (JSONObject printer : cloudPrinters) {
			if (printer.optString("id").equals(id)) {
				return printer;
			}
		}
		return null;
	}

	/**
	 * GET /cloudprint/search lists the printers, GET /cloudprint/printer?printerid= describes one and
	 * POST /cloudprint/submit takes a job as multipart form data, for a listed printer.
	 */
	private void cloudPrint(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws IOException, JSONException {
		JSONObject json = new JSONObject().put("success", true);
		if (path.equals("/cloudprint/search")) {
			synchronized (this) {
				json.put("printers", new JSONArray(cloudPrinters));
			}
		} else if (path.equals("/cloudprint/printer") && cloudPrinter(query.get("printerid")) != null) {
			json.put("printers", new JSONArray().put(cloudPrinter(query.get("printerid"))));
		} else if (path.equals("/cloudprint/submit")) {
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9);
			Map<String, byte[]> fields = new HashMap<String, byte[]>();
			for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(delimiter))) {
				int head = part.indexOf("\r\n\r\n");
				java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (head > 0 && name.find() && name.start() < head) {
					String value = part.substring(head + 4);
					fields.put(name.group(1), (value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value).getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			String printer = fields.containsKey("printerid") ? new String(fields.get("printerid"), StandardCharsets.UTF_8) : null;
			if (cloudPrinter(printer) == null) {
				notFound(exchange);
				return;
			}
			synchronized (this) {
				cloudJobs.add(fields);
				json.put("job", new JSONObject().put("id", "job" + cloudJobs.size()).put("printerid", printer));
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
		// Only "data" is sent, with no "paging" object. The Graph API adds paging links when more
		// entries follow.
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
