/*
 * A node with no main node of its own, which asks its parent for one and gives null when it has no
 * parent.
 */
package com.valtano.base;

public class ParentIsMainNodeImpl extends BaseNodeImpl
{

    public ParentIsMainNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    public BaseMainNode getMainNode()
    {
        BaseNode parent = getParentBaseNode();
        if (parent == null)
        {
            return null;
        }

        return parent.getMainNode();
    }
}
