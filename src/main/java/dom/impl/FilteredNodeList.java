package dom.impl;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Node list matched by node name below a root; it is recomputed on each query while no snapshot
 * exists.
 */
public class FilteredNodeList implements NodeList
{
	private Node root;
	private boolean deep;
	private String tagName;
	private ArrayList<Node> matches;
	private ArrayList<Node> snapshot;
	
	public FilteredNodeList(Node root, String tagName, boolean deep)
	{
		this.root = root;
		this.tagName = tagName;
		this.deep = deep;
	}
	// Rebuilds the match list when called on the root; a null tag name matches every node.
	private void collectMatches(Node node)
	{
		
		// Entering at the root resets the list, so each top-level call starts fresh and the root
		// itself never matches.
		if(node == root)
			matches = new ArrayList<Node>();
		else if(tagName == null || node.getNodeName().equals(tagName)
				|| ("*".equals(tagName) && node.getNodeType() == Node.ELEMENT_NODE))
			matches.add(node);
		Node child = node.getFirstChild();
		while(child != null)
		{
			// Deep mode recurses into every child; shallow mode checks only direct children.
			if(deep)
				collectMatches(child);
			else if(tagName == null || child.getNodeName().equals(tagName))
				matches.add(child);
			child = child.getNextSibling();
		}
	}
	// Return the number of matching nodes.
	public int getLength()
	{
		if(snapshot == null)
		{
			// Walks the whole tree on every call, so looping with getLength and item costs a full
			// walk per step.
			collectMatches(root);
			return matches.size();
		}
		return snapshot.size();
	}
	// Return the matching node at a specified index.
	public Node item(int index)
	{
		Node node = null;
		if(snapshot == null)
		{
			collectMatches(root);
			try
			{
				// Out-of-range or negative indexes give null instead of an exception.
				node = matches.get(index);
			} catch(IndexOutOfBoundsException e) {}
		}
		else
		{
			try
			{
				node = snapshot.get(index);
			} catch(IndexOutOfBoundsException e) {}
		}
		return node;
	}

}
