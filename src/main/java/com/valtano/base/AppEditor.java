package com.valtano.base;

import com.valtano.util.BugReport;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Interface definition to allow plugin to work as an separate product - something will be implemented for GVE, Studio,
 * etc.
 */
public interface AppEditor extends AppCommon, DirtyListener {

    /**
     * Parent and result are typed Object so this interface does not depend on a GUI toolkit. The
     * implementor casts them to its own widget types.
     */
    public interface DialogBodyCreator {
        Object createDialogBody(Object parent);
    }

    /**
     * These are bit flags that can be ORed together. SHOW_ASYNC holds 8, so the next flag added to
     * this group must use 16.
     */
    public static final int SHOW_USER_SELECT = 1;
    public static final int SHOW_FORCE_EDITABLE = 2;
    public static final int SHOW_FORCE_REVEAL = 4;
    /** Use async mode for the show */
    public static final int SHOW_ASYNC = 8;

    /**
     * These name the true value of a boolean argument so call sites read clearly. All three are
     * true, and callers pass !SAVE or false for the opposite.
     */
    public static final boolean SAVE = true;
    public static final boolean AS_PARENT = true;
    public static final boolean PARENT = true;
    /*
     * This big number is used for drag and drop so that the drop is always added on as the last child, even if the user
     * gets a bit messed up and wiggles the mouse too far.
     */
    public static final int MOVE_TO_TREE = 1000;
    /**
     * This is 1001, one past MOVE_TO_TREE. Code that receives either value must not treat it as an
     * ordinary child index.
     */
    public static final int COPY_TO_TREE = MOVE_TO_TREE + 1;

    public static final boolean UNSAVED = true;

    /**
     * These reuse 1 and 2, the same values as SHOW_USER_SELECT and SHOW_FORCE_EDITABLE. Never OR
     * values from the two groups into one int, because the results cannot be told apart.
     */
    public static final int SHOW_DIALOG = 1;
    public static final int SHOW_EDITOR = 2;

    public static final int DIAGRAM_UML = 1;

    /**
     * These match the sync argument of displayExec. SYNC (true) runs the runnable synchronously
     * and ASYNC (false) runs it asynchronously.
     */
    public static final boolean SYNC = true;
    public static final boolean ASYNC = false;

    boolean isDependencyValidation();

    AppEditorApi getAppEditorApi();

    /**
     * The editor keeps a reference to its runtime, and AppRuntime holds its editor through
     * setEditor/getEditor. Both sides need setting for either to find the other.
     */
    AppRuntime getRuntime();

    void setRuntime(AppRuntime runtime);

    void newThreadContext();

    /**
     * This is the thread that isParentThread and the display exec methods target for GUI work.
     */
    Thread getUiThread();

    void waitForNotifications();

    Job getUIJob(String jobName, RunnableWithProgressMonitor runner);

    /**
     * Tells is the current thead is the special thread. This special function needs to exist in the GUI environment
     * where only certain things can run in a certain thread, and the system must keep track of which thread that is.
     * 
     * @return TRUE if it is the parent thread.
     */
    boolean isParentThread(Thread thread);

    /**
     * Tells the system that it is in standalone mode and has no GUI, editors, etc.
     */
    void setStandalone(boolean standaloneMode);

    /**
     * Tells the system that is is in standalone mode and has no GUI, editors, etc.
     */
    boolean isStandalone();

    void setDependencyManager(DependencyManager depManager);

    DependencyManager getDependencyManager();

    /**
     * Handle post processing after a rename or move operation. An example is updating open editors.
     * 
     * @param node
     *            Moved node
     * @param oldFile
     *            Old file
     */
    void nodeMoved(BaseMainNode node, IFile oldFile);

    void createEditorNodeTypes();

    /**
     * Returns the id of the editor plugin (i.e. is the prefix of the package where the class resides. Looks like a
     * reverse domain.
     */
    String getPluginId();

    /**
     * This is editor specific since the use of Eclipse Bundle is specific to RCP
     * 
     * @param resource
     */
    URL getResource(String resource);

    /** 
     * Returns the capabilities of the different areas of the IDE,
     * e.g. the ability to use a database.
     * 
     */
    Cap getCapabilities();

    /**
     * Same as getCapabilites, but allows you to test for the presence of capabilities.
     * 
     * @param category
     */
    boolean hasCapability(int category, int function);

