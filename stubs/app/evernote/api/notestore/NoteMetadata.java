// Stand-in for the Evernote API note metadata (renamed Evernote SDK type).
package app.evernote.api.notestore;

public class NoteMetadata {
	private String guid;
	private String title;

	public String getGuid() { return guid; }
	public String getTitle() { return title; }

	public NoteMetadata() { }
	public NoteMetadata(String guid, String title) { this.guid = guid; this.title = title; }
}
