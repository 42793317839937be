package dom.impl;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * Tree part of the minimal DOM: a node keeps its owner document, its parent and its ordered
 * children. Namespaces, user data and node comparison are not supported.
 */
public abstract class NodeImpl implements Node
{
	protected DocumentImpl ownerDocument;
	private NodeImpl parent;
	private final ArrayList<Node> children = new ArrayList<Node>();

	protected NodeImpl(DocumentImpl ownerDocument)
	{
		this.ownerDocument = ownerDocument;
	}

	/**
	 * The node must belong to this DOM and must not be this node or one of its ancestors, which
	 * would make a cycle. Only then is it detached from its current parent, so a node always has
	 * at most one parent.
	 */
	private NodeImpl check(Node node)
	{
		if (!(node instanceof NodeImpl))
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "foreign node");
		for (Node n = this; n != null; n = n.getParentNode())
			if (n == node)
				throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "a node cannot contain itself");
		NodeImpl impl = (NodeImpl) node;
		if (impl.parent != null)
			impl.parent.removeChild(impl);
		return impl;
	}
	public Node appendChild(Node newChild)
	{
		NodeImpl child = check(newChild);
		children.add(child);
		child.parent = this;
		return child;
	}
	public Node insertBefore(Node newChild, Node refChild)
	{
		if (refChild == null)
			return appendChild(newChild);
		NodeImpl child = check(newChild);
		// Looked up after check, because check may have just removed newChild from this same list.
		int index = children.indexOf(refChild);
		if (index < 0)
			throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child");
		children.add(index, child);
		child.parent = this;
		return child;
	}
	public Node removeChild(Node oldChild)
	{
		if (!children.remove(oldChild))
			throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child");
		((NodeImpl) oldChild).parent = null;
		return oldChild;
	}
	public Node replaceChild(Node newChild, Node oldChild)
	{
		// Inserting first puts the new node where the old one is. The old one is then removed and
		// returned.
		insertBefore(newChild, oldChild);
		return removeChild(oldChild);
	}
	public Node cloneNode(boolean deep)
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "cloneNode");
	}
	public NamedNodeMap getAttributes()
	{
		return null;
	}
	public NodeList getChildNodes()
	{
		return new FilteredNodeList(this, null, false);
	}
	public Node getFirstChild()
	{
		return children.isEmpty() ? null : children.get(0);
	}
	public Node getLastChild()
	{
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}
	public Node getNextSibling()
	{
		if (parent == null)
			return null;
		// Sibling lookups search the parent's list, so their cost grows with the number of
		// siblings.
		int index = parent.children.indexOf(this);
		return index + 1 < parent.children.size() ? parent.children.get(index + 1) : null;
	}
	public Node getPreviousSibling()
	{
		if (parent == null)
			return null;
		int index = parent.children.indexOf(this);
		return index > 0 ? parent.children.get(index - 1) : null;
	}
	public Node getParentNode()
	{
		return parent;
	}
	public Document getOwnerDocument()
	{
		return ownerDocument;
	}
	public String getLocalName()
	{
		return null;
	}
	public String getNamespaceURI()
	{
		return null;
	}
	public String getPrefix()
	{
		return null;
	}
	public void setPrefix(String prefix)
	{
	}
	public String getNodeValue()
	{
		return null;
	}
	public void setNodeValue(String nodeValue)
	{
	}
	public boolean hasAttributes()
	{
		return false;
	}
	public boolean hasChildNodes()
	{
		return !children.isEmpty();
	}
	public boolean isSupported(String feature, String version)
	{
		return false;
	}
	public void normalize()
	{
	}
	public short compareDocumentPosition(Node other)
	{
		return 0;
	}
	public String getBaseURI()
	{
		return null;
	}
	public Object getFeature(String feature, String version)
	{
		return null;
	}
	public String getTextContent()
	{
		return null;
	}
	public void setTextContent(String textContent)
	{
	}
	public Object getUserData(String key)
	{
		return null;
	}
	public Object setUserData(String key, Object data, UserDataHandler handler)
	{
		return null;
	}
	public boolean isDefaultNamespace(String namespaceURI)
	{
		return false;
	}
	public boolean isEqualNode(Node arg)
	{
		return false;
	}
	public boolean isSameNode(Node other)
	{
		// Identity is the only comparison kept. isEqualNode returns false even for the node
		// itself.
		return this == other;
	}
	public String lookupNamespaceURI(String prefix)
	{
		return null;
	}
	public String lookupPrefix(String namespaceURI)
	{
		return null;
	}
}
