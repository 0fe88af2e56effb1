package com.valtano.base;

/**
 * Adds the setup, listener and expansion control that the public IBaseTree leaves out.
 */
public interface ITreeInternal extends IBaseTree {

    // Used to set the name of the tree
    void setName(String name);

    /** these methods is to know filter type for specific tree **/
    String getNodeFilter(Object element);

    void setLayoutData(Object layoutData);

    void dispose();

    void addNodeSelectListener(NodeSelectListener listener);

    void removeNodeSelectListener(NodeSelectListener listener);

    void setNumber(int number);

    void setType(int type);

    /**
     * Redeclares the same method from IBaseTree, as do expandNodeAndChildren and collapseNode
     * below.
     */
    BaseNode getMainNode();

    void setMainNode(BaseNode mainNode);

    void expandAll();

    void expandToLevel(int level);

    void expandNodeAndChildren(BaseNode node);

    void collapseNode(BaseNode node);

    boolean isExpanded(BaseNode node);

    void setTreePopupType(BaseTypeNode treePopupType);

    BaseTypeNode getTreePopupType();

    void setTreePasteNode(BaseNode treePasteNode);

    void setRootVisible(boolean rootVisible);

    boolean isShowDeletedNodes();

    void setShowDeletedNodes(boolean showDeletedNodes);

    // Used to temporarily suspend listening to tree updates
    // Also used to temporarily disable listening completely -- special case
    void removeListenerFrom(BaseNode node);

    /**
     * Pair this with removeListenerFrom to resume listening to the node's updates.
     */
    void addListenerTo(BaseNode node);
}
