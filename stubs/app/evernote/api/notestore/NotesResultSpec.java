// Stand-in for the Evernote API choice of metadata fields (renamed Evernote SDK type).
package app.evernote.api.notestore;

public class NotesResultSpec {
	private boolean includeTitle;

	public void setIncludeTitle(boolean includeTitle) { this.includeTitle = includeTitle; }
}
