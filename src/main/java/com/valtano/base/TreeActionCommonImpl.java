/*
 * Base class for undoable tree operations on top of the Eclipse operations framework. doAction
 * either hands the action to the editor's operation history, which records it for undo, or calls
 * execute directly; redo and undo wrap execute and undoSubclass and report any exception through
 * Util.impossible. Main nodes deleted during an action are passed up the enclosing chain,
 * collected by the outermost action, and given to the MainNodeListener after each step ends.
 * Subclasses supply execute and undoSubclass.
 */
package com.valtano.base;

import com.valtano.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class TreeActionCommonImpl extends AbstractOperation implements
        TreeActionCommon {

    private static final Logger _log = LoggerFactory.getLogger(TreeActionCommonImpl.class);

    protected AppEditor     _editor;
    /**
     * Bit set of the OPT_ flags from TreeActionCommon, changed through addOption and removeOption.
     */
    protected int           _options;
    /**
     * Set by die(); once true, canUndo returns false.
     */
    protected boolean       _dead;

    protected BaseNode      _parentNode;

    /**
     * The composite this action belongs to; null marks a top-level action.
     */
    protected TreeActionCommon _enclosingAction;

    // Used for storing deleted nodes to delete after the entire action is done
    protected List<BaseMainNode> _deletedNodes;

    /**
     * The editor may be null, in which case no undo context is attached and doAction always
     * executes directly.
     */
    public TreeActionCommonImpl(String label, AppEditor editor) {
        super(label);
        _editor = editor;
    }

    public void doAction() {
        doAction(ADD_TO_UNDO_REDO_STATE);
    }

    /**
     * A null context is skipped instead of being passed to AbstractOperation.
     */
    public void addContext(IUndoContext context) {
        if (context != null) {
            super.addContext(context);
        }
    }

    /**
     * Attaches the editor's current undo context, if there is one, and returns it; returns null
     * when there is no editor or no current context.
     */
    protected IUndoContext setupContext() {
        IUndoContext context = null;
       
        if (_editor != null) {
            context = _editor.getCurrentUndoContext();
        }

        if (_log.isDebugEnabled()) {
            _log.debug("setupContext: " + context);
        }

        if (context != null) {
            addContext(context);
        }

        return context;
    }

    public void doAction(boolean addToUndoRedo) {
        try {
            IUndoContext context = setupContext();

            // The history records the action only when all of these conditions hold. A nested
            // action, for example, has an enclosing action and so is executed directly and is
            // undone through its composite.
            if (context != null && addToUndoRedo
                    && _editor != null
                    && getEnclosingAction() == null
                    && (_options & OPT_HIDE_FROM_UNDO) == 0) {
                if (_log.isDebugEnabled()) {
                    _log.debug("ADDING TO HISTORY: " + this);
                }
                _editor.getOperationHistory().execute(this, null, null);
                // The counter is bumped only on this path, not for direct executes.
                _editor.getRuntime().getCounters()._editorTreeActionExecutes++;
            }
            else {
                execute(null, null);
            }
            
            // Runs after either path, so main nodes deleted by a top-level action reach the
            // listener once it has finished.
            handleDeletedNodes(null);
        }
        catch (ExecutionException e) {
            // A RuntimeException cause is rethrown unchanged; any other cause, or none, goes to
            // Util.impossible.
            Throwable t = e.getCause();

            if (_log.isDebugEnabled()) {
                _log.debug("Exception on execution of action: " + this, t);
            }

            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }

            Util.impossible("Unexpected problem executing action", e);
        }
    }

    public int getOptions() {
        return _options;
    }

    /**
     * Indicates what options should be set when the source node is modified as a
     * result of this action.
     */
    public int getOptionsForModified() {
        // With option 64 set the result is MODIFIED_DESCENDANT_NODE; with any other options it is
        // 0.
        if ((_options & OPT_DESCENDANT_NODE) != 0) {
            // For data loading - we need to propagate the fact that the
            // node is descendant so that the parent can be scheduled to be
            // processed later on
            return BaseNode.MODIFIED_DESCENDANT_NODE;
        }
        return 0;
    }

    public void addOption(int opt) {
        _options |= opt;
    }

    public void removeOption(int opt) {
        // Clears only the given bits; options 9 with opt 1 leave 8.
        _options = _options & ~opt;
    }

    public BaseNode getParentNode() {
        return _parentNode;
    }

    public void setParentNode(BaseNode parentNode) {
        _parentNode = parentNode;
    }

    public TreeActionCommon getEnclosingAction() {
        return _enclosingAction;
    }

    public void setEnclosingAction(TreeActionCommon enclosingAction) {
        _enclosingAction = enclosingAction;
    }

    public boolean canUndo() {
        if (_log.isDebugEnabled()) {
            _log.debug("canUndo: " + this + " _dead: " + _dead);
        }
        if (!_dead) {
            return true;
        }

        return false;
    }

    public void die() {
        if (_log.isDebugEnabled()) {
            _log.debug("DIE: " + this);
        }
        _dead = true;
    }

    abstract public void undoSubclass(IProgressMonitor monitor,
                               IAdaptable info,
                               int highestAction)
        throws ExecutionException;

    /**
     * Called only for redo.
     */
    public IStatus redo(IProgressMonitor monitor, IAdaptable info)
        throws ExecutionException {
        try {
            // The target is told before re-executing, so it can prepare for the redo.
            doBeforeUndoRedo();
            execute(monitor, info);
            handleDeletedNodes(null);
        }
        catch (Exception ex) {
            Util.impossible("Exception during action execute", ex);
        }
        return Status.OK_STATUS;
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info)
        throws ExecutionException {
        try {
            // No wait cursor, is handled at composite level
            undoSubclass(monitor, info, -1);
            handleDeletedNodes(null);
        }
        catch (Exception ex) {
            Util.impossible("Exception during action undo", ex);
        }
        return Status.OK_STATUS;
    }

    public void addDeletedNode(BaseMainNode mainNode) {
        MainNodeListener l = BaseTypeNode.getMainNodeListener();
        // With no listener registered, nothing is recorded.
        if (l == null) {
            return;
        }

        // Forwarded until it reaches the outermost action, which owns the list.
        if (_enclosingAction != null) {
            _enclosingAction.addDeletedNode(mainNode);
            return;
        }

        if (_deletedNodes == null) {
            _deletedNodes = new ArrayList<BaseMainNode>();
        }

        _deletedNodes.add(mainNode);
    }

    protected void handleDeletedNodes(IProgressMonitor monitor) {
        if (_deletedNodes == null) {
            return;
        }

        // Kept for safety: while enclosed, this action's list stays null because addDeletedNode
        // forwards upward.
        if (_enclosingAction != null) {
            ((TreeActionCommonImpl) _enclosingAction).handleDeletedNodes(monitor);
            return;
        }

        MainNodeListener l = BaseTypeNode.getMainNodeListener();
        if (l != null) {
            l.delete(monitor, _deletedNodes);
        }

        // Cleared after delivery, so a second call does nothing.
        _deletedNodes = null;
    }

}
