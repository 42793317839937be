// Stand-in for the Evernote API page of note metadata (renamed Evernote SDK type).
package app.evernote.api.notestore;

import java.util.ArrayList;
import java.util.List;

public class NotesList {
	private List<NoteMetadata> notes = new ArrayList<NoteMetadata>();
	private int totalNotes;

	public List<NoteMetadata> getNotes() { return notes; }
	public int getNotesSize() { return notes.size(); }
	public int getTotalNotes() { return totalNotes; }

	public NotesList() { }
	public NotesList(List<NoteMetadata> notes, int totalNotes) { this.notes = notes; this.totalNotes = totalNotes; }
}
