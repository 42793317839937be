// Stand-in for the Evernote API note store client (renamed Evernote SDK type). Evernote cannot be
// reached from this machine: every call fails with a transport error.
package app.evernote.api.notestore;

import com.evernote.thrift.transport.TTransportException;

import java.util.List;

import app.evernote.api.type.Note;
import app.evernote.api.type.Notebook;
import app.evernote.api.type.Resource;

public class NoteStoreClient {
	private static TTransportException unreachable() {
		return new TTransportException("Evernote is not reachable");
	}

	public List<Notebook> listNotebooks(String authToken) throws TTransportException {
		throw unreachable();
	}

	public NotesList findNotesMetadata(String authToken, NoteFilter filter, int offset, int maxNotes, NotesResultSpec spec) throws TTransportException {
		throw unreachable();
	}

	public Note getNote(String authToken, String guid, boolean withContent, boolean withResourcesData, boolean withResourcesRecognition, boolean withResourcesAlternateData) throws TTransportException {
		throw unreachable();
	}

	public Resource getResourceByHash(String authToken, String noteGuid, byte[] contentHash, boolean withData, boolean withRecognition, boolean withAlternateData) throws TTransportException {
		throw unreachable();
	}
}