    String getHelpBase();

    /**
     * Subclasses must override based on the URL to send, etc.
     * 
     * @param status
     */
    BugReport createBugReport(IStatus status);

    /**
     * Used for GUIs to get the undo context id
     */
    IOperationHistory getOperationHistory();

    /**
     * Returns the current undo context, this may be different from the global context in some situations, e.g. editing
     * drawing properties on a diagram.
     */
    IUndoContext getCurrentUndoContext();

    /**
     * Returns the undo context for possible GLOBAL (not object oriented undos, e.g. package functions like drag and
     * drop.
     */
    IUndoContext getGlobalUndoContext();

    /**
     * Returns the open editor (e.g. an IEditorPart), or null if it is not open or has not yet been opened.
     * 
     * @param mainNode
     *            for which the editor is being searched.
     * 
     * @return The editor, or <code>null</code> (if not opened)
     */
    Object findOpenEditor(BaseMainNode mainNode);

    /**
     * Open an IFile, actually in a project
     * 
     * @param file
     */

    void openResource(IFile file);

    void openResource(String path);

    /**
     * Opens the property sheet (if not already open) and shows the property page that corresponds to the node.
     * 
     */
    void showNode(BaseNode node, int open);

    /**
     * Same as showNode, but takes a file given to it. Checks to make when declaring the showElement parameter of the
     * file is an IFile and not a JavaFile as in the IBaseTree (java) version.
     */
    void showNode(IResource file, int open);

    /** Tells whether an editor is open that corresponds to 
     * the node
     */
    boolean isOpen(BaseNode node);

    /** Do the undo. */
    void doUndo();

    /** Do the redo. */
    void doRedo();

    void finishCreateNode(BaseNode node);

    public void setCurrentMainNode(BaseMainNode node);

    public void refreshCurrentMainNode();

    void refreshMainNode(BaseMainNode node);

    void refreshMainNodeDoc(BaseMainNode node);

    /**
     * Return the "current" execution status being used for the execution.
     */
    BaseExecutionStatus getExecStatus(BaseMainNode node);

    /**
     * Nodes associated with this status will be stored in the status as getNode();
     * 
     * @param stat
     * @param node
     *            must be the model instance root node, not some child node.
     */
    void addExecStatus(BaseMainNode node, BaseExecutionStatus stat);

    /**
     * Remove the status that represents this entire root node (vs. a child)
     * 
     * @param node
     */
    void forgetExecStatus(BaseMainNode node);

    void showResultsDialog(String title, BaseExecutionStatus status);

    void showResultsView(BaseExecutionStatus status);

    /**
     * If called from a GUI thread, does the same as showResultsView. If called from a non-GUI thread schedules a UI
     * thread asyncExec to actually display the result view.
     * 
     * @param execStatus
     */
    void showResultsViewAsync(BaseExecutionStatus execStatus);

    /**
     * Returns the listener that keep track of selection in the trees or diagram.
     */
    NodeSelectListener getCurrentMainObjectNodeSelectListener();

    public BaseMainNode getCurrentMainNode();

    /**
     * Set up a new listener for a an item. If one is already declared, it it and the previous one is removed.
     * 
     * @param node
     *            - top level element for which the listener is associated.
     */
    void addModifiedListener(BaseMainNode node, ModifiedListener listener);

    /**
     * Remove the registered listener
     * 
     * @param node
     */
    void removeModifiedListener(BaseMainNode node);

    /**
     * This returns the listener stored by addModifiedListener. There is at most one per main node,
     * because adding a listener replaces the previous one.
     */
    ModifiedListener getModifiedListener(BaseMainNode node);

    /**
     * Closes the main node, associated editors, etc. Used when a node is being refreshed from an external change.
     * 
     * @param mainNode
     */
    void closeMainNode(BaseMainNode mainNode, boolean save);

    boolean isEditorOpenedAndDirty(IFile file);

    /**
     * Look up the form class based on general node class that corresponds to what's popped up in the properties view,
     * e.g. figureNode, usually diagram, figure, connection but may be others.
     * 
     * @param class1
     * @return The class or null if not found
     */
    Class getFormClassForClass(Class class1);

    /**
     * Declares the form to be use for the indicated node class.
     * 
     * @param nodeClass
     * @param formClass
     */
    void setFormClassForClass(Class nodeClass, Class formClass);

