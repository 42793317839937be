/*
 * Models an attribute node as a name fixed at construction plus a string value that starts out
 * null. Both setNodeValue and setValue write the same field, and getSpecified derives its answer
 * from whether that field is non-null. Tree navigation, namespace, comparison and user-data
 * methods return fixed null, false or 0 results.
 */
package dom.impl;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

public class AttrImpl extends NodeImpl implements Attr
{
	/**
	 * Set once by the constructor, with no setter; getName and getNodeName both return it.
	 */
	private String name;
	/**
	 * Null until a value is assigned, and getSpecified treats null as not specified.
	 */
	private String value;
	
	/**
	 * Reached through DocumentImpl.createAttribute, which passes itself as the owner.
	 */
	protected AttrImpl(DocumentImpl ownerDocument, String attrName)
	{
		super(ownerDocument);
		name = attrName;
	}
	public String getName()
	{
		return name;
	}
	public String getNodeName()
	{
		return name;
	}
	public boolean getSpecified()
	{
		// A new attribute gives false; after setValue("x") it gives true, and after setValue(null)
		// it gives false again.
		return value != null;
	}
	public String getValue()
	{
		return value;
	}
	public void setNodeValue(String nodeval)
	{
		setValue(nodeval);
	}
	public void setValue(String val)
	{
		value = val;
	}

	@Override
	public short compareDocumentPosition(Node other) {
		return 0;
	}
	@Override
	public String getBaseURI() {
		return null;
	}
	@Override
	public Object getFeature(String feature, String version) {
		return null;
	}
	@Override
	public Node getNextSibling() {
		return null;
	}
	@Override
	public short getNodeType() {
		// The node is an Attr.
		return Node.ATTRIBUTE_NODE;
	}
	@Override
	public Element getOwnerElement() {
		return null;
	}
	@Override
	public Node getParentNode() {
		return null;
	}
	@Override
	public Node getPreviousSibling() {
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
	public boolean isDefaultNamespace(String namespaceURI) {
		return false;
	}
	@Override
	public boolean isEqualNode(Node arg) {
		return false;
	}
	@Override
	public boolean isId() {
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
	public void setTextContent(String textContent) {
	}
	@Override
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		return null;
	}
}
