package com.valtano.base;

public interface IDeltaListener {
    /**
     * add receives the added node and its index. remove receives the parent the node left and the
     * node.
     */
    void add(BaseNode node, int index);

    void remove(BaseNode parentNode, BaseNode node);

    void change(BaseNode node);

    // This should only be done for the max-occurs attribute!!
    void refresh(BaseNode node);
}
