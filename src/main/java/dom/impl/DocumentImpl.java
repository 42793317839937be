/*
 * Serves as the document root and as the factory for AttrImpl nodes, handing itself to each new
 * attribute as that attribute's owner. Its node name and node type are fixed document values. The
 * other creation and lookup methods here return null.
 */
package dom.impl;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public abstract class DocumentImpl extends NodeImpl implements Document
{

	public DocumentImpl()
	{
		// A document has no owner document of its own, so null is passed up to NodeImpl.
		super(null);
	}
	public Attr createAttribute(String name)
	{
		// Each call builds a fresh attribute whose value is null, so getSpecified reports false
		// until a value is set. The attribute is not attached to any element until one stores it
		// in its map.
		return new AttrImpl(this, name);
	}
	public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
		return null;
	}
	public CDATASection createCDATASection(String data) {
		return null;
	}
	public Comment createComment(String data) {
		return null;
	}
	public DocumentFragment createDocumentFragment() {
		return null;
	}
	public Element createElementNS(String namespaceURI, String qualifiedName) {
		return null;
	}
	public EntityReference createEntityReference(String name) {
		return null;
	}
	public ProcessingInstruction createProcessingInstruction(String target,
			String data) {
		return null;
	}
	public Text createTextNode(String data) {
		return null;
	}
	public DocumentType getDoctype() {
		return null;
	}
	public Element getElementById(String elementId) {
		return null;
	}
	public NodeList getElementsByTagName(String tagname) {
		return null;
	}
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		return null;
	}
	public DOMImplementation getImplementation() {
		return null;
	}
	public String getNodeName()
	{
		// "#document" is the node name that the DOM standard gives to document nodes.
		return "#document";
	}
	public short getNodeType()
	{
		// The node is a Document.
		return Node.DOCUMENT_NODE;
	}
	public Node importNode(Node importedNode, boolean deep) {
		return null;
	}

}
