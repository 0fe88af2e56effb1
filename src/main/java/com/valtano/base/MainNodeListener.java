package com.valtano.base;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Extension hook for main node events. During a save, ReposDelegate passes save a one-element list
 * whose wrapper holds the runnable that writes the XML file. It does not run that runnable itself,
 * so the listener decides when the file is written. save and postSave both receive a null monitor
 * there, and both are skipped when BaseMainNode.SAVE_DOING_DEFERRED_SAVE is set.
 */
public interface MainNodeListener
{
    /**
     * Interface fields are implicitly static and final. This is the true value for the isImporting
     * argument of beforeCreate.
     */
    public final boolean IMPORTING = true;

    /**
     * Informs the listener of which extension it will be processing.
     */
    public void init(ExternalNodeListener externalNodeListener);

    /**
     * Called at the beginning of an import.
     */
    public void beforeImport();

    /**
     * Called before a new node is created during import.
     * 
     * @return whether that node should be processed as a normal node, or whether this extension state is actually
     *         for a different extension. Return true to indicate that the node was processed by this extension,
     *         and no further processing is needed. Return false to indicate that the node should be processed
     *         normally.
     */
    public boolean beforeCreate(IFile resource, boolean isImporting);

    /**
     * Informs the listener that a node of its BaseTypeNode has been created.
     */
    public void created(BaseMainNode baseMainNode);

    /**
     * Informs the listener that a modification has been made to a node of its BaseTypeNode.
     */
    public void modified(BaseMainNode baseMainNode);

    /**
     * Save the objects.
     * 
     * @param monitor
     * @param nodeList
     */
    public void save(IProgressMonitor monitor, List<BaseMainNodeWrapper> nodeList);

    /**
     * Called after the objects have been saved.
     * 
     * @param monitor
     * @param nodeList
     */
    public void postSave(IProgressMonitor monitor, List<BaseMainNodeWrapper> nodeList);

    /**
     * Delete the objects.
     * 
     * @param monitor
     * @param nodeList
     */
    public void delete(IProgressMonitor monitor, List<BaseMainNode> nodeList);

    /**
     * Informs the listener that the objects for a node (if any) are to be fetched.
     */
    public void beforeObjectFetch(IFile resource);

    /**
     * Called when an editor is to be opened on a resource.
     * 
     * @param resource
     * @return true means extensions state handled the request, do not call the default handling.
     */
    public boolean beforeEditorOpen(IFile resource);

    /**
     * Adds a node tree listener to the listener when an object is created.
     */
    public void addCreatedNodePathListener(ICreatedNodePathListener listener);

    /**
     * Removes a node tree listener from the listener.
     */
    public void removeCreatedNodePathListener(ICreatedNodePathListener listener);
}
