package com.valtano.base;

/**
 * Listener for changes in scroll position in the tree
 * 
 */
public interface NodeScrollListener
{

    /**
     * This method is called whenever the user scrolls the tree
     * 
     */
    public void scrollHappened(IBaseTree tree);

}
