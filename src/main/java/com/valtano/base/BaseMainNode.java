package com.valtano.base;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The root of the entire bean tree. It's (primarily) used for ensuring
 * unique ids within the entire project (even across files)
 */

public interface BaseMainNode extends BaseNode
{
    /**
     * Interface fields are implicitly public static final, so these are constants. This one names
     * the true value of the needSubReferences argument of getReferencedNodes.
     */
    public boolean NEED_SUBREFERENCES = true;

    public boolean COPIED = true;

    /**
     * MOVED is false, matching the copy argument of nodeMovedOrCopied. Pass COPIED for a copy and
     * MOVED for a move.
     */
    public boolean MOVED = !COPIED;

    /**
     * Sets the next node id. Used when the main node is being edited in the UI
     * but has not actually changed, this insures that concurrent
     * editors of different types of nodes with keep their next id's properly
     * synchronized. Normally this is not done
     */
    public void setNextId(int id);
    
    /**
     * In the case where a set of main nodes are being saved, the various doSave()
     * functions will set this accordingly
     */
    public static final int SAVE_DOING_DEFERRED_SAVE = 1;
    /**
     * Save flags are distinct bits, so both can be passed together as 1 | 2 = 3.
     */
    public static final int SAVE_NO_PROPERTIES_SAVE = 2;
    
    /**
     * Adds including creates a new ID, but removes will not return the ID as
     * being available, except that in the case of the root object, will
     * return the ID. Note however that setting the next ID can "fail" if
     * it detects that someone else has incremented the next ID
     */
    public int getNextId();

    public BaseNode getMainNodeRoot();

    /**
     * The tree root is held apart from this main node and can be replaced here.
     */
    public void setMainNodeRoot(BaseNode root);

    public String getUserName();

    public boolean isImportedRuntimeOnly();

    public void setImportedRuntimeOnly(boolean importedRuntimeOnly);

    /**
     * Returns all references for this main object by leveraging the xpath calcs
     */
    public void getReferencedNodes(Set referencedNodes,
        boolean needSubReferences);

    /**
     * This is called when a project that this mainobject depends on is moved or
     * copied. If return false, then the method object should "reinitialize" its
     * dependencies because there are new objects on both sides of the
     * dependency which requires ALL nodes that have any dependency on the nodes
     * change.
     * 
     * @param oldFile
     * @param newFile
     * @return true if the change was handled, false if the change requires the
     *         entire project to be reparsed/re-evaluated
     */
    public boolean referencedNodeMoved(IFile oldFile, IFile newFile);

    /**
     * This is called when a project that this mainobject depends on is moved or
     * copied.
     * 
     * @param oldFile
     * @param copied
     */
    public void nodeMovedOrCopied(IFile oldFile, boolean copied);

    /**
     * @param name
     * @return The node which is referencing referenceFile, null if none
     */
    public BaseNode findReferencingNode(String name);

    /**
     * Calculates the identifying path, removing the extension, but the
     * extension may reappear in the name of the main node
     */
    public String getIdentifyingPathSansExt();

    /**
     * Calculates the fully qualified identifying path which includes the project
     * but removes the extension which mgiht be reappearing again in the main node
     * name
     */
    public String getFullIdentifyingPathSansExt();
    
    /**
     * Whenever a node is deleted or added or an order is changed or a name is changed,
     * this is incremented which will cause the dependency checker to recalculate all the flyouts
     * for this node
     */
    public abstract int getDependencyIncarnation();

    /**
     * When this is setDirty check the incarnation, whenever the incarnation changes
     * mark the object dirty.  Otherwise a "dirty" main object can't be compared
     * with a saved main object to see if any thing has changed.
     * @param dirty
     */
    public void setDirty(boolean dirty);
    /**
     * Read side of setDirty, whose comment ties dirtiness to the dependency incarnation.
     */
    public boolean isDirty();

    /**
     * Return whether or not the object has ever been saved since the parsing 
     */
    public boolean isSaved();
    /**
     * Write side of isSaved, which reports whether any save happened since parsing.
     */
    public void setSaved(boolean saved);
    
    /**
     * Returns whether this main node needs to be saved.
     */
    public boolean needsSave();
    
    public boolean isImporting();
    
    /**
     * Do a save, putting up a progress monitor in the UI, this happens when
     * saving a single main object (file) in the UI
     */
    public void uiSave();

    /**
     * Saves this main node; flags is a combination of the SAVE_ constants
     */
    public void doSave(int flags, Set<IFile> refreshList, IProgressMonitor monitor);
    /**
     * Shorter form of doSave that takes only the SAVE_ flags, with no refresh list and no progress
     * monitor.
     */
    public void doSave(int flags);

    public boolean isReadOnly();

    public boolean allowWeakReference();

    public boolean hasValidationWarnings();

}
