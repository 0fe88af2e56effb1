package com.valtano.base;

import java.util.Set;

import org.eclipse.core.commands.operations.ICompositeOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * The common operations for a tree action
 */

public interface TreeActionCommon extends IUndoableOperation,
        ICompositeOperation {

    /**
     * Callers pass !ADD_TO_UNDO_REDO_STATE to keep an action out of the undo history.
     */
    public static final boolean ADD_TO_UNDO_REDO_STATE    = true;

    // Do not do user select
    public static final int     OPT_USER_SELECT           = 1;
    /**
     * Options are separate bits ORed into one int by addOption and tested with &, so several can
     * be set at once.
     */
    public static final int     OPT_IS_ROOT               = 2;
    // Do not delete children before doing paste
    public static final int     OPT_NO_DELETE_CHILDREN    = 4;
    // Ask for properties after paste progress
    public static final int     OPT_ASK_PROPERTIES        = 8;

    public static final int     OPT_ALLOWS_PASTE_CHECKED  = 32;

    // This tree action is for an action that occurs on a descendant node. The loader
    // causes action on the descendant node stored in depth-first order in the node tree
    // and this option causes the loader to do that processing before doing the current node.
    public static final int     OPT_DESCENDANT_NODE       = 64;

    // This action should not go into the undo/redo history
    public static final int     OPT_HIDE_FROM_UNDO        = 128;
    
    // During import
    public static final int     OPT_IMPORT                = 256;

    /**
     * Same as doAction(ADD_TO_UNDO_REDO_STATE).
     */
    public void doAction();

    public void doAction(boolean addToUndoRedoState);

    public void addOption(int opt);

    public void removeOption(int opt);

    public int getOptions();

    public int getOptionsForModified();

    /**
     * Hooks called on each edit around its undo or redo.
     */
    public void doBeforeUndoRedo();

    public void doPostUndoRedo(boolean undo);

    public TreeActionCommon getEnclosingAction();

    public void setEnclosingAction(TreeActionCommon enclosingAction);

    public void updateMainNodes(Set mainNodes);

    // For deleted persisted nodes, will be deleted after the action is done
    public void addDeletedNode(BaseMainNode mainNode);

}
