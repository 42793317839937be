/*
 * Models an element as a tag name plus a map of attribute nodes keyed by name. setAttribute looks
 * up an existing attribute or asks the owner document to create one, assigns the value and stores
 * the attribute in the map. getAttribute, hasAttribute and getAttributeNode all read through the
 * same name lookup. getElementsByTagName returns a FilteredNodeList rooted at this element, which
 * searches its descendants each time it is queried. Namespace-aware methods, removal, identity and
 * user-data methods return fixed results or do nothing.
 */
package dom.impl;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

public class ElementImpl extends NodeImpl implements Element
{
	/**
	 * Fixed at construction; getNodeName and getTagName both return it.
	 */
	private String tagName;
	/**
	 * Each element builds its own map and never replaces it, so the map getAttributes hands out is
	 * the one that later setAttribute calls change.
	 */
	private NamedNodeMap attributes;

	protected ElementImpl(DocumentImpl ownerDocument, String name)
	{
		super(ownerDocument);
		attributes = new NamedNodeMapImpl();
		tagName = name;
	}
	public String getAttribute(String name)
	{
		Attr attr = getAttributeNode(name);
		// An absent attribute gives "" rather than null; for example, with no "id" set,
		// getAttribute("id") returns "". An attribute whose value is still null returns null.
		return (attr != null) ? attr.getValue() : "";
	}
	public Attr getAttributeNode(String name)
	{
		// The cast relies on the map holding only Attr nodes, which is all that setAttribute
		// inserts.
		return (Attr)attributes.getNamedItem(name);
	}
	public NamedNodeMap getAttributes()
	{
		return attributes;
	}
	public NodeList getElementsByTagName(String name)
	{
		
		// Deep mode walks every descendant, and the root itself is never included. A name of "*"
		// matches any descendant element. Matches are gathered again on each getLength or item
		// call.
		return new FilteredNodeList(this, name, true);
	}
	public String getNodeName()
	{
		return tagName;
	}
	public String getTagName()
	{
		return tagName;
	}
	public boolean hasAttribute(String name)
	{
		return getAttributeNode(name) != null;
	}
	public boolean hasAttributes()
	{
		// True once at least one setAttribute call has stored an entry.
		return attributes.getLength() > 0;
	}
	public short getNodeType()
	{
		return Node.ELEMENT_NODE;
	}
	
	public void setAttribute(String name, String value)
	{
		// An existing attribute is reused, so calling setAttribute("a","1") and then
		// setAttribute("a","2") leaves one "a" entry with the value "2".
		Attr attr = getAttributeNode(name);
		if(attr == null)
			attr = ownerDocument.createAttribute(name);
		attr.setNodeValue(value);
		// The attribute is stored again even when it was reused; under the NamedNodeMap contract
		// this replaces the same-named entry instead of adding a duplicate.
		attributes.setNamedItem(attr);
	}
	@Override
	public short compareDocumentPosition(Node other) {
		return 0;
	}
	@Override
	public String getAttributeNS(String namespaceURI, String localName) {
		return null;
	}
	@Override
	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		return null;
	}
	@Override
	public String getBaseURI() {
		return null;
	}
	@Override
	public NodeList getElementsByTagNameNS(String namespaceURI,
			String localName) {
		return null;
	}
	@Override
	public Object getFeature(String feature, String version) {
		return null;
	}
	@Override
	public TypeInfo getSchemaTypeInfo() {
		return null;
	}
	@Override
	public String getTextContent() {
		return null;
	}
	@Override
	public Object getUserData(String key) {
		return null;
	}
	@Override
	public boolean hasAttributeNS(String namespaceURI, String localName) {
		return false;
	}
	@Override
	public boolean isDefaultNamespace(String namespaceURI) {
		return false;
	}
	@Override
	public boolean isEqualNode(Node arg) {
		return false;
	}
	@Override
	public boolean isSameNode(Node other) {
		return false;
	}
	@Override
	public String lookupNamespaceURI(String prefix) {
		return null;
	}
	@Override
	public String lookupPrefix(String namespaceURI) {
		return null;
	}
	@Override
	public void removeAttribute(String name) {
	}
	@Override
	public void removeAttributeNS(String namespaceURI, String localName) {
	}
	@Override
	public Attr removeAttributeNode(Attr oldAttr) {
		return null;
	}
	@Override
	public void setAttributeNS(String namespaceURI, String qualifiedName,
			String value) {
	}
	@Override
	public Attr setAttributeNode(Attr newAttr) {
		return null;
	}
	@Override
	public Attr setAttributeNodeNS(Attr newAttr) {
		return null;
	}
	@Override
	public void setIdAttribute(String name, boolean isId) {
	}
	@Override
	public void setIdAttributeNS(String namespaceURI, String localName,
			boolean isId) {
	}
	@Override
	public void setIdAttributeNode(Attr idAttr, boolean isId) {
	}
	@Override
	public void setTextContent(String textContent) {
	}
	@Override
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		return null;
	}
}
