package com.valtano.base;

import com.valtano.util.Util;

import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tree action operation. This represents an action that a user can perform on
 * the tree directly. This may contain sub actions (via the
 * TreeActionComposite).
 */

public class TreeAction extends TreeActionCommonImpl {

    private static final Logger _log = LoggerFactory
            .getLogger(TreeAction.class);

    // The tree we are operating in
    IBaseTree            _tree;

    // For undo, used to mark a new tree. Could have been the insert location,
    // but we forbid moving nodes between trees anyway.
    int                  _sourceTreeNumber;

    // The removed nodes with all of their children that are below this
    // location in the tree (to the end), the first node is deleted and occupies
    // this location in the tree after it is deleted, the next one is below it,
    // etc.
    TreePath             _deletedNodePath;

    // Used to create node that does not have yet have a name, this is also used
    // for UI creation of a class node
    Class                _nodeClass;
    // Used to create nodes for IdMap, etc
    String               _nodeName;

    // Used to create main nodes
    IProject             _project;
    IPath                _path;
    IFolder              _folder;
    BaseTypeNode         _type;

    // Passed to Action.execute() if it overrides BaseNode.doActionInternal
    // this should be used when the action is triggered from outside the object.
    // Components can communicate via this (if necessary) via the _userData
    // field.
    BaseMainNode         _mainNode;

    // This is the node produced as a result of the action, or the node created
    // as the "old node" if the action is a change value (this is a clone so can
    // be used for recreation of a deleted node).
    BaseNode             _newNode;

    // Captures the source of a move action (so we know what is being moved) - on
    // delete, this is the node being deleted, for move - the node being moved
    TreeActionHandler    _sourceNode;

    // This is the destination of the move action, the node we are moving to for
    // move, or for delete, this is the node we are deleting (for redo)
    TreeActionHandler    _targetNode;

    // The insert location for creating a node, location is 0 relative, -1 means
    // append
    int                  _insertLocation;

    // Used to capture the old value for this node
    Object               _oldValue;

    // Used for capturing the new value for this node
    Object               _newValue;

    // Scratch field used by actions
    TreeAction           _prevEdit;

    // Used to capture property name when there is a property name but the node
    // change value is not done by the prop descriptor
    String               _propName;

    // For CREATE_FOLDER actions, new folder
    IProjectDescription  _projectDescription;

    // Indicates if this tree action has been successfully been done, (or
    // implicitly done by a composite action).
    // This might need to be potentially dynamic so it is accurate for an undo
    // tree (currently, things may be made inaccurate if there is a undo tree
    // present while a new action is being performed. We could do away
    // with _undoTree if the various operations are modified so they do not
    // rebuild the undo undoTree as part of their operation.
    boolean              _hasBeenDone;
    // Used to indicate if this tree action has been done before - to prevent
    // other items happening multiple times in doAction - but it is OK
    // to call doActionSub multiple times
    boolean              _doneFirstTime;

    // If true this indicates that after the action is done... call
    // doPostUndoRedoAction
    boolean              _needsPostUndoRedo;

    // For a lead action, if true, indicates that after undo or redo, we need to
    // do a user select of the node, this should be true for the lead
    // action only
    boolean              _needsUserSelect;

    // See list below
    protected int        _action;

    // Type of undo/redo action (set in action constructor, this should not be
    // changed dynamically)
    public static final int CREATE_CHILD                         = 1;

    /**
     * Codes run on from CREATE_CHILD, so CREATE_MAIN is 2, CREATE_FOLDER 3, PASTE_CHILD 4, DELETE
     * 5, SELECT_NODE 6 and PROP_VALUE_CHANGE 7. Inserting one shifts all later values.
     */
    public static final int CREATE_MAIN                          = CREATE_CHILD + 1;

    public static final int CREATE_FOLDER                        = CREATE_MAIN + 1;

    public static final int PASTE_CHILD                          = CREATE_FOLDER + 1;

    public static final int DELETE                               = PASTE_CHILD + 1;

    public static final int SELECT_NODE                          = DELETE + 1;
    public static final int PROP_VALUE_CHANGE                    = SELECT_NODE + 1;

    /**
     * Codes from here up are for other action kinds, and actionTypeName reports them as unknown.
     */
    public static final int FIRST_USER                           = 1024;

    /**
     * This counter is shared by all instances and bumped in the constructor, so actions are
     * numbered 0, 1, 2 in creation order. The number only shows up in toString.
     */
    static int           _sequenceNumberStatic                   = 0;
    protected int        _sequenceNumber;

