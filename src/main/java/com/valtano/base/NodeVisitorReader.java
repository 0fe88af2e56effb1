/*
 * Walks an already built BaseNode tree in step with a SAX parse, so each XML element is matched to
 * the node at the same place and handed with its attributes to a subclass's visitNode. The first
 * element maps to the root, and each later one must be the next child of the current node, by
 * position and by name, or parsing stops with a SAXException. A stack keeps the child index
 * reached in each parent so that endElement can resume there.
 */
package com.valtano.base;

import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class NodeVisitorReader extends DefaultHandler
{

    private static final Logger _log = LoggerFactory.getLogger(NodeVisitorReader.class);

    protected BaseNode          _currentElem;
    protected int               _currentIndex;
    protected Stack             _indexStack;
    protected BaseNode          _root;

    public NodeVisitorReader(BaseNode root)
    {
        _root = root;
        _indexStack = new Stack();
    }

    public void startElement(String uri,
                             String localname,
                             String qName,
                             Attributes attributes)
        throws SAXException
    {
        // Go down
        if (_currentElem == null)
        {
            _currentElem = _root;
        }
        else
        {
            // If we are beyond the number of existing children, it is bad
            if (_currentIndex >= _currentElem.getChildCount())
            {
                throw new SAXException("Found more elements that expected "
                                       + localname);
            }

            BaseNode childNode = _currentElem.getChildAt(_currentIndex++);
            if (childNode == null)
            {
                throw new SAXException("Expected element: " + localname
                                       + " not found");
            }

            // Names must match exactly: an expected child named item fails against an element
            // named items.
            if (!childNode.getName().equals(localname))
            {
                throw new SAXException("Expected element: " + childNode
                                       + " got " + localname);
            }

            _currentElem = childNode;
        }

        // Saves the parent's next child index, already advanced past this node, and restarts
        // counting for this node's own children.
        _indexStack.push(_currentIndex);
        _currentIndex = 0;

        visitNode(_currentElem, attributes);
    }

    public void endElement(String uri, String localname, String qName)
        throws SAXException
    {
        // Goes back to the parent and resumes at its saved index, which relies on start and end
        // events arriving in matched pairs.
        _currentElem = _currentElem.getParentBaseNode();
        _currentIndex = ((Integer)_indexStack.pop()).intValue();
    }

    abstract public void visitNode(BaseNode node, Attributes attributes)
        throws SAXException;

}
