package dom.impl;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Nodes by name, in the order they were first set; setting a name again replaces that node.
 */
public class NamedNodeMapImpl implements NamedNodeMap
{
	private final ArrayList<Node> nodes = new ArrayList<Node>();

	/**
	 * Linear search for an exact, case-sensitive name. The first match wins.
	 */
	private int indexOf(String name)
	{
		for (int i = 0; i < nodes.size(); i++)
			if (nodes.get(i).getNodeName().equals(name))
				return i;
		return -1;
	}
	public Node getNamedItem(String name)
	{
		int index = indexOf(name);
		return index < 0 ? null : nodes.get(index);
	}
	public Node setNamedItem(Node arg)
	{
		int index = indexOf(arg.getNodeName());
		if (index < 0)
		{
			nodes.add(arg);
			return null;
		}
		// A replacement keeps the old position and returns the node it replaced. A new name goes
		// last and returns null.
		return nodes.set(index, arg);
	}
	public Node removeNamedItem(String name)
	{
		int index = indexOf(name);
		if (index < 0)
			throw new DOMException(DOMException.NOT_FOUND_ERR, name);
		return nodes.remove(index);
	}
	public Node item(int index)
	{
		// An index out of range gives null rather than an exception.
		return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
	}
	public int getLength()
	{
		return nodes.size();
	}
	public Node getNamedItemNS(String namespaceURI, String localName)
	{
		// No node here carries a namespace, so this always finds nothing.
		return null;
	}
	public Node setNamedItemNS(Node arg)
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "namespaces");
	}
	public Node removeNamedItemNS(String namespaceURI, String localName)
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "namespaces");
	}
}
