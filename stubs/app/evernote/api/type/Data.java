// Stand-in for the Evernote API resource data (renamed Evernote SDK type).
package app.evernote.api.type;

public class Data {
	private byte[] bodyHash;
	private byte[] body;

	public byte[] getBodyHash() { return bodyHash; }
	public byte[] getBody() { return body; }

	public Data() { }
	public Data(byte[] bodyHash, byte[] body) { this.bodyHash = bodyHash; this.body = body; }
}
