package com.valtano.base;

/**
 * Receives changes of the primary selection in an IBaseTree; implementations must accept a null
 * selection when the tree is deselected.
 */
public interface NodeSelectListener
{

    /***
     * The primary selection has changed in the tree.
     * 
     * @param tree
     *            - which tree had this occur.
     * @param primarySelection
     *            - the new primary selection, this can be null when deselection.
     * @param justStatus
     *            - true if this is only a status change, and not a real selection
     */
    public void selectionChanged(IBaseTree tree,
                                 BaseNode primarySelection,
                                 boolean justStatus);

}
