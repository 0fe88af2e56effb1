package com.valtano.base;

import java.io.IOException;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Handle nested events across multiple levels. This class keeps track of the
 * current stack of events (implemented as BaseNodes), adds and removes items and
 * calls the appropriate events through the BaseNode interface.
 */
public class SaxMultiLevelDelegate
{
    static private final Logger _log = LoggerFactory.getLogger(SaxMultiLevelDelegate.class);

    protected SaxMultiLevelEvents _events;
    /**
     * Holds the started BaseNodes with the root-most at the bottom. Each push pairs with
     * doStartElem and each pop with doEndElem.
     */
    protected Stack               _stack;

    public SaxMultiLevelDelegate(SaxMultiLevelEvents events) {
        _events = events;
        _stack = new Stack();
    }

    public boolean isStackEmpty() {
        if (_stack.size() == 0) {
            return true;
        }

        return false;
    }

    public Stack getStack() {
        return _stack;
    }

    /**
     * Start an item at targetElem, you might have to push a few levels to get
     * to this nesting level
     */
    public void startAndPush(BaseNode targetElem) throws IOException, SAXException {
        BaseNode currentElem = null;

        if (_stack.size() > 0) {
            // Normal situation
            currentElem = (BaseNode) _stack.peek();
        }

        if (_log.isDebugEnabled()) {
            _log.debug("startAndPush: current: " + currentElem + " target: " + targetElem);
        }

        // When the target is not below the current node, this only ends nodes and returns, without
        // starting the target.
        if (currentElem != null && !currentElem.isAncestorOf(targetElem)) {
            // end the last item and all nested up the chain
            endAndPop(targetElem);

            return;
        }

        // Find the elements in the path that have not yet been started
        // The current element is the last started element
        // If there is no current element, we start at the beginning
        TreePath path = targetElem.getVisibleTreePathToRoot();
        int pathLen = path.getPathCount();

        int i = 0;
        if (currentElem != null) {
            // Starts just after the current node. For path [root, a, b, c] with a current, only b
            // and c are started.
            for (; i < pathLen; i++) {
                if (path.getPathComponent(i) == currentElem) {
                    // Start with the next level (the first level which is not
                    // open
                    i++;
                    break;
                }
            }
        }

        for (; i < pathLen; i++) {
            currentElem = path.getPathComponent(i);
            _stack.push(currentElem);
            _events.doStartElem(currentElem);
        }
    }

    /**
     * End the specified node and pop the stack. If the node is not in the
     * current stack, try ancestors until we find the one that is and then
     * output any nested levels.
     */
    public void endAndPop(BaseNode targetElem) throws SAXException, IOException {
        // Needs a non-empty stack, otherwise peek throws EmptyStackException.
        BaseNode currentElem = (BaseNode) _stack.peek();

        if (_log.isDebugEnabled()) {
            _log.debug("endAndPop: current: " + currentElem + " target: " + targetElem);
        }

        // Ends everything from the current node up to and including the target.
        if (targetElem.isAncestorOf(currentElem)) {
            // Ok - this is the normal case where we are going up the stack
            // pushing, just end all of those elements
            TreePath currentPath = currentElem.getVisibleTreePathToRoot();
            endAndPop(currentPath, targetElem);

            return;
        }

        // If the current element is an ancestor of target, then we're
        // done - nothing needs to be done
        if (currentElem.isAncestorOf(targetElem)) {
            return;
        }

        // Now we have some unrelated branch - first do the simple minded
        // thing of just ending everything up to the common ancestor.
        BaseNode sharedAnc = currentElem.getSharedAncestor(targetElem);

        // In the current path, find the element to be closed before
        // the shared ancestor
        // In the target path, find the element to be started before
        // the shared ancestor
        // Find whatever comes first in the shared ancestor's list of children
        // and just end that one
        TreePath currentPath = currentElem.getTreePathToRoot();
        int currentPathLen = currentPath.getPathCount();
        TreePath targetPath = targetElem.getTreePathToRoot();
        int targetPathLen = targetPath.getPathCount();

        BaseNode currentSharedAncChild = null;
        for (int i = 0; i < currentPathLen; i++) {
            if (currentPath.getPathComponent(i) == sharedAnc) {
                // The next one down is the one we want
                currentSharedAncChild = currentPath.getPathComponent(i + 1);
                break;
            }
        }

        BaseNode targetSharedAncChild = null;
        for (int i = 0; i < targetPathLen; i++) {
            if (targetPath.getPathComponent(i) == sharedAnc) {
                // The next one down is the one we want
                targetSharedAncChild = targetPath.getPathComponent(i + 1);
                break;
            }
        }

        BaseNode nodeToEnd;

        // If the target's branch comes later under the shared ancestor, only the current branch is
        // closed. Otherwise the shared ancestor is closed as well.
        if (sharedAnc.getIndex(targetSharedAncChild) > sharedAnc.getIndex(currentSharedAncChild)) {
            nodeToEnd = currentSharedAncChild;
        } else {
            nodeToEnd = sharedAnc;
        }

        // Find out what is visible to end - could be node or some ancestor
        while (!nodeToEnd.isVisible()) {
            nodeToEnd = nodeToEnd.getParentBaseNode();
        }

        // Full paths were used to find the shared ancestor's children. Popping follows the visible
        // path, which matches the stack.
        currentPath = currentElem.getVisibleTreePathToRoot();
        endAndPop(currentPath, nodeToEnd);
    }

    /**
     * Do end/pop given a specific path
     */
    protected void endAndPop(TreePath path, BaseNode targetElem) throws SAXException, IOException {
        // Now pop up the stack and close everything until we hit
        // the target
        int i = path.getPathCount() - 1;

        // Pops from the deepest node upward. targetElem must be on the path, or the index runs
        // below zero.
        while (true) {
            BaseNode currentElem = path.getPathComponent(i);
            _stack.pop();
            _events.doEndElem(currentElem);

            if (currentElem == targetElem) {
                // Found it
                break;
            }

            i--;
        }
    }
}