    // The user data for implementing various actions
    protected Object     _userData;

    // Used in conjunction with an action to indicate that the action is
    // being transferred - nothing to do with undo/redo
    // This is cleared at the end of the operation, so it only has meaning during
    // a transfer.
    protected int        _transferAction;

    /**
     * Construct a tree action with a specific tree (e.g. the undo tree), and with
     * a specific editor
     */
    public TreeAction(String label, int action, IBaseTree tree, AppEditor editor) {
        super(label, editor);
        _action = action;
        _tree = tree;

        // The default is -1, which means append.
        _insertLocation = -1;
        _sequenceNumber = _sequenceNumberStatic++;
    }

    /**
     * Construct a tree action when the tree remains constant across all actions,
     * e.g. just application operations
     */
    public TreeAction(String label, int action, AppEditor editor) {
        // No tree is given, so it stays null until setTree is called.
        this(label, action, null, editor);
    }

    /**
     * A CREATE_CHILD with no node name is always kept out of the undo history, whatever the caller
     * passed.
     */
    public void doAction(boolean addToUndoRedo) {

        if (_action == CREATE_CHILD && getNodeName() == null) {
            // Do not put this into the undo history, it is an intermediate
            // operation.
            // It should occur within a composite action that is for something
            // else.
            addToUndoRedo = !ADD_TO_UNDO_REDO_STATE;
        }

        super.doAction(addToUndoRedo);
    }

    /**
     * Records this action in the editor's history without running it. The current undo context is
     * attached first so the history can find it under that context. With no editor nothing is
     * recorded.
     */
    public void addToHistory() {
        setupContext();
        if (_editor != null) {
            _editor.getOperationHistory().add(this);
        }
    }

    /**
     * Empty tree actions are used to stored state for things that are done but
     * should not be executed here.
     */
    public static TreeAction createDoneAction(String label, int action) {
        // Built with no editor and no tree, and marked done, so execute returns at once and
        // canUndo can be true without the action ever running here.
        TreeAction ta = new TreeAction(label, action, null);
        ta._hasBeenDone = true;
        return ta;
    }

    public void setSourceNode(TreeActionHandler sourceNode) {
        _sourceNode = sourceNode;
    }

    public TreeActionHandler getSourceNode() {
        return _sourceNode;
    }

    public void setTargetNode(TreeActionHandler targetNode) {
        _targetNode = targetNode;
    }

    public TreeActionHandler getTargetNode() {
        return _targetNode;
    }

    public BaseMainNode getMainNode() {
        return _mainNode;
    }

    public void setMainNode(BaseMainNode mainNode) {
        _mainNode = mainNode;
    }

    public void setNewNode(BaseNode newNode) {
        _newNode = newNode;
    }

    public BaseNode getNewNode() {
        return _newNode;
    }

    public IProject getProject() {
        return _project;
    }

    public void setProject(IProject project) {
        _project = project;
    }

    public IPath getPath() {
        return _path;
    }

    public void setPath(IPath path) {
        _path = path;
    }

    public void setNodeName(String nodeName) {
        _nodeName = nodeName;
    }

    public String getNodeName() {
        return _nodeName;
    }

    public void setInsertLocation(int insertLocation) {
        _insertLocation = insertLocation;
    }

    public int getInsertLocation() {
        return _insertLocation;
    }

    public IBaseTree getTree() {
        return _tree;
    }

    public void setTree(IBaseTree tree) {
        _tree = tree;
    }

    public int getSourceTreeNumber() {
        return _sourceTreeNumber;
    }

    public void setSourceTreeNumber(int sourceTreeNumber) {
        _sourceTreeNumber = sourceTreeNumber;
    }

    public Class getNodeClass() {
        return _nodeClass;
    }

    public void setNodeClass(Class nodeClass) {
        _nodeClass = nodeClass;
    }

    public BaseTypeNode getType() {
        return _type;
    }

    public void setType(BaseTypeNode type) {
        _type = type;
    }

    public int getAction() {
        return _action;
    }

    public void setAction(int action) {
        _action = action;
    }

    public Object getOldValue() {
        return _oldValue;
    }

    public void setOldValue(Object oldValue) {
        _oldValue = oldValue;
    }

    public Object getNewValue() {
        return _newValue;
    }

    public void setNewValue(Object newValue) {
        _newValue = newValue;
    }

    public TreeAction getPrevEdit() {
        return _prevEdit;
    }

