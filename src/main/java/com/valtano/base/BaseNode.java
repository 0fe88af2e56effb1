package com.valtano.base;

import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

/**
 * The basic interface for all nodes of the tree
 */

public interface BaseNode extends TreeActionHandler, ImportExportObject,
    Comparable, CompareTreesNode, IAdaptable {
    /**
     * Taken from PathUtils so node paths use the same separator as other code going through
     * PathUtils. Change it there, not here.
     */
    public static final char SEPARATOR = PathUtils.SEPARATOR_CHAR;

    /**
     * Key strings for the name and description. Every lookup made through these constants follows
     * any change to the literals.
     */
    public static final String NAME = "name";

    public static final String DESCRIPTION = "description";
    
    // Various flags used for transferring objects across the tree

    public static final int TRANSFER_MOVE = 1;

    /**
     * Transfer flags are single bits (1, 2, 4, 8) and can be OR-ed together. For example,
     * TRANSFER_MOVE | TRANSFER_SUPPRESS_USER_SELECT is 9.
     */
    public static final int TRANSFER_COPY = 1 << 1;

    public static final int TRANSFER_AS_PARENT = 1 << 2;

    public static final int TRANSFER_SUPPRESS_USER_SELECT = 1 << 3;

    /**
     * Alias for the highest transfer bit (8). A new transfer flag would take 1 << 4 = 16, and this
     * alias would have to move with it.
     */
    public static final int TRANSFER_LAST = TRANSFER_SUPPRESS_USER_SELECT;
    
    // Used for cloning - force a new id if there is no main object
    // or the main object is different than the current document
    public static final int CLONE_FOR_NEW = 1;
    /**
     * Clone flags are bits 1 and 2, and both set together gives 3.
     */
    public static final int CLONE_FOR_COPY = 1 << 1;

    /**
     * Named boolean constants like this let call sites pass true with a meaning attached. Negating
     * one gives the opposite choice.
     */
    public static final boolean INDEX_IS_ALL = true;

    // Validate
    public static final int VAL_FORCE = 1;

    /**
     * Validation flags are bits from 1 up to 1 << 6 = 64 and may be combined. For example,
     * VAL_FORCE | VAL_UPDATE_GUI is 17.
     */
    public static final int VAL_FROM_NAVIGATOR = 1 << 1;

    public static final int VAL_EDITOR_SWITCH = 1 << 2;

    public static final int VAL_ALL_DEPENDENCIES = 1 << 3;

    public static final int VAL_UPDATE_GUI = 1 << 4;

    public static final int VAL_SILENT = 1 << 5;
    
    public static final int VAL_SEARCH = 1 << 6;
    
    public static final int VAL_LAST = VAL_SEARCH;
    
    public static final boolean DELETE_SELECTED = true;

    public static final boolean CUT = true;

    // XPath
    public static final int XPATH_FORCE_UNQUALIFIED = 1;

    /**
     * XPath option bits run 1, 2, 4, 8, 16 and 32 and can be combined into one mode value.
     */
    public static final int XPATH_FORCE_LAST_UNQUALIFIED = 1 << 1;

    public static final int XPATH_IGNORE_XPATH_PROPERTY = 1 << 2;
    
    // Show all attributes (as opposed to just the primary attributes)
    public static final int XPATH_ALL_ATTRIBUTES = 1 << 3;
    
    // Normally the xpath only returns matching nodes enclosed in the last
    // enclosing element, the next level of containment. If you set this option
    // the xpath will contain (necessary) matching elements from enclosing elements
    // up to the root.
    // Note this this is only valid for matching, when the string representation is produced, the filters
    // will not be converted to string.
    public static final int XPATH_INCLUDE_ALL_ENCLOSING_ELEMS = 1 << 4;
    
    // in very limited circumstances, request an abstract type predicate
    // be made unique for the case for base64 type, only used in "compareTo"
    public static final int XPATH_PROVIDE_ABSTRACT_TYPE_PREDICATE = 1 << 5;

    // Modified flags
    
    // Set the paste flag to avoid validating filters for expressions
    public static final int MODIFIED_PASTE = 1;
    
    // Used when switching editors to force validation of everything
    // even though expressions are being validated
    public static final int MODIFIED_FORCE_VALIDATE = 1 << 1;
    
    // Used to avoid marking the object dirty when "modifying it" because we
    // know that we don't need to save the object, usually in a paste or revert situation
    public static final int MODIFIED_NOT_DIRTY = 1 << 2;
    
    // Indicates that only a descendant node has been modified, otherwise the common step
    // in the node modification process is to "bump up" the parent because its "content" has changed,
    // though in some cases you don't want to do this even thought this node might be treated
    // as modified
    public static final int MODIFIED_DESCENDANT_NODE = 1 << 3;

    /**
     * Same pattern as above: each of these names the value true for a boolean argument.
     */
    public static final boolean EXPORT_CHILDREN = true;

    public static final boolean USE_LOCAL_NAME = true;

    public static final boolean NEW_ROOT = true;

    // Open
    // Used when the node should show an error message if there is
    // something that inhibits the expansion. If not specified, it just silently
    // does not allow the expansion
    public static final int EXPAND_SHOW_ERRORS = 1;
    
    // Used when performing a search.  There are certain attempts
    // to do "right things" in the GUI that prevent the search from
    // expanding nodes correctly
    public static final int EXPAND_FOR_SEARCH = 1 << 1;
    
    // UI Open flags

    public static final int NO_CREATE = 1;

    /**
     * UI open flags are bits 1, 2 and 4. Values repeat across families (NO_CREATE, TRANSFER_MOVE,
     * VAL_FORCE and MODIFIED_PASTE are all 1), so an int from the wrong family is not caught by
     * its type.
     */
    public static final int REVEAL = 1 << 1;
    
    // If we are reopening one of these due to switching main object, if it has been 
    // modified, do not query the object because if you run an editor in the background
    // and switch to the selected tree, you will lose all previous work even the last transaction
    // and if you click on "NO" you also lose your work in this editor, so just don't do
    // anything and keep the editor exactly as it is
    public static final int USE_MODIFIED_NOT_DIRTY = 1 << 2;

    /**
     * Redeclared from IAdaptable. The raw Class parameter keeps the signature matching that
     * interface.
     */
    @Override
    public Object getAdapter(Class adapter);

    /**
     * Initializes the state of this node
     */
    public void initNodeState();
    
    /**
     * Sets the ID that will be used in the connectionists to see which connector
     * connects to the object on the other side, the represents this the id of
     * this node should be unique within the entire main object
     */
    public void setId(int id);

    /**
     * @return the id of this bean
     */
    public int getId();

    /**
     * @return true if this node has the indicated capability
     */
    public boolean hasCapability(int capability);
    
    /**
     * Gets the root of the tree
     */
    public BaseNode getRoot();

    /**
     * Get the parent of this object or null if none
     */
    public BaseNode getParentBaseNode();
    
    /**
     * Set the parent
     * @param parent
     */
    public void setParent(BaseNode parent);

    /**
     * Find a type (by id)
     */
    public BaseTypeNode findType(int typeNumber);

    /**
     * Get the runtime object that is running this code (a way for the runtime
     * to talk to the bean objects without the use of a transient field) This is
     * overridden in the main object to do the real work, it will return null in
     * all other objects, so the best way to get this is to use getMainNode()
     * which will return the main object which has the real implementation of
     * this method, it's a rare case where you really have to use getRuntime()
     * instead of getMainNode()
     */
    public AppRuntime getRuntime();

    /**
     * @return the editor associated with this node. 
     * 
     * This method should only be called where it is known that the editor is actually open on this node. If
     * the editor is not open, then null will be returned.
     * 
     * NOTE: this method should only be called in UI code.  If you try to call this in non-UI code, you will 
     * receive an assertion error.
     *  
     * @see AppEditor for more information.
     * 
     */
    public abstract AppEditor getEditor();
    
    /**
     * Get the dependency manager that is used to handle dependencies between
     * objects within the importer component
     */
    public DependencyManager getDependencyManager();

    /**
     * @return the resource that is associated with this node (if any), null if
     *         none
     */
    public IFile getResource();

    /**
     * Insert the indicated child at the indicated index, taking events into
     * account as appropriate (these are the ONLY insert index operations, all
     * of the shifting around of children eventually ends up here)
     */
    public void insert(BaseNode newChild, int index);

    /**
     * Insert this as a child in the list of ALL children
     */
    public void allInsert(BaseNode newChild, int allIndex);

    /**
     * Remove the child at the indicated index, taking event processing into
     * account if needed. Note that the directRemove can mess up the tree if
     * someone is not watching, it's usually best to remove from the parent
     * because then the remove will generate events which will allow remote
     * processes to know that changes have been made to the tree structure
     */
    public void remove(int index);

    /**
     * Remove the indicated child from the list.
     */
    public void remove(BaseNode child);

    /**
     * Remove this node from its parent, taking into
     * account event processing as appropriate
     */
    public void removeFromParent();

    /**
     * Moves this node to newPosition among its parent's children.
     */
    public void move(int newPosition);
    /**
     * Return the child at the indicated index
     */
    public BaseNode getChildAt(int index);

    /**
     * Return the child's name at the indicated index Children are nameless, so
     * we must name them, the disambiguated value (if it's a group) will be
     * returned
     */
    public String getChildNameAt(int index);

    /**
     * These are the qualified, local qualified and local name forms for the child at the same
     * index that getChildAt takes.
     */
    public String getChildQualifiedNameAt(int index);

    public String getChildLocalQualifiedNameAt(int index);

    public String getChildLocalNameAt(int index);

    /**
     * Size of the list behind getChildAt and getIndex. The all-children list has its own count in
     * getAllChildCount.
     */
    public int getChildCount();
    
    /**
     * Return the number of children that are not modifiable
     * (e.g. constant string nodes for enumerations)
     * @return
     */
    public int getReadOnlyChildCount();
    
    /**
     * Read-only children are indexed separately, from 0 to getReadOnlyChildCount() - 1.
     */
    public BaseNode getReadOnlyChildAt(int index);
    /**
     * Counterpart of childrenNoExpandCheck: counts the children without running the expansion
     * check.
     */
    public int getChildCountNoExpandCheck();

    /**
     * Return the index of the indicated child or -1 if none
     */
    public int getIndex(BaseNode child);

    /**
     * Iterate the children of this object
     */
    public Iterator children();

    /**
     * Iterate without checking if the child count needs to be expanded
     * first
     * @return
     */
    public Iterator childrenNoExpandCheck();
    
    /**
     * Array and list forms of the children that children() iterates.
     */
    public Object[] childrenArray();

    public List childrenList();

    /**
     * Iterate the children of this object
     */
    public Iterator allChildren();

    /**
     * Iterate without checking if the child count needs to be expanded
     * first
     * @return
     */
    public Iterator allChildrenNoExpandCheck();
    
    /**
     * Array form of allChildren().
     */
    public Object[] allChildrenArray();

    /**
     * Return the child at the indicated index
     */
    public BaseNode getAllChildAt(int index);

    /**
     * Return the index of the indicated child or -1 if none
     */
    public int getAllIndex(BaseNode child);

    /**
     * Size of the all-children list. Indices from getAllIndex and those given to getAllChildAt and
     * allInsert belong to this list, not to the one behind getChildAt.
     */
    public int getAllChildCount();

    public Iterator getDiagramChildren();

    public Iterator getDiagramAttributes();
    
    /**
     * Make a deep clone of the tree, done in the tree action for copy operations only
     * @return
     */
    public BaseNode cloneTree(int reason);

    /**
     * Clone this node only, ignoring the children
     * @param reason
     * @return
     */
    public Object cloneNode(int reason);
    
    /**
     * Clone that doesn't take depCloneAction
     * @return
     */
    public Object clone();
    
    /**
     * cloneTree cloneNoChildren will call this many times and have it within the
     * context of this clone, so as not to have problems with clones having different
     * versions of the objects
     * 
     * @param reason
     * @return
     */
    public Object cloneNoChildren(int reason);
    
    /**
     * cloneTree will call this appropriately for the special subnodes (typically
     * "entry" nodes off the main node) so they can do any necessary
     * post-processing
     * 
     * @param newReposNode
     * @param level
     */
    public void postCloneFixup(BaseNode newReposNode, int level);

    /**
     * Assign an IDeltaListener
     * @param listener
     */
    public void addListener(IDeltaListener listener);

    /**
     * Get the listener that will receive all events for this object and all
     * descendents
     * 
     * @return null is there is no listener
     */
    public IDeltaListener getListener();

    /**
     * Remove the listener
     * @param listener
     */
    public void removeListener(IDeltaListener listener);

    /**
     * Add a listener that is used to monitor property changes, only used
     * in a few places when a listener creates an object and then monitors
     * changes for the particular object that was created
     * @param listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);
    
    /**
     * Removes a listener added with addPropertyChangeListener.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);
    
    public boolean isAskPropertiesOnAdd();

    public IBaseTree getTree();

    /**
     * Returns the offset from the specified index to take into account
     * the number of deleted nodes in a list so the correct index
     * can be calculated for inserting the node in the correct place
     * 
     * @param index
     * @param indexIsAll
     * @return
     */
    public int getDeletedOffset(int index, boolean indexIsAll);
    
    /**
     * Gets the main node containing this node. If this node is the main node 
     * itself. Can only be called when 1) all nodes have been assigned identifiers.
     * 2) no nodes have been deleted.
     */
    public BaseMainNode getMainNode();

    /**
     * Gets the project node containing this node.
     */
    public IProject getProjectNode();
    
    /**
     * Sets the node representing the project in its repository.
     */
    public void setProjectNode(IProject eclipseProjectNode);
    
    /**
     * Sets the object which will process the actual file operations for this node.
     */
    public void setReposDelegate(ReposDelegate reposDelegate);
    
    /**
     * Gets the object which will process the actual file operations for this node.
     */
    public ReposDelegate getReposDelegate();
    
    /**
     * Gets the ReposDelegate at the main node.
     */
    public ReposDelegate getMainReposDelegate();
    
    /**
     * Determines whether the identifiers for one instance of a master node match the
     * derived node.  This is done to determine whether a match is between two different 
     * versions of the same entity, as opposed to two different entities.
     * @param derivedNode
     * @param context 
     */
    public boolean isIdEqualToDerived(BaseNode derivedNode, CompareTreesContext context);
    
    /**
     * Get the name of the node
     * 
     * @return the (non-qualified) name of the node
     */
    public String getName();

    public String getLocalName();

    /**
     * Rename this node and fire an event, do final name validation checks,
     * if the name is invalid, throw an appropriate exception Use tree
     * actions if at all possible to do this, since it sets the name
     * directly
     * 
     * @param name
     */
    public void setName(String name) throws InvalidNameException;

    /**
     * Qualifies baseName with this node's name index plus qualifyingIndexOffset, as in
     * "item[2]". A node without a parent gets baseName unqualified.
     */
    public String getQualifiedName(String baseName, int qualifyingIndexOffset);
    
    /**
     * Check if new name is OK -- typically to see whether the name will be
     * acceptable for the specific node
     */
    public void checkForDuplicateName(BaseNode child)
        throws DuplicateNameException;

    /**
     * Get the description of the node
     * 
     * @return the description of the node
     */
    public String getDescription();

    /**
     * Sets the description string that is permitted to have multiple lines
     * 
     * @param newDescription
     */
    public void setDescription(String newDescription);

    /**
     * @return the base type node that this derived node is derived from
     */
    public BaseTypeNode getBaseTypeNode();

    /**
     * Changing the base type can be rejected with InvalidNameException, so callers must handle it
     * as they do for setName.
     */
    public void setBaseTypeNode(BaseTypeNode typeNode)
        throws InvalidNameException;

    /**
     * @return this node's type id
     */
    public int getTypeNumber();

    /**
     * @return the name of the help id string
     */
    public String getHelpId();

    /**
     * This tells whether or not to include the children in the tree
     * <p>
     * It can be used when a complex struct with repeatable child elements has
     * more than one child element (sequence) and one of the child elements can
     * be repeated so it acts like the children are repeatable and thus must be
     * added as container of the children. But we don't want to include the
     * children in the tree in the usual fashion, we want to show one element
     * and if there are repeated nodes, we'll add them as elements
     * <p>
     * The optional boolean can be used to prevent the children visual nodes
     * from being exported; the default mode is to export the children.
     * 
     * @return true if the children should be displayed in the tree, false
     *         otherwise
     */
    public boolean isChildrenExported();

    /**
     * Set whether or not to include the children in the tree
     */
    public void setChildrenExported(boolean childrenExported);

    /**
     * Whether or not this node is deleted. At this time, the nature of
     * "deleted" doesn't require a node to be deleted explicitly, this
     * flag is simply used to find out if the node has been deleted
     * previously or not
     * @return true if this node is currently deleted false otherwise.
     */
    public boolean isDeleted();

    public void setDeleted(boolean isDeleted);

    public boolean canDelete();

    public boolean isRetainThisDeletedNode();

    public boolean isRetainDeletedNodes();

    public boolean isAllowOpen();

    /**
     * Determines if this node will show the properties dialog instead of a simple
     * page open when opened
     * @return
     */
    public boolean isOpenShowsProperties();

    /**
     * Returns the checksum associated with this node.
     * 
     * @param context the context to use for exporting to XML -- can be null itf this node's
     * 				  checksum is valid and the checksum code is used
     */
    public String getChecksum(ImportExportContext context) throws IOException;

    /**
     * Sets the checksum associated with this node.
     */
    public void setChecksum(String checksum);

    /**
     * Indicates whether checksum is valid for the node. If it is not, we will need to recalculate it via the 
     * calcChecksum method.  Changes to a node that could affect other node's checksums
     * should set this value to false -- the checksum validation should then handle fixing
     * the checksum later.
     */
    public boolean isChecksumValid();
    public void setChecksumValid(boolean checksumValid);

    /**
     * Calculates the checksum associated with this node.  Does a complete
     * recursive calculation to get all the residue
     */
    public void calcChecksum(ImportExportContext context) throws IOException;

    /**
     * Returns the incarnation associated with this node. Indicates how many
     * changes have occurred on this node or its subnode. This can be used to see
     * whether/how many chnages have occurred on a main node.
     */
    public int getIncarnation();

    public void setIncarnation(int incarnation);

    public void uiOpen();

    /**
     * validationFlags holds VAL_ bits such as VAL_FORCE or VAL_SILENT.
     */
    public void uiValidate(int validationFlags);

    /**
     * causingActivity is an ACT_ code of BaseExecutionStatus, for the activity that caused the
     * validation.
     */
    public void uiValidate(int validationFlags, BaseMainNode mainNode,
        int causingActivity);

    /**
     * Takes a BaseExecutionStatus, which can collect several individual statuses.
     */
    public void uiValidate(int validationFlags, BaseExecutionStatus status);

    /**
     * Called when a file that is referenced by this object has moved This
     * objects should update its references appropriately
     * 
     * @param movedFile
     */
    public void referencedNodeModified(IFile movedFile);

    /**
     * Perform the cut operation
     */
    public void uiCut(IBaseTree tree);

    public void uiCut(IBaseTree tree, TreeActionComposite parentAction);

    public void uiCopy(IBaseTree tree);

    /**
     * Paste the indicated elements to the indicated parent node
     */
    public void uiPaste(IBaseTree tree);

    public void uiPaste(IBaseTree tree, TreeActionComposite parentAction);

    /**
     * transferAction is an int matching the TRANSFER_ bit values.
     */
    public void uiPaste(IBaseTree tree, int position);

    public void uiPaste(BaseNode node, int index, int transferAction,
        TreeActionComposite parentAction);

    /**
     * Ask the user for a list of objects to paste, then perform the
     * appropriate transfer (copy or move), insert a parent node if necessary
     * for incompatible combinations (interrogate the paste list to find
     * types other than the allowed type) the parent might involve
     * attributes. Currently does not allow "peel off" of incompatible
     * objects, does the complete insert of the new node and the objects to
     * insert under that node.
     */
    public void uiPasteParent(IBaseTree tree);

    /**
     * Delete the indicated elements (if currently known, otherwise the
     * selected elements in the tree will be used)
     */
    public void uiDelete(IBaseTree tree);

    public void uiDelete(TreeActionComposite parentAction);

    public void uiDelete();

    public void uiProperties();

    public void uiProperties(TreeActionComposite parentAction);

    public void uiProperties(IBaseTree tree);

    public void uiProperties(IBaseTree tree, PropertyResultListener listener);

    public void uiHelp(IBaseTree tree);

    /**
     * Open the indicated object for editing
     */
    public void doOpen();

    public void setupTreeRootForAdd(IBaseTree tree);

    /**
     * Perform the cut operation This function does all of the work of
     * cutting, however should generally not be envoked directly, it's
     * usually best to do indirectly using TreeAction where all of the
     * processing for events and undo/redo are taken care of
     */
    public void doCut(IBaseTree tree, TreeActionComposite parentAction);

    /**
     * Do the copy for the indicated objects. Does not require assignment of
     * childnames.
     */
    public void doCopy(IBaseTree tree);

    /**
     * Return the object that is to be used for the start of the copy. This
     * is for the file case, to handle the situation where the user copies
     * one of the file objects.
     * <p>
     * The return of this is then used for doPaste(), it is also used for
     * allowsPaste table.
     * <p>
     * It is used for allowsPaste and doPaste only, no other function calls
     * this code.
     * 
     * @param orig
     * @return 
     */
    public BaseNode getStartMoveCopyNode(BaseNode orig);

    /**
     * Paste the indicated elements to the indicated parent node. This paste
     * function does all of the work of pasting, however should generally not
     * be envoked directly, it's usually best to do indirectly using
     * TreeAction where all of the processing fo events and undo/redo are
     * taken care of
     */
    public void doPaste(IBaseTree tree, int position,
        TreeActionComposite parentAction);

    /**
     * When pasting to a tree where the index of the paste has been
     * specified, calculate the node to use as the basis of the naming of
     * the compatible node that will be inserted
     * @param tree
     * @param node
     * @return The node whose name will be used for the compatible name
     */
    public BaseTypeNode getNodeTypeAfterPaste(IBaseTree tree, BaseNode node);

    public void setupTreeActionForPaste(TreeAction treeAction,
        BaseNode sourceNode, BaseNode origSourceNode, int transferAction);

    public boolean afterSearch(boolean currentlyDeleted);

    /**
     * Delete this item and all children, does not require assignment of
     * childnames.
     */
    public void doDelete(IBaseTree tree);

    /**
     * Counterpart of doDelete. Per the move() comment, undelete is what finishes a pending move,
     * while undo cancels it.
     */
    public void doUnDelete();

    /**
     * Works on the given node list rather than the current tree selection.
     */
    public void doSelectionDelete(IBaseTree tree, List nodes, boolean allSelected);

    public void doSelectionCopy(IBaseTree tree, List nodes);

    public void doSelectionCut(IBaseTree tree, List nodes);

    /**
     * This is for help that can't be accomplished by a simple dialog
     */
    public void doHelp(IBaseTree tree);

    /**
     * Log that the current object is being closed
     */
    public void doClose();

    public boolean isVisible();

    public BaseNode getFirstVisible();

    /**
     * Read-only and modifiable visible children come back as separate lists.
     */
    public List getReadOnlyVisibleChildren();
    public List getVisibleChildren();

    /**
     * Nearest ancestor in the visible tree, the one getVisiblePath steps through, where choices
     * and sequences are left out.
     */
    public BaseNode getVisibleParent();

    /**
     * Calculates the xpath path name of the current node, this name does
     * not include the main node, the name in the reference file to the
     * entity that is currently selected
     */
    public String getXpathName(Map nsNodeMap, int options, int qualifyingIndexOffset);

    /**
     * Used to fill in paths to the destination (after the current invisible
     * node type change) so if for instance we are within a complextype, and
     * we need to move up a level because the changed node is not visible, we
     * generate "../" to get to the parent of this node. Takes the visible
     * position of this node into account because the node that has changed
     * might be multiple levels up
     * <p>
     * Generates connections like "[lcaPrefix]/foo/@x" if the name is not
     * qualified or it is the root (this happens when the path goes up to the
     * top and down again) if qualified: "*[local-name()='start']"
     * 
     */
    public String getVisibleXpathToAncestor(BaseNode ancestor, Map nsNodeMap,
        int options);

    /**
     * The HandleQualifier overloads let the caller decide per node whether a name is unqualified
     * and what qualifier text to add.
     */
    public String getVisibleXpathToAncestor(BaseNode ancestor, Map xpathNames,
        int xpathMode, HandleQualifier qual);

    /**
     * Starts from a TreePath instead of from this node and an ancestor.
     */
    public String getVisibleXpathToAncestor(TreePath startPath,
        Map xpathNames, int xpathMode, HandleQualifier qual);

    /**
     * List forms of getVisibleXpathToAncestor.
     */
    public List getVisibleXpathListToAncestor(BaseNode ancestor, Map nsNodeMap,
        int options);

    public List getVisibleXpathListToAncestor(BaseNode ancestor, Map xpathNames,
        int xpathMode, HandleQualifier qual);

    /**
     * Called when a string that is edited in the tree actually changes.
     * This synchronizes the display with persistent object(s)
     */
    public void treeStringModified();

    public void treeCellModified();

    /**
     * flags are the MODIFIED_ bits. For example, MODIFIED_PASTE | MODIFIED_NOT_DIRTY is 5.
     */
    public void modified(int flags);
    
    /**
     * Call modified, but if the tree editor is open, store this tree editor
     * so the changes can be saved at an opportune point in time
     */
    public void modifiedAndConditionalSave();
    
    /**
     * @return the user property descriptors that has been added to this node.
     */
    public UserPropertyDescriptor[] getUserPropDescs();
    
    /**
     * Sets the user property descriptors used to edit the user properties
     */
    public void setUserPropDescs(UserPropertyDescriptor[] desc);
    
    /**
     * Set the user properties associated with this node into this object
     * 
     * @param props
     */
    public void setUserProps(HashMap props);

    /**
     * Gets the user properties associated with this node
     * 
     * @return
     */
    public HashMap getUserProps();

    /**
     * Set/change an existing user properties associated with this node
     * 
     * @param name 
     * @param value 
     */
    public void setUserProp(String name, String value);

    /**
     * Gets the value of the user properties associated with this node
     * 
     * @return the property value 
     */
    public String getUserProp(String name);

    /**
     * @return the names of the properties associated with this node (could size 0) 
     */
    public Iterator getUserPropNames();

    /**
     * @return the object property descriptors used to populate the property view for this node
     */
    public PropertyDescriptor[] getPropertyDescriptors();

    /**
     * Declares a checked Exception, so every caller must catch or rethrow it.
     */
    public void setProperty(String propertyName, Object propertyValue)
            throws Exception;

    /**
     * Read side of setProperty, keyed by the same property name.
     */
    public Object getProperty(String propertyName);

    /**
     * @return the class to use to create this form, used by the properties view
     */
    public Class getFormClass();

    /**
     * @return the ActionForm instance for this object
     */
    public BaseForm getForm();
    
    public void directImport(InputStream is) throws IOException;

    public void exportToXml(Writer writer) throws IOException;

    public void exportToXml(Writer writer, int flags) throws IOException;

    /**
     * Return the XML as a string
     */
    public String exportToXmlString() throws IOException;

    /**
     * Return the XML as a string, indented to make it more readable
     * @param exportChildren whether the children are exported too
     */
    public String exportToPrintableXmlString(boolean exportChildren) throws IOException;

    public void exportToCsv(Writer writer) throws IOException;

    /**
     * Convert to a comma separated value (csv) file, used at the top of the
     * tree
     */
    public void exportToCsv(Writer writer, String pathPrefix, boolean exportKids)
        throws IOException;

    public void exportToCsvDiff(Writer writer, BaseNode otherNode) throws IOException;

    public void exportToZip(File file) throws IOException;

    public void exportToJava(int indent, IPath packagePath, String packageBase,
        Writer writer) throws IOException;

    /**
     * Each dump has a String form and a StringBuffer form that appends to a buffer the caller
     * supplies.
     */
    public String dumpToXml();

    public void dumpToXml(StringBuffer buf);

    public String dumpAllToXml();

    public void dumpAllToXml(StringBuffer buf);

    public String dumpToTree();

    public void dumpToTree(StringBuffer buf, int indent);

    public String dumpToFunction();

    public void dumpToFunction(StringBuffer buf);

    public boolean isRoot();

    public int getLevel();

    public boolean hasDescriptions();

    public int getMaxDepth();

    public int getTotalChildCount();

    public int getPositionInParent();

    public BaseNode findChildByType(int typeNumber);

    public BaseNode findChildByType(BaseTypeNode typeNode);

    public BaseNode findChildByName(String name);

    public BaseNode findChildByNameReadOnly(String name);
    
    public BaseNode findChildByQualifiedName(String name);

    public BaseNode findChildByLocalQualifiedNameIgnoreCase(String name);

    public BaseNode findChildByPath(String path);

    public BaseNode findChildByPath(IPath path);

    public BaseNode findChildByPath(String path, boolean useLocalName);

    public String getPathToAncestor(BaseNode ancestor);

    public boolean hasMultipleWithSameName();

    public TreePath getTreePathToNode(BaseNode node);

    /**
     * getFullIdentifyingPath extends this path with the project and the main object file name.
     */
    public String getIdentifyingPath();

    /**
     * Return the "visible" path (nodes that present the tree data without
     * complex elements such as choices and sequences)
     */
    public String getVisiblePath();

    /**
     * Return the full path that uniquely identifies a node even possibly
     * across multiple schemas. This is
     * &projectName/mainObjectFilename/{nodenum}nodename{nodenum}nodename...'
     */
    public String getFullIdentifyingPath();

    public String getPathToRoot();

    public String getPathToRoot(char sep);

    public void appendNodeIndex(StringBuffer ret, char openChar, char closeChar);

    /**
     * Calculates and return the index of the node within this objects
     * parent. The index is calculated using the names of the nodes.
     * <p>
     * This calculation is used in CSV (comma separated values) displays.
     * 
     * @return the index of the node (if there were multiple siblings with
     *         the same name) in the parent, 0 if this is not supported or
     *         required
     */
    public int getNodeNameIndex();

    /**
     * Uses the base type node comparator to get the ordering
     */
    public int getNodeNameIndexUsingComparator();

    /**
     * Tree path counterpart of getVisiblePath, built from visible nodes only.
     */
    public TreePath getVisibleTreePathToRoot();

    public TreePath getTreePathToRoot();

    public TreePath getTreePathToAncestor(BaseNode ancestor);

    public TreePath getTreePathToAncestor(BaseNode ancestor,
        NodeIncludeCheck check);

    public boolean isAncestorOf(BaseNode descendent);

    public BaseNode getSharedAncestor(BaseNode other);

    public boolean isFollowingSibling(BaseNode olderSibling);

    public boolean follows(BaseNode node);

    public void addNodesChildren(BaseNode child);

    public void fireAdd(int position);

    public BaseNode getPropertiesNode();
    
    public void doProperties(IBaseTree tree, PropertyResultListener listener, TreeActionComposite parentAction);
    
    /**
     * Determines whether a paste of the indicated node(s) to this container is allowed 
     * @throws PasteException context data is filled in, throws an exception with details of the error
     */
    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate, int transferAction) 
            throws PasteException;
    
    /**
     * Overload without parentAction. Both forms declare PasteException.
     */
    public void doPaste(IBaseTree tree, BaseNode sourceNode, int transferAction, int position, String newName) throws PasteException;
    public void doPaste(IBaseTree tree, BaseNode sourceNode, int transferAction, int position, String newName,
            TreeActionComposite parentAction) throws PasteException;
    public BaseNode doPasteParent(IBaseTree tree, BaseNode sourceNode, int transferAction, TreeActionComposite parentAction) throws PasteException;
    
    /**
     * Determines whether a drop of the indicated node(s) at this position is allowed.
     */
    public boolean isDropAllowed(IBaseTree tree, BaseNode sourceNode, int transferAction);
    
    /**
     * Determines whether a paste of the indicated node(s) is allowed at the indicated node
     */
    public boolean isPasteAllowed(IBaseTree tree, List<BaseNode> pasteNodes, int transferAction);
    
    /**
     * Doing things that are UI related after a drop happended -- typically
     * show the dialog for entering the name
     */
    public void uiDrop(IBaseTree tree, BaseNode sourceNode, int transferAction,
        int position, boolean parent) throws PasteException;
    
    /**
     * Determines how data transferred from a specified parent is handled, whether the node should 
     * be moved, copied to the parent's parent as a new child, or the like based on 
     * user input.  This is an API for UI interaction
     * 
     */
    public int getPreferredTransferAction(IBaseTree tree, int transferAction, BaseNode child);

    /**
     * If allowsPaste returns a exception, catch the exception and fill in the blanks
     * with various context information, typically trees and nodes
     * 
     * @param pasteNode
     * @param pe
     */
    public PasteException makePasteExceptionContext(BaseNode pasteNode, PasteException pe);
    
    public void uiSelect(IBaseTree tree);
    
    /**
     * Figure out what is the "best" way to open the node. 
     * The default is the check the nodes type node and that's how the rest of this code operates,
     * but call this method to deviate from this default behavior for tree population,
     * menu control, etc.
     * 
     * @param tree
     */
    public void uiExpand(IBaseTree tree, int flags);
    
    /**
     * This code is executed after a node has been created via tree action and
     * has been fully parsed, the children are it as well
     */
    public void created(TreeActionCommon treeAction);

    /**
     * This method is executed when a node is added (second or greater)
     * times. It is called after created() is called the first time an object
     * is added, in other words when a node toggles from !retainDeletedNode
     * to retainDeletedNode, this function is not called. This method of
     * course is only executed when retainDeletedNode is true until at some
     * point until it goes false.
     */
    public void recreated();

    /**
     * This method is called after a drop or paste operation is successful
     * and relevant dialog boxes executed
     */
    public void pasted();

    /**
     * This method is called *before* the delete operation and the
     * corresponding events have occured
     * 
     * The purpose of this is to do secondary deletes of nodes that are
     * dependant on this node. The calculation of dependacy should be
     * maintained by this method.
     */
    public void beforeDelete(TreeActionCommon treeAction);

    /**
     * This method is called *after* the delete operations and the
     * corresponding events have occured
     */
    public void afterDelete(BaseNode parent, TreeActionCommon treeAction);

    /**
     * This method is executed when a node is deleted when not being part of a tree action
     * call nodeDelete(treeAction) if processing part of a tree action
     */
    public void nodeDelete();

    /**
     * This method is executed when a node is deleted
     */
    public void nodeDelete(TreeActionCommon treeAction);
    
    /**
     * This method is executed when a node is deleted after its children have been deleted,
     * use this if you have to look at *all* the children as part of your delete
     */
    public void nodeDeleteAllChildren(TreeActionCommon action);

    /**
     * This method is executed when a node is inserted directly-- no tree
     * action involved
     * 
     * @param parent
     * @param tree
     * @param position
     */
    public void nodeInsert(BaseNode parent, IBaseTree tree, int position);

    public void nodeInsert(BaseNode parent, IBaseTree tree, int position, int options);

    /**
     * This method is executed when a node is inserted
     * @param treeAction
     * @param parent
     * @param options
     */
    public void nodeInsert(TreeAction treeAction, BaseNode parent, int options);

    /**
    * Returned to be used in displaying the object in the tree
    * 
    * @return the text to use in displaying this object in the tree
    */
    public String treeDisplayString();

    /**
     * Returns the text to use in displaying the node path in the viewer.
     * Unless the subclass is just using the default implementation,
     * this method is likely being called to return xpath string
     * 
     * @return the text to use in displaying this node path in the viewer
     */
    public String pathDisplayString();

    /**
     * Returns the text to use in displaying the node in lists. Can be called to do
     * things like getting the name and delimiting it with brackets
     * <p>Can be used by IBaseNode container object. In such cases, normally it is 
     * overridden to delegate to forwarded object to do the work. Can also be used 
     * when the node needs to be returned in a list.
     * 
     * @return the text to use in displaying this node path in the viewer
     */
    public String listDisplayString();

    /**
     * Returns type and name to be displayed for this node in the viewer
     *
     * @return type and neme string in the format: <Type> Name
     */
    public String typeAndNameDisplayString();

    /**
     * @return the string to use for the connection (link) between two nodes in a diagram,
     * usually blank except when it involves a Choice
     */
    public String linkLabelString();

    /**
     * @return the string to use for the entire node in a diagram
     */
    public String toString();

    public boolean isCopyUtilityNeeded();

    /**
     * This is a setter used for cloning. It sets the dependency manager
     * pointer to keep parent and children synchronized to the same referenced nodes
     */
    public void updateParentGroupAndDataType(int transferAction, BaseNode sourceNode);
    
    /**
     * Do fixup to the expressions on a node after cloning
     */
    public void postCloneFixupExpr(BaseNode pastedNode);
    
    
    /**
     * Certain steps in data transfer (paste, drop, etc.) necessitate disabling expression validation 
     * for a period of time to avoid invoking the validation mechanism (including creating expressions 
     * and filters) when building objects just to throw them away and re-build them based on 
     * user data (new child index or namespace).
     */
    public void setDisableExprValidation(boolean disable);
    
    /**
     * Read side of setDisableExprValidation. It is true while expression validation is switched
     * off during a transfer.
     */
    public boolean isDisableExprValidation();

    /**
     * Strategy passed as qual to getVisibleXpathToAncestor and its list form. The xpathNames map
     * is the same one those methods receive.
     */
    public static interface HandleQualifier {
        /**
         * True when currNode's name is written without a qualifier.
         */
        public boolean isUnqualified(BaseNode currNode);
        /**
         * Returns the qualifier text for a step under parent.
         */
        public String addQualifier(BaseNode parent, Map xpathNames);
    }
}
