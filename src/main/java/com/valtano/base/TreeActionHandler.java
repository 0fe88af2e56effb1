/*
 * Callbacks that a tree action invokes on its target node to do and undo it, and before and after
 * each undo or redo.
 */
package com.valtano.base;

public interface TreeActionHandler {

    public static final boolean UNDO            = true;

    public static final boolean LAST_ACTION     = true;
   
    void doAction(TreeAction action);

    void undoAction(TreeAction action);

    BaseMainNode getMainNode();

    void beforeUndoRedoAction(TreeAction action);

    void postUndoRedoAction(TreeAction action, boolean undo, boolean last);
}
