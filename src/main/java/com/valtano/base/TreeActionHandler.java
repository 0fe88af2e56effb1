package com.valtano.base;

/**
 * Implemented by the target of a TreeAction, which does, undoes and finishes the work.
 */
public interface TreeActionHandler {

    public static final boolean UNDO            = true;

    public static final boolean LAST_ACTION     = true;
   
    void doAction(TreeAction cta);

    void undoAction(TreeAction cta);

    BaseMainNode getMainNode();

    void beforeUndoRedoAction(TreeAction cta);

    void postUndoRedoAction(TreeAction cta, boolean undo, boolean last);
}
