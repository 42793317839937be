// Stand-in for the Evernote API resource, a note's attachment (renamed Evernote SDK type).
package app.evernote.api.type;

public class Resource {
	private Data data;
	private String mime;
	private ResourceAttributes attributes;

	public Data getData() { return data; }
	public String getMime() { return mime; }
	public ResourceAttributes getAttributes() { return attributes; }
	public boolean hasAttributes() { return attributes != null; }

	public Resource() { }
	public Resource(Data data, String mime, ResourceAttributes attributes) { this.data = data; this.mime = mime; this.attributes = attributes; }
}
