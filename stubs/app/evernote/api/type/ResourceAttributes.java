// Stand-in for the Evernote API resource attributes (renamed Evernote SDK type).
package app.evernote.api.type;

public class ResourceAttributes {
	private String fileName;

	public String getFileName() { return fileName; }

	public ResourceAttributes() { }
	public ResourceAttributes(String fileName) { this.fileName = fileName; }
}
