/*
 * Groups child tree-node operations into one undoable unit. add and remove attach each child to
 * this composite and keep the children in order. execute runs the children in that order and
 * collects the main nodes they affect, and undoSubclass reverses them in the opposite order. Both
 * methods bracket their work with paired suppressGuiUpdateBegin/End calls on the editor, refresh
 * the collected main nodes afterwards, and queue an optional PostActionRunnable tagged DONE or
 * UNDONE. undo wraps the inherited undo in the editor's wait cursor when an editor is present.
 */
package com.valtano.base;

import com.valtano.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeActionComposite extends TreeActionCommonImpl implements
    TreeActionCommon
{
    private static final Logger _log = LoggerFactory.getLogger(TreeActionComposite.class);
    //
    // Holds the tree node operations
    //
    protected List _edits = new ArrayList();

    /**
     * Filled by each child's updateMainNodes during execute and read by refreshMainNodes once
     * suppression ends. Because it is a set, a main node touched by several children is refreshed
     * only once.
     */
    protected Set<BaseMainNode> _mainNodes = new HashSet<BaseMainNode>();

    public TreeActionComposite(String label, AppEditor editor)
    {
        super(label, editor);
    }

    /**
     * Optional. When it is null, execute and undoSubclass skip the extra WAIT_SUP_GUI_UPDATE
     * suppression entirely.
     */
    private PostActionRunnable postActionRunnable;
    /**
     * The composite sets type just before queuing this runnable, so run() forwards DONE or UNDONE
     * to run(int), which is the only method subclasses implement. setType is private but the
     * enclosing class can still reach it.
     */
    public static abstract class PostActionRunnable implements Runnable
    {
        private int type;

        final private void setType(int type)
        {
            this.type = type;
        }

        @Override
        final public void run()
        {
            run(type);
        }

        protected abstract void run(int type);
    }

    public void setPostActionRunnable(PostActionRunnable postActionRunnable)
    {
        this.postActionRunnable = postActionRunnable;
    }
    
    /**
     * Delegates to every child, so an outer composite gathers the main nodes of all nested
     * operations into the caller's set.
     */
    @Override
    public void updateMainNodes(Set mainNodes)
    {
        int len = _edits.size();
        for (int i = 0; i < len; i++)
        {
            TreeActionCommon tac = (TreeActionCommon) (_edits.get(i));
            tac.updateMainNodes(mainNodes);
        }
    }

    protected void refreshMainNodes()
    {
        Iterator itr = _mainNodes.iterator();
        while (itr.hasNext())
        {
            BaseMainNode node = (BaseMainNode) (itr.next());
            _editor.refreshMainNode(node);
        }
    }

    /**
     * Makes this composite the child's enclosing action before storing it. The cast throws
     * ClassCastException for any operation that does not implement TreeActionCommon.
     */
    public void add(IUndoableOperation operation)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("add edit: " + operation);
        }
        ((TreeActionCommon) operation).setEnclosingAction(this);
        _edits.add(operation);
    }

    /**
     * Clears the child's enclosing action. List.remove drops only the first equal occurrence.
     */
    public void remove(IUndoableOperation operation)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("remove edit: " + operation);
        }
        ((TreeActionCommon) operation).setEnclosingAction(null);
        _edits.remove(operation);
    }

    /**
     * Empty because execute and undoSubclass drive the children directly.
     */
    protected void doExecute(IProgressMonitor monitor, IAdaptable info)
        throws ExecutionException
    {
    }

    protected void doUndo(IProgressMonitor monitor, IAdaptable info, int highestAction)
        throws ExecutionException
    {
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info)
        throws ExecutionException
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("before do: " + toString());
        }

        // A null label is reported through Util.impossible before any child runs.
        if (getLabel() == null)
        {
            Util.impossible("Label must not be null " + toString());
        }

        try
        {
            if (_editor != null)
            {
                // suppressGuiUpdateBegin(WAIT_SUP_MAIN_NODE_REFRESH) is paired with its End in the
                // finally block. The extra Begin(WAIT_SUP_GUI_UPDATE) is paired with its End, which
                // comes after the post-action runnable is queued.
                _editor.suppressGuiUpdateBegin(AppCommon.WAIT_SUP_MAIN_NODE_REFRESH);
                if (postActionRunnable != null) {
                    _editor.suppressGuiUpdateBegin(AppCommon.WAIT_SUP_GUI_UPDATE);
                }
            }

            //
            // Execute all the children
            //

            int len = _edits.size();

            // Example: with three children where the third throws, i is 2, so undoSubclass(..., 2)
            // undoes children 1 and 0 in reverse and then the ExecutionException is raised. If the
            // first child fails (i = 0), nothing is undone.
            for (int i = 0; i < len; i++)
            {
                TreeActionCommon tac = (TreeActionCommon) (_edits.get(i));
                try
                {
                    tac.doAction(false);
                    tac.updateMainNodes(_mainNodes);
                }
                catch (Exception ex)
                {
                    // Undo the children that were already executed
                    if (i > 0)
                    {
                        undoSubclass(monitor, info, i);
                    }
                    throw new ExecutionException("Exception executing: " + this, ex);
                }
            }

            // Post hooks run only after every child has succeeded, and each is told undo=false.
            for (int i = 0; i < len; i++)
            {
                TreeActionCommon tac = (TreeActionCommon) (_edits.get(i));
                tac.doPostUndoRedo(false);
            }

            handleDeletedNodes(monitor);

            if (_log.isDebugEnabled())
            {
                _log.debug("after do: " + toString());
            }
            return Status.OK_STATUS;
        }

        finally
        {
            // The finally block runs on success and on failure, so the Begin/End counts stay
            // balanced even when a child throws. The refresh comes after main-node-refresh
            // suppression has ended.
            if (_editor != null)
            {
                _editor.suppressGuiUpdateEnd(AppCommon.WAIT_SUP_MAIN_NODE_REFRESH);

                // To be consistent we do this last here as well
                refreshMainNodes();
                // The runnable is queued before the GUI-update suppression ends, so the editor can
                // run it once that suppression lifts.
                if (postActionRunnable != null) {
                    // The runnable receives DONE after execute and UNDONE after undo.
                    postActionRunnable.setType(OperationHistoryEvent.DONE);
                    _editor.addAfterSuppressGuiUpdateAction(postActionRunnable);
                    _editor.suppressGuiUpdateEnd(AppCommon.WAIT_SUP_GUI_UPDATE);
                }
            }
        }
    }

    @Override
    public void undoSubclass(IProgressMonitor monitor, IAdaptable info, int highestAction)
        throws ExecutionException
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("before undo: " + toString());
        }

        try
        {
            if (_editor != null)
            {
                _editor.suppressGuiUpdateBegin(AppCommon.WAIT_SUP_MAIN_NODE_REFRESH);
                if (postActionRunnable != null) {
                    _editor.suppressGuiUpdateBegin(AppCommon.WAIT_SUP_GUI_UPDATE);
                }
            }

            // A value of -1 means undo all children. Any other count undoes only the first
            // highestAction children, which is how the rollback in execute uses it.
            if (highestAction == -1)
            {
                highestAction = _edits.size();
            }

            int i = highestAction;

            // The post-decrement walks indices from highestAction-1 down to 0, so later children
            // are undone before the earlier ones they may build on.
            while (i-- > 0)
            {
                TreeActionCommon tac = (TreeActionCommon) (_edits.get(i));
                tac.doBeforeUndoRedo();
                tac.undo(monitor, info);
            }

            int len = highestAction;

            // Post hooks then run in forward order, each told undo=true.
            for (i = 0; i < len; i++)
            {
                TreeActionCommon tac = (TreeActionCommon) (_edits.get(i));
                tac.doPostUndoRedo(true);
            }

            if (_log.isDebugEnabled())
            {
                _log.debug("after undo: " + toString());
            }
        }
        finally
        {
            if (_editor != null)
            {
                _editor.suppressGuiUpdateEnd(AppCommon.WAIT_SUP_MAIN_NODE_REFRESH);

                // To be consistent, we do this last here as well
                refreshMainNodes();
                if (postActionRunnable != null) {
                    postActionRunnable.setType(OperationHistoryEvent.UNDONE);
                    _editor.addAfterSuppressGuiUpdateAction(postActionRunnable);
                    _editor.suppressGuiUpdateEnd(AppCommon.WAIT_SUP_GUI_UPDATE);
                }
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made through it bypass
     * setEnclosingAction.
     */
    public List getEdits()
    {
        return _edits;
    }

    @Override
    public void doBeforeUndoRedo()
    {
    }

    @Override
    public void doPostUndoRedo(boolean undo)
    {
    }

    /**
     * Without an editor, the inherited undo runs directly and its ExecutionException propagates.
     * With an editor, it runs inside the wait-cursor runnable, where an ExecutionException goes to
     * Util.impossible, and OK_STATUS is returned whatever the inherited call yielded.
     */
    @Override
    public IStatus undo(final IProgressMonitor monitor, final IAdaptable info)
    throws ExecutionException
    {
        if (_editor == null)
        {
            super.undo(monitor, info);
            return Status.OK_STATUS;
        }
        _editor.showWaitCursorWhileProgress(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            TreeActionComposite.super.undo(monitor, info);
                        }
                        catch (ExecutionException e)
                        {
                            Util.impossible();
                        }
                    }
                },
                getLabel());
        return Status.OK_STATUS;
    }

}
