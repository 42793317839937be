// Stand-in for the Evernote API note search filter (renamed Evernote SDK type).
package app.evernote.api.notestore;

public class NoteFilter {
	private String words;
	private String notebookGuid;

	public void setWords(String words) { this.words = words; }
	public void setNotebookGuid(String notebookGuid) { this.notebookGuid = notebookGuid; }

	String getWords() { return words; }
	String getNotebookGuid() { return notebookGuid; }
}