    /**
     * Called just before all of the files are saved and processed for simulation.
     * 
     */
    void preSave();

    /**
     * Returns TRUE if the specified paste or drop is allowed into this tree. The correct things on the clipboard are
     * available, and the target node is valid.
     * 
     * @param tree
     */
    boolean isPasteAllowed(IBaseTree tree, BaseNode targetNode, List<BaseNode> filterBaseNodes, boolean all);

    /**
     * Returns the source of the paste or null on it is something external. Only valid at the time when
     * isPasteAllowed is in effect.
     */
    List<BaseNode> getPasteSource();

    /**
     * Returns the action that the current paste will do - copy or move, only valid when the paste is actually
     * occurring. A self-paste on the same tree is always copy. Cross tree operations may be move or copy depending on
     * the direction of the drag (by default)
     */
    int getPasteTransferAction();

    void updateCurrentEditorModificationStamp(BaseMainNode mainNode);

    void uiPaste(IBaseTree tree);

    /**
     * Deletes the associated main node file and cleans up all other active bookkeeping, e.g. associated editors,
     * forgets attribute, etc.
     * 
     * @param mainNode
     */
    void doDeleteMainNode(BaseMainNode mainNode);

    /**
     * Do a copy of the nodes, but don't add it to a tree.
     * 
     * @param tree
     * @param nodes
     */
    void doCopy(IBaseTree tree, List<BaseNode> nodes);

    /**
     * Cut implementation
     */
    public void doCut(IBaseTree tree, BaseNode parent, TreeActionComposite undoAction, List nodes);

    /**
     * This overload takes no index. The other overload accepts an explicit position, such as
     * MOVE_TO_TREE, which appends the node as the last child.
     */
    void doPaste(IBaseTree tree, BaseNode targetNode, int cause, TreeActionComposite undoAction, boolean skipOpen);

    public void doPaste(final IBaseTree tree, final BaseNode targetNode, final int index, final int cause,
            final TreeActionComposite undoAction, final boolean skipOpen);

    /**
     * This overload has no undo action. The second overload lets the property display join an
     * existing TreeActionComposite.
     */
    void asyncShowProperties(BaseNode node);

    void asyncShowProperties(BaseNode node, TreeActionComposite undoAction);

    /**
     * Gives the chance for a tree to handle per event cleanup just before the UI handles the event. For example,
     * clearing the "clipboard delete action" variable after a paste event.
     */
    void afterPasteDrop();

    /**
     * Return the clipboard nodes. This is the actual node, not a copy. The copy is done when it is pasted. Returns null
     * is there is nothing on the clipboard.
     */
    List<BaseNode> getClipboardNode();

    /**
     * Place something on the clipboard.
     * 
     * @param string
     */
    void putTextOnClipboard(String string);

    /**
     * Returns the tree delete action that is being maintained while objects are on the clipboard.
     */
    TreeActionComposite getClipboardDeleteAction();

    /**
     * Set the action that will be invoked if the objects on the clipboard are actually moved.
     * 
     * @param deleteAction
     */
    void setClipboardDeleteAction(TreeActionComposite deleteAction);

    /**
     * This sets the node list that getClipboardNode returns. The nodes are held as-is, and copying
     * is left until paste.
     */
    void setClipboardContents(List<BaseNode> nodes);

    String getClipboardText();

    /**
     * Forget about everything around the specified main node.
     * 
     * @param node
     */
    public void forgetMainNode(BaseMainNode node);

    /**
     * Returns a string that represents the action.
     */
    String actionToString(int cause);

    /**
     * This will result in the newName being set in the dialog box, whether it overrides the input new name or suggests
     * it strongly depends on the implementor.
     * 
     * @param node
     * @param newName
     * 
     * @return The new modified name or null if the operation is cancelled
     */
    String askDuplicateName(BaseNode node, String newName);

    /**
     * Give the editor a chance to resolve a node that is cannot be found for a file that is being resolved.
     * 
     * @return The resolved node or null if it can't be resolved
     */
    BaseMainNode resolveMissingNode(ImportExportContext context, IFile currentFile, IFile missingFile, int options);

    /**
     * AppRuntime declares the same query. Standalone mode (setStandalone) covers running without
     * any GUI.
     */
    boolean hasGui();

