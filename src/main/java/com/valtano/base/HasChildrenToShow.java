package com.valtano.base;

/**
 * Lets placeholder nodes stop the tree from showing an expand marker.
 */
public interface HasChildrenToShow {
    /*
     * This is for nodes that are not really there. they are generally intercepted by the tree and turned into
     * the parent. any node with this interface will not force the display of the + in the tree.
     */

    boolean hasChildrenToShow();
}
