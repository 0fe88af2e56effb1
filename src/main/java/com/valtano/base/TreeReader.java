/*
 * Builds a node tree from SAX element events. Each start event creates a node from the given node
 * type, or in update mode reuses a same-named node. The node is appended under the current node or
 * becomes the root. Each end event moves the current node back to its parent. The current node is
 * the cursor shared by both callbacks, so events must arrive properly nested. Subclasses can
 * adjust new nodes through setupNewNode and setupName.
 */
package com.valtano.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a tree of nodes from SAX element events.
 */
public class TreeReader
    extends DefaultHandler
    implements ContentHandler
{
    private static final Logger _log = LoggerFactory
        .getLogger(TreeReader.class);

    /**
     * Factory for every node that startElement creates.
     */
    protected BaseTypeNode _nodeType;

    protected BaseNode _currentNode;

    protected BaseNode _rootNode;

    protected BaseNode _mainNode;

    /**
     * When false, finding an existing node for an element raises a SAXException.
     */
    protected boolean  _duplicatesOk;

    /**
     * When true, startElement first looks for an existing node to reuse instead of always creating
     * one.
     */
    protected boolean  _update;

    // Shared empty attribute set
    public static final Attributes EMPTY_ATTR = new AttributesImpl();

    public TreeReader(BaseNode mainNode, BaseTypeNode nodeType)
        throws IllegalStateException
    {
        // resetState clears _mainNode, so both fields must be assigned after it, not before.
        resetState();
        _nodeType = nodeType;
        _mainNode = mainNode;
    }

    public void resetState()
    {
        setRootNode(null);
        _mainNode = null;
        _currentNode = null;
    }

    public BaseNode getRootNode()
    {
        return _rootNode;
    }

    public void setRootNode(BaseNode root)
    {
        _rootNode = root;
    }

    /**
     * Called on each newly created node before it is named and attached; empty here so subclasses
     * can override it.
     */
    protected void setupNewNode(BaseNode newNode)
    {
    }

    public void setDuplicatesOk(boolean dupsOk)
    {
        _duplicatesOk = dupsOk;
    }

    public boolean isDuplicatesOk()
    {
        return _duplicatesOk;
    }

    public boolean isUpdate()
    {
        return _update;
    }

    public void setUpdate(boolean update)
    {
        _update = update;
    }

    private static void print(String prefix, String text)
    {
        if (_log.isDebugEnabled())
            _log.debug(prefix + ": " + text);
    }

    /**
     * Start of a new element.
     */
    public void startElement(
        String namespaceURI,
        String sName, // simple name
        String qName, // qualified name
        Attributes attrs)
        throws SAXException
    {
        BaseNode newNode = null;

        // A SAX parser may pass an empty qualified or local name depending on namespace settings;
        // copying one into the other leaves a name for lookup and naming.
        if (qName.equals(""))
            // Fall back to the local name
            qName = sName;
        else if (sName.equals(""))
            // The local name may be empty
            sName = qName;

        // A nested element looks up a same-named child of the current node, while a top-level
        // element reuses the whole root.
        if (_update)
        {
            // When updating, reuse an existing node with the same name
            if (_currentNode != null)
                newNode = _currentNode.findChildByName(qName);
            else
                newNode = _rootNode;
        }

        // Any reused node counts as a duplicate, so reuse only proceeds when duplicates are
        // allowed; with _update true and _duplicatesOk false, an <a> under a parent that already
        // has child a fails here.
        if (!_duplicatesOk && newNode != null)
        {
            throw new SAXException(
                "Duplicate element name: " + qName);
        }

        if (newNode == null)
        {
            newNode = _nodeType.createBaseNode(); 
            setupNewNode(newNode);
            setupName(newNode, namespaceURI, sName, qName);
            if (_currentNode == null)
            {
                _rootNode = newNode;
            }
            else
            {
                // Inserting at the current child count appends, keeping children in document
                // order.
                _currentNode.insert(newNode,
                    _currentNode.getChildCount());
            }
            newNode.created(null);
        }
        // Descend into the new or reused node so nested elements attach under it.
        _currentNode = newNode;

        if (_log.isDebugEnabled())
            print("startElement", qName);
    }

    protected void setupName(BaseNode newNode,
        String namespaceURI,
        String sName, // simple name
        String qName)
    {
        // Only the qualified name is stored; an override can use the namespace or local name
        // instead.
        newNode.setName(qName);
    }

    /**
     * End of an element.
     */
    public void endElement(String namespaceURI, String sName, // simple
                                                              // name
        String qName // qualified name
    ) throws SAXException
    {
        // Pops the cursor to the parent so the next sibling element attaches at the right level.
        _currentNode = _currentNode.getParentBaseNode();

        if (qName.equals(""))
            qName = sName;

        if (_log.isDebugEnabled())
            print("endElement  ", qName);
    }

    public BaseNode getCurrentNode()
    {
        return _currentNode;
    }
}