    /**
     * Sets up a help context on the given GUI component, to be invoked when the help topic for that element is
     * requested. Expected to be called after creating the GUI component (e.g. shell, composite, etc). The control
     * object is runtime-specific, and in the case of 4M, is expected to be an org.eclipse.swt.widgets.Widget.
     * 
     * @param swtWidgetObject
     * @param helpTopic
     */
    void setupHelpContext(Object swtWidgetObject, String helpTopic);

    void showFileNotFound(File file);

    /**
     * The listener receives the outcome of the property sheet. The undo action lets edits made in
     * the sheet join an existing composite.
     */
    void showPropertySheet(BaseNode node, PropertyResultListener propResultsListener, TreeActionComposite undoAction);

    /**
     * Shows the properties on file.
     * 
     * @param file
     */
    void showPropertySheet(IFile file);

    /**
     * Show the properties associated with the specified base node.
     * 
     * @param node
     *            Property node
     */
    void showPropertySheetReadOnly(BaseNode node);

    /**
     * Sets or clears batch test mode. A batch mode tests applies to the GUI - it prevents display of dialogs that might
     * require user input to continue the test.
     * 
     * @param set
     */
    void setBatchTestMode(boolean set);

    /**
     * Schedules the specified runnable to run in the display thread, either asynchronously or synchronously.
     * 
     * @param runnable
     * @param sync
     *            true for SYNC, false for ASYNC.
     */
    void displayExec(Runnable runnable, boolean sync);

    /**
     * Schedules the specified runnable to run in the display thread synchronously, which means that it will occur
     * directly after the current processing of events exits and before any other events are processed. Synchronous runs
     * are used to get something on the thread immediately, but not in the "current context" that might exist.
     * 
     * @param runnable
     */
    void displaySyncExec(Runnable runnable);

    /**
     * Schedules the specified runnable to run in the display thread asynchronously, which means that it will occur
     * after the current processing of events exits.
     * 
     * @param runnable
     */
    void displayAsyncExec(Runnable runnable);

    /**
     * Register a runnable that will be called automatically after the nested suppresses are finished. The runnable must
     * be executed at the end of a {@link #suppressGuiUpdateBegin(int)} {@link #suppressGuiUpdateEnd(int)} pair
     * 
     * @param runnable
     */
    void addAfterSuppressGuiUpdateAction(Runnable runnable);

    /**
     * 
     * @param value
     */
    public void setShowProgressDialogs(boolean value);

    /**
     * Returns true if the application is in showing progress dialogs is on
     */
    public boolean setShowProgressDialogs();

    /**
     * THIS SHOULD NOT BE USED BY ANY CODE OR PLUGIN ANYWHERE DIRECTLY NOT DUE TO BUGS BUT DUE TO THE PROPER USE OF
     * EDIT DOMAIN, MODEL LISTENER, ETC. THIS SHOULD BE USED STRICTLY TO IMPLEMENT DATA STRUCTURE INTEGRITY (AND IT
     * SHOULD NOT BE CALLED TWICE AT ALL, OR ANY SUPPRESS GUI, DIRTY, ETC. CALLS) Tells the system that updates will be
     * occurring that should not cause updates to things like diagrams, trees etc. This can be repeated to allow
     * sections of code to be written with safety. Actions should be taken that result in the gui being hotback into sync
     * with the model when this is set to false. Make sure to match the calls to suppressGuiUpdateEnd One of the values
     * e.g. AppCommon.WAIT_SUP_GUI_UPDATE | AppCommon.WAIT_SUP_DIRTY_MARKING
     * 
     * @param flags
     *            indicating that model testing is to be done
     * 
     */
    void suppressGuiUpdateBegin(int flags);

    /**
     * One of the values e.g. AppCommon.WAIT_SUP_GUI_UPDATE | AppCommon.WAIT_SUP_DIRTY_MARKING
     * 
     * @see #suppressGuiUpdateBegin(int)
     * 
     * @param flags
     */
    void suppressGuiUpdateEnd(int flags);

    /**
     * bodyCreator supplies the dialog's content through DialogBodyCreator, so the dialog frame
     * stays independent of the toolkit-specific body.
     */
    void showCustomDialog(int flags, String title, String message, String helpId, DialogBodyCreator bodyCreator);

    /**
     * Invoked when the application is being shut down. This is usually used to free up any GUI resources that should
     * not be used once the application is shut down.
     */
    void dispose();
}
