package com.valtano.base;

public interface IDeltaListener {
    /**
     * add receives the new parent and the insertion index. remove receives the node and the parent
     * it left.
     */
    void add(BaseNode newParent, int index);

    void remove(BaseNode node, BaseNode oldParent);

    void change(BaseNode node);

    // This should only be done for the max-occurs attribute!!
    void refresh(BaseNode node);
}
