package com.valtano.base;

import java.util.HashSet;
import java.util.Set;

/**
 * Class to perform an operation on each element of a tree.
 */
public abstract class VisitNodes
{
    protected BaseNode _root;

    protected Set<BaseNode> _visitedNodes = new HashSet<BaseNode>();
    protected boolean _changePossible;
    
    /**
     * Selects the read-only child accessors for the whole traversal.
     */
    public boolean _useReadOnly;
    
    public static final boolean READ_ONLY = true;

    /**
     * Create a VisitNodes; call start() to begin the traversal.
     */
    public VisitNodes(BaseNode root)
    {
        _root = root;
    }

    /**
     * Same as above, but specify read only.
     */
    public VisitNodes(BaseNode root, boolean readOnly)
    {
        _useReadOnly = readOnly;
        _root = root;
    }

    /**
     * Begin visiting children.
     *
     */
    public void start()
    {
        doVisit(_root);
    }
    
    /**
     * Set to true if the children may change during the traversal; the
     * child count is then rechecked before each child is visited.
     */
    public void setChangePossible(boolean cp)
    {
        _changePossible = cp;
    }

    /**
     * Visit a node once and, if visit() returns <code>true</code>, its
     * children.
     *
     * @param node
     *            node to process
     */
    protected void doVisit(BaseNode node)
    {
        // The visited set processes a node reached more than once only once and ends cycles; it is
        // never cleared, so a second start() visits nothing already seen.
        if (_visitedNodes.contains(node))
            return;

        _visitedNodes.add(node);

        if (!visit(node))
            return;

        // The count is taken once, so children added beyond it during the traversal are not
        // visited.
        int len;
        if (_useReadOnly)
            len = node.getReadOnlyChildCount();
        else
            len = node.getChildCount();

        for (int i = 0; i < len; i++)
        {
            if (_changePossible)
            {
                int newLen;
                if (_useReadOnly)
                    newLen = node.getReadOnlyChildCount();
                else
                    newLen = node.getChildCount();
                
                // Stops early when children were removed, which keeps the index in range.
                if (i >= newLen)
                    break;
            }

            BaseNode childNode;
            if (_useReadOnly)
                childNode = node.getReadOnlyChildAt(i);
            else
                childNode = node.getChildAt(i);
            
            doVisit(childNode);
        }
    }

    /**
     * Process a node. Return <code>false</code> to skip its children.
     */
    public abstract boolean visit(BaseNode node);
}
