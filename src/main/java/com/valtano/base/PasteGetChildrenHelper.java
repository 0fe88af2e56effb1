/*
 * Holds a BaseNode together with an integer position so both travel as one value. Neither can
 * change after construction.
 */
package com.valtano.base;

public class PasteGetChildrenHelper
{
    private BaseNode baseNode;
    private int position;

    public PasteGetChildrenHelper(BaseNode baseNode, int position)
    {
        this.baseNode = baseNode;
        this.position = position;
    }

    /**
     * @return the baseNode
     */
    public BaseNode getBaseNode()
    {
        return baseNode;
    }

    /**
     * @return the position
     */
    public int getPosition()
    {
        return position;
    }

}
