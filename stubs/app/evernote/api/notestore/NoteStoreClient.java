// Stand-in for the Evernote API note store client (renamed Evernote SDK type). Evernote's Thrift note
// store cannot be reached from here: each call is a JSON POST to the note store address that
// ServiceHost points at this machine (the cloud stand-in server), at .../notestore/<method>, with
// the session's token as bearer; a refused or failed call ends in a transport error.
package app.evernote.api.notestore;

import android.util.Base64;

import com.evernote.thrift.transport.TTransportException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.net.ServiceHost;
import app.evernote.api.type.Data;
import app.evernote.api.type.Note;
import app.evernote.api.type.Notebook;
import app.evernote.api.type.Resource;
import app.evernote.api.type.ResourceAttributes;

public class NoteStoreClient {
	private static final String NOTE_STORE = "https://www.evernote.com/shard/s1/notestore/";

	private static JSONObject call(String method, String authToken, JSONObject arguments) throws TTransportException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(ServiceHost.resolve(NOTE_STORE + method)).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Authorization", "Bearer " + authToken);
			OutputStream out = connection.getOutputStream();
			out.write(arguments.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			int code = connection.getResponseCode();
			if (code != 200) {
				connection.disconnect();
				throw new TTransportException("HTTP " + code);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			connection.disconnect();
			return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
		} catch (TTransportException e) {
			throw e;
		} catch (Exception e) {
			throw new TTransportException(e.toString());
		}
	}

	private static Resource resource(JSONObject json) {
		byte[] hash = Base64.decode(json.optString("bodyHash", ""), Base64.NO_WRAP);
		byte[] body = json.has("body") ? Base64.decode(json.optString("body", ""), Base64.NO_WRAP) : null;
		return new Resource(new Data(hash, body), json.optString("mime", null),
				json.has("fileName") ? new ResourceAttributes(json.optString("fileName", null)) : null);
	}

	public List<Notebook> listNotebooks(String authToken) throws TTransportException {
		JSONArray array = call("listNotebooks", authToken, new JSONObject()).optJSONArray("notebooks");
		List<Notebook> notebooks = new ArrayList<Notebook>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			notebooks.add(new Notebook(json.optString("guid", null), json.optString("name", null), json.has("stack") ? json.optString("stack", null) : null));
		}
		return notebooks;
	}

	/**
	 * spec is not read here: guid and title always come back, while Evernote returns the title
	 * only when the spec asks for it.
	 */
	public NotesList findNotesMetadata(String authToken, NoteFilter filter, int offset, int maxNotes, NotesResultSpec spec) throws TTransportException {
		JSONObject arguments = new JSONObject();
		try {
			arguments.put("offset", offset).put("maxNotes", maxNotes);
			if (filter.getWords() != null) {
				arguments.put("words", filter.getWords());
			}
			if (filter.getNotebookGuid() != null) {
				arguments.put("notebookGuid", filter.getNotebookGuid());
			}
		} catch (Exception e) {
			throw new TTransportException(e.toString());
		}
		JSONObject json = call("findNotesMetadata", authToken, arguments);
		JSONArray array = json.optJSONArray("notes");
		List<NoteMetadata> notes = new ArrayList<NoteMetadata>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject note = array.optJSONObject(i);
			notes.add(new NoteMetadata(note.optString("guid", null), note.optString("title", null)));
		}
		return new NotesList(notes, json.optInt("totalNotes", notes.size()));
	}

	/**
	 * withResourcesRecognition and withResourcesAlternateData are not sent; Evernote returns that
	 * data when asked.
	 */
	public Note getNote(String authToken, String guid, boolean withContent, boolean withResourcesData, boolean withResourcesRecognition, boolean withResourcesAlternateData) throws TTransportException {
		JSONObject json;
		try {
			json = call("getNote", authToken, new JSONObject().put("guid", guid).put("withContent", withContent).put("withResourcesData", withResourcesData));
		} catch (TTransportException e) {
			throw e;
		} catch (Exception e) {
			throw new TTransportException(e.toString());
		}
		JSONArray array = json.optJSONArray("resources");
		List<Resource> resources = new ArrayList<Resource>();
		for (int i = 0; array != null && i < array.length(); i++) {
			resources.add(resource(array.optJSONObject(i)));
		}
		return new Note(json.optString("content", null), resources);
	}

	/**
	 * withRecognition and withAlternateData are not sent; Evernote returns that data when asked.
	 */
	public Resource getResourceByHash(String authToken, String noteGuid, byte[] contentHash, boolean withData, boolean withRecognition, boolean withAlternateData) throws TTransportException {
		try {
			return resource(call("getResourceByHash", authToken, new JSONObject().put("noteGuid", noteGuid)
					.put("contentHash", Base64.encodeToString(contentHash, Base64.NO_WRAP)).put("withData", withData)));
		} catch (TTransportException e) {
			throw e;
		} catch (Exception e) {
			throw new TTransportException(e.toString());
		}
	}
}