    public void setPrevEdit(TreeAction prevEdit) {
        _prevEdit = prevEdit;
    }

    public String getPropName() {
        return _propName;
    }

    public void setPropName(String propName) {
        _propName = propName;
    }

    public Object getUserData() {
        return _userData;
    }

    public void setUserData(Object userData) {
        _userData = userData;
    }

    public int getTransferAction() {
        return _transferAction;
    }

    public void setTransferAction(int transferAction) {
        _transferAction = transferAction;
    }

    public void setHasBeenDone(boolean hasBeenDone) {
        _hasBeenDone = hasBeenDone;
    }

    public IFolder getFolder() {
        return _folder;
    }

    public void setFolder(IFolder folder) {
        _folder = folder;
    }

    /**
     * Null nodes and nodes without a main node are skipped, and the set drops duplicates.
     */
    protected void addMainNode(Set hs, TreeActionHandler node) {

        if (node == null) {
            return;
        }

        BaseMainNode mainNode = node.getMainNode();
        if (mainNode == null) {
            return;
        }

        hs.add(mainNode);
    }

    /**
     * Adds the main nodes this action touches: its own main node, the target's and the new node's.
     * The source node is not included.
     */
    public void updateMainNodes(Set mainNodes) {
        if (_mainNode != null) {
            mainNodes.add(_mainNode);
        }

        addMainNode(mainNodes, _targetNode);
        addMainNode(mainNodes, _newNode);
    }

    /**
     * Requires a target node, which receives the hook before undo or redo.
     */
    public void doBeforeUndoRedo() {
        _targetNode.beforeUndoRedoAction(this);
    }

    /**
     * Runs at most once per undo or redo. The flag is set by undoSubclass and by a repeated
     * execute, and cleared here.
     */
    public void doPostUndoRedo(boolean undo) {
        if (!_needsPostUndoRedo) {
            return;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("before doPostUndoRedo: " + toString());
        }

        // isLast is true for a standalone action, or for the last edit of a top-level composite.
        // An edit of a nested composite is never last.
        boolean isLast = false;
        if (_enclosingAction == null) {
            // Only us
            isLast = true;
        } else {
            // See if we are the last of the composite edits
            if (_enclosingAction.getEnclosingAction() == null) {
                // This is the topmost composite action, we are only considered
                // last if our composite is the last
                List edits = ((TreeActionComposite) _enclosingAction).getEdits();
                // With three edits, only the one at index 2 gets true.
                isLast = (edits.indexOf(this) == edits.size() - 1);
            }
        }
        _targetNode.postUndoRedoAction(this, undo, isLast);
        _needsPostUndoRedo = false;

        if (_log.isDebugEnabled()) {
            _log.debug("after doPostUndoRedo: " + toString());
        }
    }

    @Override
    public boolean canUndo() {
        // Undoable only while not dead and after it has been done.
        if (super.canUndo() && _hasBeenDone) {
            return true;
        }
        return false;
    }

