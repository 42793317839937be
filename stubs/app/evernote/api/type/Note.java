// Stand-in for the Evernote API note (renamed Evernote SDK type).
package app.evernote.api.type;

import java.util.Iterator;
import java.util.List;

public class Note {
	private String content;
	private List<Resource> resources;

	public String getContent() { return content; }
	public boolean hasResources() { return resources != null && !resources.isEmpty(); }
	public Iterator<Resource> getResourcesIterator() { return resources == null ? null : resources.iterator(); }

	public Note() { }
	public Note(String content, List<Resource> resources) { this.content = content; this.resources = resources; }
}
