package com.valtano.base;

public interface IBaseTree extends IDeltaListener {

    public boolean SELECT            = true;
    /**
     * These flags are distinct bits for selectNode(node, flags) and are combined with |. For
     * example, USER_SELECT | NO_FORCE_FOCUS is 0x0A.
     */
    public int     SKIP_NODE_SELECT  = 0x01;
    public int     USER_SELECT       = 0x02;
    // Only used for multi select tree
    public int     FROM_SELECT_LISTENER  = 0x04;
    // For if we don't want to try to set the focus to the editor,
    // it is expected that the caller will do it later
    public int     NO_FORCE_FOCUS    = 0x08;
    /**
     * A new flag must take an unused bit, the next being 0x20.
     */
    public int     SKIP_NOTIFY_LISTENERS = 0x10;

    /*
     * This is the tree - where all the nodes exist within the document. it is the owner of all nodes. the
     * editor is simply an overlay/viewer of a portion of the tree. Also used for templates
     */

    /* Methods for standalone tree */
    public String getName();

    public int getNumber();

    public int getType();

    public BaseNode getMainNode();

    /**
     * The enclosing node is set and read independently of the root node and the main node.
     */
    public void setEnclosingNode(BaseNode node);

    public BaseNode getEnclosingNode();

    public BaseNode getRootNode();

    public void setRootNode(BaseNode rootNode);

    public void reveal(BaseNode node, boolean selectTheNodes);

    public BaseNode getTreePasteNode();

    /* Methods used for standalone tree */

    public void setFocus();

    /*
     * Used from a listener that doesn't require us to fire a selection event.
     */
    public void userSelectNode(BaseNode node);

    public BaseNode getSelectedNode();

    public void selectNode(BaseNode node);

    /**
     * flags is a bitwise OR of the int constants above. Pass 0 for none.
     */
    public void selectNode(BaseNode node, int flags);

    public boolean isRootVisible();

    public void expandNode(BaseNode node);

    public void collapseNode(BaseNode node);

    public void expandNodeAndChildren(BaseNode node);

    /**
     * If an action is taken on a parent node that has been cloned we want to do different things depending on
     * who is doing the operations.
     */
    public void onPasteMaybeExpandNodeAndChildren(BaseNode node);

    public void startNodeNameEditing(BaseNode node);

    public void setShowOnlyVisible(boolean showOnlyVisible);

    public boolean isShowOnlyVisible();

    // Default is true
    public boolean isExpandOnPaste();

    // Default is true
    public void setExpandOnPaste(boolean expandOnPaste);

    public void refreshViewer();
}
