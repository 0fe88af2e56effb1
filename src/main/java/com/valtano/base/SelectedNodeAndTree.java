package com.valtano.base;

/**
 * Callers read the selection at the moment they need it, since operations may change it.
 */
public interface SelectedNodeAndTree
{
    /**
     * Return the currently selected node. This is encapsulated into this
     * interface so that it can consulted exactly when it is needed (operations
     * may cause the current selection to change).
     */
    public BaseNode getSelectedNode();

    /**
     * Return the node selected by the user. This is encapsulated into this
     * interface so that it can consulted exactly when it is needed (operations
     * may cause the current selection to change).
     */
    public BaseNode getUserSelectedNode();

    public IBaseTree getSelectedTree();
}