    /**
     * highestAction is ignored here and only matters for composites. Undoing an action that was
     * never done does nothing.
     */
    @Override
    public void undoSubclass(IProgressMonitor monitor, IAdaptable info, int highestAction) {

        if (!_hasBeenDone) {
            return;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("before UNDO: " + toString());
        }

        _targetNode.undoAction(this);
        // Marked not done so the next execute, which is how redo runs, does the action again. The
        // post step becomes due.
        _hasBeenDone = false;
        _needsPostUndoRedo = true;

        if (_targetNode instanceof BaseNode) {
            BaseNode targetBaseNode = (BaseNode) _targetNode;
            // Only the lead action selects, only when the target is in a tree, and never when
            // OPT_USER_SELECT is set.
            if (_needsUserSelect && targetBaseNode.getTree() != null
                    && (_options & OPT_USER_SELECT) == 0) {
                targetBaseNode.getTree().userSelectNode(targetBaseNode);
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("after UNDO: " + toString());
        }

        return;
    }

    /**
     * This is only called the first time, after that, redo() is called
     */
    public IStatus execute(IProgressMonitor monitor, IAdaptable info)
        throws ExecutionException {

        // Returns at once while still marked done. After an undo the flag is clear, so redo runs
        // the action again.
        if (_hasBeenDone) {
            return Status.OK_STATUS;
        }

        if (_editor != null && _targetNode instanceof BaseNode) {
            BaseNode targetBaseNode = (BaseNode) _targetNode;

            // Some operations should be pegged to the entire project and
            // not to the local project undo context so that an inappropriate
            // indication of modification doesn't occur
            if (_action == CREATE_MAIN || targetBaseNode.getBaseTypeNode().isMainNode() && _action == DELETE) {
                // && binds tighter than ||, so this means CREATE_MAIN, or DELETE of a main node.
                // addContext ignores a null global context.
                addContext(_editor.getGlobalUndoContext());
            }
        }

        // The path is taken once, before the first delete runs, and kept for every redo.
        if (_deletedNodePath == null) {
            // We need to save this path so the tree can be fully rebuilt on
            // undo since we may have deleted one of our ancestor nodes

            if (_action == TreeAction.DELETE) {
                // DELETE requires the target to be a BaseNode. Every node from the root is kept,
                // invisible ones too, so undo finds the real parent.
                BaseNode target = (BaseNode) _targetNode;
                _deletedNodePath = target.getRoot().getTreePathToNode(target);
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("before DOACTION: " + toString());
        }

        if (this.getLabel() == null) {
            Util.impossible("Label must not be null " + toString());
        }
        // The target does the work, and the action only counts as done if this returns without
        // throwing.
        _targetNode.doAction(this);
        _hasBeenDone = true;

        // Lead-action detection runs only on the first execute. Later executes are redos and
        // instead make the post step due.
        if (!_doneFirstTime) {
            // If this is a composite action, we may be the first of a series
            // of actions.
            // See if we need to indicate the user selected this
            boolean needsUserSelect = true;

            TreeActionCommon lookChild = this;
            TreeActionComposite lookParent = (TreeActionComposite) _enclosingAction;
            // Walks up the composites: this is the lead only if it is edit 0 at every level. Edit
            // 0 of a composite that is itself edit 1 of its parent is not the lead.
            while (lookParent != null) {
                if (lookParent.getEdits().indexOf(lookChild) != 0) {
                    needsUserSelect = false;
                    break;
                }
                lookChild = lookParent;
                lookParent = (TreeActionComposite) lookParent.getEnclosingAction();
            }

            if (needsUserSelect) {
                _needsUserSelect = true;
            }
        }
        else {
            _needsPostUndoRedo = true;
        }

        _doneFirstTime = true;

        // If all of the operations of the composite action are undoing/redoing,
        // the enclosing composite action will do the user select (if it is
        // necessary).
        if (_needsUserSelect && _newNode != null && _newNode.getTree() != null
                && (_options & OPT_USER_SELECT) == 0
                && (_transferAction & BaseNode.TRANSFER_SUPPRESS_USER_SELECT) == 0) {
            // The new node is selected only for the lead action, when it is in a tree,
            // OPT_USER_SELECT is clear and TRANSFER_SUPPRESS_USER_SELECT is clear.
            _newNode.getTree().userSelectNode(_newNode);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("after DOACTION: " + toString());
        }

        return Status.OK_STATUS;
    }

    public TreePath getDeletedNodePath() {
        return _deletedNodePath;
    }

    /**
     * Any code not listed here, including FIRST_USER and above, yields the unknown text with the
     * number.
     */
    public String actionTypeName() {
        switch (_action) {
        case CREATE_CHILD:
            return "CREATE_CHILD";
        case CREATE_MAIN:
            return "CREATE_MAIN";
        case CREATE_FOLDER:
            return "CREATE_FOLDER";
        case PASTE_CHILD:
            return "PASTE_CHILD";
        case SELECT_NODE:
            return "SELECT_NODE";
        case DELETE:
            return "DELETE";
        case PROP_VALUE_CHANGE:
            return "PROP_VALUE_CHANGE";
        }

        return "??? Unknown action type: " + _action;
    }

    public String toString() {
        return super.toString() + " (" + actionTypeName() + ") " + " seq: " +
               _sequenceNumber + " source: " + _sourceNode + " target: " +
               _targetNode + " new: " + _newNode + " _hasBeenDone: " +
               _hasBeenDone + " tree: " + _tree + " deletedNodePath: " +
               _deletedNodePath + " insertLoc: " + _insertLocation;
    }

    /**
     * Not currently used
     */
    public boolean isSignificant() {
        Util.impossible();
        return false;
    }

    /**
     * An error if called
     */
    public void add(IUndoableOperation operation) {
        // A single action holds no sub actions, so adding or removing one is treated as an error.
        Util.impossible("Should not be calling this");
    }

    /**
     * An error if called
     */
    public void remove(IUndoableOperation operation) {
        Util.impossible("Should not be calling this");
    }
}
