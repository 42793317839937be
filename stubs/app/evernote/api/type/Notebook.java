// Stand-in for the Evernote API notebook (renamed Evernote SDK type).
package app.evernote.api.type;

public class Notebook {
	private String guid;
	private String name;
	private String stack;

	public String getGuid() { return guid; }
	public String getName() { return name; }
	public String getStack() { return stack; }
	public boolean hasStack() { return stack != null; }

	public Notebook() { }
	public Notebook(String guid, String name, String stack) { this.guid = guid; this.name = name; this.stack = stack; }
}
