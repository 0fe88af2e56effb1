package com.valtano.base;

import com.valtano.base.editor.EditorIdProvider;
import com.valtano.util.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a type of node in the tree.
 * 
 */
public class BaseTypeNode extends BaseNodeImpl
{

	private static final Logger _log = LoggerFactory
			.getLogger(BaseTypeNode.class);
	
	// The extension for the main files
	public static final String MAIN_NODE_SUFFIX = "xml";
	/**
	 * ".xml". Every suffix check and strip in this class uses this value.
	 */
	public static final String SUFFIX_WITH_DOT = "." + MAIN_NODE_SUFFIX;

	protected String _shortName;

	/**
	 * The subordinate node types allowed for this node.
	 */
	protected List<BaseTypeNode> _allowedSubordinateTypes;

	/**
	 * The subordinate node types that can be simply created from the menu.
	 */
	protected List<BaseTypeNode> _createSubordinateTypes;

	/**
	 * The subordinate node types that are automatically added to newly minted
	 * nodes of this type.
	 */
	protected List<BaseTypeNode> _autoAddTypes;

	/**
	 * The subordinate node types that cannot be dropped on this node type.
	 */
	protected List<BaseTypeNode> _dragTypes;

	/**
	 * If true, don't allow this to show up in the tree. (Usually used when this
	 * has something to do with projects).
	 */
	protected boolean _invisible;

	protected NodeTypeFactory _factory;

	protected AppRuntime _runtime;

	protected int _capCategory;

	protected Class _nodeInterface;

	// The nodeClass before we've materialized it using the context
	// class loader
	protected String _nodeClassString;
	protected Class _nodeClass;
	// The constructor that is used to create nodes of this type
	protected Constructor _nodeClassConstructor;
	
	// Indicates that the displayed name of the object (when
	// exported) is the class.
	protected boolean _exportClassName;

	// If you do not wish to use the default form (determined by the
	// capCategory, then use a custom form here.
	protected Class _formClass;
	
	protected BaseGuiHandler _guiHandler;
	
	// If not null, instantiate a GuiHandler from this class
	protected Class _guiHandlerClass;
	
	// If true, the GUI auto-updates will occur during suppression
	// This should be used with care.
	protected boolean _updateGuiDuringSuppression;
	
	// If not null points to the resource directory
	// for the nodes of this type
	protected String _repositoryType;

	// If true, the object should be imported directly from the string
	// URN (e.g. WSDL) - it should not be materialized into a repository
	protected boolean _directImport;
	
	// If true the object is stored in the actual repository
	// storage, not the file system.
	protected boolean _storedInRepository;

	// The editorID for this type
	protected String _editorId;

	// The editor id provider for this type
	protected EditorIdProvider _editorIdProvider;

	protected String _helpId;

	protected Class _newWizardExecutor;
	protected String _newWizardCommandId;

	// If true, this type appears on the toolbar
	protected boolean _onToolbar;

	/**
	 * Used primarily for menu maintenance.
	 */
	protected boolean _typeExported;

	// If true, this can have a main node
	protected boolean _hasMainNode;

	// If true, this is a FOLDER
	protected boolean _isFolder;

	// If true, this is a main node
	protected boolean _isMainNode;

	// If true, the tree will always proactively set the main node
	// for this node. Otherwise it will use the search mechanism
	// to find the main node.
	protected boolean _autoSetMainNode;

	// If true, open on expansion, OPEN needs to handle whatever
	// open means, and the node needs to be visible
	protected boolean _openOnExpand;

	// Sequential code number of this type
	protected int _typeNumber;

	// The name of this type before it was renamed
	protected String _oldTypeName;

	// Controls whether the type name can be changed for the node
	protected boolean _typeNameInProperties;

	// Treated as a constant
	protected Object[] _typeArray;

	protected String _iconName;

	protected int _iconNumber;
	
	protected int _newIconNumber;

	// These control the capabilities for the type, see BaseNode.getCapability
	// for more info
	protected boolean _allowOpen;
	protected boolean _allowDelete;
	protected boolean _allowExportXml;
	protected boolean _allowExportCsv;
	protected boolean _allowExportCsvDiff;
	protected boolean _allowExportZip;
	protected boolean _allowValidate;
	protected boolean _allowImport;
	protected boolean _allowProperties;
	// The cut here cuts the node and all its children
	protected boolean _allowCut;
	protected boolean _allowCopy;
	protected boolean _allowPaste;
	protected boolean _allowDiagram;
	protected boolean _allowReports;

	protected boolean _askPropertiesOnAdd;

	// If true, the entire object will be saved if the properties are changed
	// (e.g. using the Maven form)
	protected boolean _saveOnPropModification;

	// If true, the names of subordinate objects (or siblings, depending on how
	// the legacy isMemberOfAggregate was used) must be unique
	protected boolean _childrenMustBeUnique;

	protected boolean _childrenOrdered;

	protected boolean _retainDeletedNodes;

	// Supply an initial name
	protected String _initialNodeName;

	// Display name for nodes of this type
	protected String _displayNodeName;
	/**
	 * Action that requires completion of editing before being added to history.
	 * An example of this is 'create new' where the new object needs to have the
	 * names entered before it can be considered 'created'.
	 */
	protected TreeAction _actionAwaitingCompletion;

	protected boolean _searchObject;

	// Indicates that the node should be loaded/selected in the
	// tree when selected. Is only meaningful when
	// _openOnExpand is true
	protected boolean _loadNodeOnSelection;

	// Can objects of this type be compressed
	protected boolean _allowObjectCompression;
	
	/**
	 * Static, so a single listener serves every type and every runtime in the class loader.
	 */
	protected static MainNodeListener _mainNodeListener;

	public static void setMainNodeListener(MainNodeListener l) {
		_mainNodeListener = l;
	}	
	
	public static MainNodeListener getMainNodeListener() {
		return _mainNodeListener;
	}

	// Used with the listManager when params have to be saved
	public final static boolean SAVE_PROPERTIES = true;

	/**
	 * The type registers itself with the type manager before its lists exist, so the manager can
	 * see a partly built type. When the type of types is not registered yet, the base type stays
	 * unset.
	 */
	public BaseTypeNode(AppRuntime runtime, int targetType, String name)
	{
		_runtime = runtime;
		setTypeNumber(targetType);
		setName(name);
		setIconName(name);

		_runtime.getNodeTypeManager().setType(targetType, this);
		_oldTypeName = _runtime.getNodeTypeManager().getOldTypeName(targetType);

		// The type of type nodes
		final BaseTypeNode typeType = _runtime.getType(NodeTypeManager.TYPE);
		if (typeType != null) {
			setBaseTypeNode(typeType);
		}

		_allowedSubordinateTypes = new ArrayList<BaseTypeNode>();
		_createSubordinateTypes = new ArrayList<BaseTypeNode>();
		_autoAddTypes = new ArrayList<BaseTypeNode>();
		_dragTypes = new ArrayList<BaseTypeNode>();
		setTypeExported(true);
		setTypeNameInProperties(true);
		// A one-element argument array holding this type, used for every reflective constructor
		// call.
		_typeArray = new Object[] { this };

		// Both icon numbers stay at -1 until they are set.
		_iconNumber = -1;
		_newIconNumber = -1;
	}

	public BaseTypeNode(AppRuntime runtime, int targetType, String name,
			String shortName)
	{
		this(runtime, targetType, name);
		setShortName(shortName);
	}

	//
	// ACTION ROUTINES 
	//
	public BaseMainNode createMainNode(IProject project, IPath path)
	{
		return createMainNode(project, path, true);
	}

	public BaseMainNode createMainNode(IProject project, IPath path,
			boolean addToUndoState)
	{
		return (BaseMainNode) fullCreateNode(project, path, null, null, null,
				addToUndoState, null);
	}

	public BaseMainNode createMainNode(IProject project, IPath path,
			TreeActionComposite cAction)
	{
		return (BaseMainNode) fullCreateNode(project, path, null, null, null,
				false, cAction);
	}

	/*
	 * If passing in clsNode, the path segments beyond the project MUST refer to
	 * a file, not a directory, it should refer to the name of the file, without
	 * suffix.
	 */
	public BaseMainNode createMainNode(IProject project, IPath path,
			Class clsNode, TreeActionComposite cAction)
	{
		return (BaseMainNode) fullCreateNode(project, path, null, null, clsNode,
				false, cAction);
	}

	public BaseMainNode createMainNode(IProject project, IPath path,
			Class clsNode, boolean addToUndoState)
	{
		return (BaseMainNode) fullCreateNode(project, path, null, null, clsNode,
				addToUndoState, null);
	}

	public BaseNode createNode(final BaseNode parentNode, final String nodeName)
	{
		return createNode(parentNode, nodeName, true);
	}

	public BaseNode createNode(final BaseNode parentNode,
			final String nodeName, boolean addToUndoState)
	{
		return fullCreateNode(null, null, parentNode, nodeName, null,
				addToUndoState, null);
	}

	public BaseNode createNode(final BaseNode parentNode,
			final String nodeName, TreeActionComposite cAction)
	{
		return fullCreateNode(null, null, parentNode, nodeName, null, false,
				cAction);
	}

	/**
	 * Shared path for every create overload. Exactly one of path and parentNode drives the work: a
	 * non-null path makes a main-node action, otherwise a child-node action under parentNode. The
	 * new node comes from the action after it has run, so it can be null if the action did not
	 * produce one.
	 */
	protected BaseNode fullCreateNode(IProject project, IPath path,
			BaseNode parentNode, String nodeName, Class clsNode,
			boolean addToUndoState, TreeActionComposite cAction)
	{
		TreeAction action;

		// Path rules, by example. An empty path is rejected. An absolute "/proj/defs/a" takes
		// "proj" as the project when none was passed and keeps "defs/a". A relative "a/b", with a
		// repository type of "defs", becomes "defs/a/b". The last segment ("a" or "b") is always
		// used as the node name, so any nodeName passed in is ignored here.
		if (path != null) {
			// Need to canonify the path
			if (path.segmentCount() == 0) {
				throw new InvalidNameException(
						Messages.BaseTypeNode_NameEmpty, InvalidNameException.NAME_IS_EMPTY);
			}
			// Path might be absolute, but for creating a main node,
			// it must be relative to the root of the repository
			// (the first segment is ignored if it was absolute)
			if (path.isAbsolute()) {
				if (project == null) {
					// Then the first segment must be the project
					project = getRuntime().findProject(path.segment(0));
				}
				path = path.removeFirstSegments(1);
			} else {
				// Otherwise the first segment needs to match the
				// repository type of this type
				path = new Path(getRepositoryType()).append(path);
			}

			// Falls back to the current project only after an absolute path has had its chance to
			// name one.
			if (project == null) {
				project = getRuntime().getCurrentProject();

			}
			if (project == null) {
				throw new IllegalArgumentException(
						Messages.BaseTypeNode_ProjectNotSpecified);
			}

			nodeName = path.lastSegment();
			action = createMainNodeAction(project, path, clsNode, nodeName,
					null);
		}
		else {
			action = createNodeAction(parentNode, nodeName, null);
		}
		// When a composite is given, the composite owns undo. Forcing addToUndoState to false
		// stops this step from also being recorded on its own.
		if (cAction != null) {
			addToUndoState = false;
			cAction.add(action);
		}
		action.doAction(addToUndoState);
		return action.getNewNode();
	}

	/**
	 * The first segment of fullPath is the project name and is not part of the stored path. For
	 * example, "/proj/dir" with name "n" gives project "proj" and path "dir/n". A null name leaves
	 * the path unchanged.
	 */
	public TreeAction createMainNodeAction(IPath fullPath, Class clsNode,
			String name, String actionTitle)
	{
		IPath path = fullPath.removeFirstSegments(1);
		IProject project = getRuntime().getWorkspaceRoot().getProject(
				fullPath.segment(0));
		if (name != null) {
			path = path.append(name);
		}
		return createMainNodeAction(project, path, clsNode, name, actionTitle);
	}

	public TreeAction createMainNodeAction(IProject project, IPath path,
			Class clsNode, String name, String actionTitle)
	{
		// We do not want to save the full path, make it relative to
		// the project root
		IPath rootPath = ResourceHelper.getProjectRootPath(project, getRuntime());
		// The path is stored under the project's root path from ResourceHelper, so callers pass it
		// relative to that root, not to the workspace.
		path = rootPath.append(path);

		if (_log.isDebugEnabled())
			_log.debug("creating node of type: " + this + " project/path: "
					+ project + " " + path);
		if (actionTitle == null) {
			actionTitle = NLS.bind(Messages.BaseTypeNode_Create, getName());
		}
		// Main node creation action
		TreeAction action = getRuntime().createTreeAction(actionTitle, TreeAction.CREATE_MAIN);
		action.setProject(project);
		action.setPath(path);
		action.setLabel(actionTitle);
		action.setNodeClass(clsNode);
		action.setNodeName(name);
		action.setTargetNode(this);

		return action;
	}

	public TreeAction createNodeAction(final BaseNode parentNode,
			final String objName, String actionTitle)
	{
		if (_log.isDebugEnabled()) {
			_log.debug("creating node of type: " + this + " parent: "
					+ parentNode);
		}

		if (actionTitle == null) {
			actionTitle = NLS.bind(Messages.BaseTypeNode_Create, getName());
		}

		// Node add action
		TreeAction action = getRuntime().createTreeAction(actionTitle, TreeAction.CREATE_CHILD);
		if (parentNode != null) {
			action.setTree(parentNode.getTree());
		}

		action.setParentNode(parentNode);
		action.setLabel(actionTitle);
		action.setNodeName(objName);
		action.setTargetNode(this);

		return action;
	}

	public TreeAction createChildNode(IBaseTree tree, BaseNode parent,
			String nodeName, int options)
	{
		return createChildNode(tree, parent, nodeName, options, true);
	}

	public TreeAction createChildNode(IBaseTree tree, BaseNode parent,
			String nodeName, int options, boolean addToUndoRedoState)
	{
		return createChildNode(tree, parent, -1, nodeName, options,
				addToUndoRedoState);
	}

	/**
	 * An insertLocation below zero leaves the insert location unset, so the action chooses its own
	 * position. The two shorter overloads pass -1.
	 */
	public TreeAction createChildNode(IBaseTree tree, BaseNode parent,
			int insertLocation, String nodeName, int options,
			boolean addToUndoRedoState)
	{

		String actionName = null;
		actionName = NLS.bind(Messages.BaseTypeNode_Create, this);
		TreeAction action = createNodeAction(parent, nodeName, actionName);
		action.setTree(tree);
		action.addOption(options);
		if (insertLocation >= 0) {
			action.setInsertLocation(insertLocation);
		}
		action.doAction(addToUndoRedoState);

		// We need to tell the GUI about the new node so it can show the
		// new name and start editing
		finishCreateNode(action.getNewNode());

		return action;
	}

	/**
	 * Finishes the creation of a node - i.e. the node name has been specified,
	 * now finish up the creation - show the GUI so it can be edited.
	 * 
	 * @param node
	 */
	public void finishCreateNode(BaseNode node)
	{
		// If not got a name, abort the whole thing - this is because they
		// canceled the entry of the name ( or got an exception)
		if (node.getName() == null) {
			return;
		}
		// We add this in the redo path to the history so if there is
		// an exception, we don't put a node in the history that really
		// didn't make it. And do it before we start edit so that the
		// the selection is not on the node so the context menus do not
		// appear.
		if (getEditor() != null) {
			getEditor().finishCreateNode(node);
		}
		node.modified(0);

		// The action parked by doAction while the name was being edited enters history only here,
		// exactly once, and is then cleared.
		if (_actionAwaitingCompletion != null) {
			_actionAwaitingCompletion.addToHistory();
			_actionAwaitingCompletion = null;
		}
		if (node.isReposNode() && node.getName() != null
				&& getEditor() != null && node.isAllowOpen()) {
			node.uiOpen();
		}
	}

	public void cancelCreateNode(BaseNode node)
	{
		// The pending action never reached history, so dropping the reference is enough. The node
		// itself still has to be deleted.
		if (_actionAwaitingCompletion != null) {
			// We never added it to the state, so just clear the state
			_actionAwaitingCompletion = null;
		}
		node.nodeDelete();
	}

	/**
	 * Get the execution engine for actions on this type of object.
	 */
	@Override
	public AppRuntime getRuntime()
	{
		return _runtime;
	}

	/**
	 * If the project exists in a shutdown state where references have been
	 * removed, restore them.
	 * 
	 * @param resource
	 * @throws CoreException
	 * @return returns the main node for this resource
	 */
	public BaseMainNode setupPersistentProps(IResource resource, boolean save)
			throws CoreException
	{
		if (_log.isDebugEnabled()) {
			_log.debug("setupPersistentProps: " + resource);
		}

		// The resource is treated as an IFile. Any failure, a wrong resource kind included, is
		// logged and yields null rather than an exception.
		try {
			BaseMainNode node = getRuntime().findMainNode((IFile) resource,
					null, AppRuntime.SUPPRESS_ERROR_DIALOG);
			if (node == null) {
				return null;
			}

			Set refedNodes = new HashSet();
			node.getReferencedNodes(refedNodes, true);

			// Reference info is always written, so a file with no references left stores none.
			Set<NodeReferenceInfo> refedFiles = new HashSet<NodeReferenceInfo>();
			Iterator it = refedNodes.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				NodeReferenceInfo nrInfo = NodeReferenceInfo
						.createNodeReferenceInfo(obj, (IFile) resource);
				refedFiles.add(nrInfo);
			}

			// Use the property object so we can get the old
			// values as well as update the persistence
			getRuntime().getProjectProperties().setReferencedFileInfo(
					(IFile) resource, refedFiles, save,
					BaseResourceProperties.REFERENCES);
			if (_log.isDebugEnabled()) {
				_log.debug("setupPersistentProps (finished): " + resource);
			}

			return node;
		}
		catch (Exception ex) {
			_log.warn(
					"Execption trying to restore node to set references, ignored: "
							+ resource, ex);
		}

		return null;
	}

	// Capabilities on the type are inherited by the node
	@Override
	public boolean hasCapability(int function)
	{
		return _runtime.getCapabilities().hasCapability(this, function);
	}

	/**
	 * A null new node on the action means the first run. A non-null one means redo, and the same
	 * node object is reused instead of building another.
	 */
	@Override
	public void doAction(TreeAction action)
	{
		// Use whatever the tree sets as the parentNode.
		// value of BaseNode and BaseBranchNode so the "root"
		// node will end up looking right.

		IBaseTree tree = action.getTree();
		int actionEnum = action.getAction();

		switch (actionEnum) {
		case TreeAction.CREATE_CHILD:
			BaseNode newNode = null;
			boolean redo = false;

			newNode = action.getNewNode();

			if (newNode == null) {
				// createNode does not set the name, we have
				// gotta set it ourselves
				newNode = (BaseNode) createNode(action.getNodeClass());
			}
			else {
				redo = true;
			}

			// The root has to be set up before the node is named and inserted, so the insert sees
			// a tree with a root.
			if (tree != null && tree.getRootNode() == null) {
				// We could be inserting a complete branch of a tree that
				// involves the root node, set it up, if the root node
				// in this new tree is null, set it to its enclosing
				// root.
				BaseNode encNode = tree.getEnclosingNode();
				if (encNode != null) {
					tree.getEnclosingNode().setupTreeRootForAdd(tree);
				}
			}

			if (action.getNodeName() != null) {
				newNode.setName(action.getNodeName());
			}

			BaseNode parentNode = action.getParentNode();

			newNode.nodeInsert(action, parentNode, 0);

			// Only on the first run. A reused node has already had its automatic children added,
			// and adding them on redo would duplicate them.
			if (!redo) {
				addAutoAddTypes(newNode, tree);
			}

			if (_runtime.getEditor() != null
					&& (newNode.isAskPropertiesOnAdd() && tree != null
					|| (action.getOptions() & TreeAction.OPT_ASK_PROPERTIES) != 0)) {
				// If we're editing the name, the we have to choose this rather
				// than executing the properties on creation
				if (tree != null) {
					tree.userSelectNode(newNode);
				}

				final BaseNode finalNewNode = newNode;
				// Cancelling the properties dialog deletes the node just inserted, so a cancelled
				// add leaves nothing in the tree.
				PropertyResultListener pl = new PropertyResultListener() {
					@Override
					public void result(boolean result)
					{
						// Cancel occured
						if (!result) {
							finalNewNode.nodeDelete();
						}
					}
				};

				newNode.uiProperties(tree, pl);
			}
			else {
				// If this node is the main node, set the root of the main node
				BaseMainNode mainNode = action.getMainNode();
				// Only the first node added under a main node without a root becomes its root.
				// Later adds leave it alone.
				if (mainNode != null && mainNode.getMainNodeRoot() == null) {
					mainNode.setMainNodeRoot(newNode);
				}

				// Edit the name of the tree node at this time
				// so they can immediately set a name (EDIT_NAME)
				// or just select the node itself (ALLOW_TREE_SELECTION)
				// Don't do this in batch mode (tests) because it messes
				// things up because we can have multiple add processes
				// running at the same time.
				if (tree != null && (action.getOptions() & TreeAction.OPT_USER_SELECT) != 0
						&& !Environment.isBatchTestMode()) {
					// If the name hasn't been set yet, then edit it.
					if (newNode.getName() == null) {
						// Parked until finishCreateNode or cancelCreateNode decides whether the
						// add goes into history.
						_actionAwaitingCompletion = action;
						tree.startNodeNameEditing(newNode);
					}
					else {
						// We legitimately provided the name, just select
						// the node
						tree.userSelectNode(newNode);
					}
				}
			}

			break;

		case TreeAction.CREATE_MAIN:

			BaseMainNode newMainNode = null;
			redo = false;

			newMainNode = (BaseMainNode) action.getNewNode();
			if (newMainNode == null) {
				// createNode does not set the name, we have
				// gotta set it ourselves
				newMainNode = (BaseMainNode) createNode(action.getNodeClass());
				// Stored on the action so that undo can find the node and a redo reuses this same
				// object.
				action.setNewNode(newMainNode);
			}
			else {
				redo = true;
				// It has been previously created.
				newMainNode.setDeleted(false);
			}

			if (action.getNodeName() != null) {
				newMainNode.setName(action.getNodeName());
			}

			if (!redo) {
				// Need to do this for main nodes also, don't track
				// this because deleting it (in directed undo) should
				// do the same for all containing nodes.
				addAutoAddTypes(newMainNode, null);
			}

			// Register modifications
			newMainNode.created(action);

			// A named main node gets a file of path plus ".xml", for example "defs/a" becomes
			// "defs/a.xml".
			if (newMainNode.getName() != null) {
				IFile file = action.getProject().getFile(
						action.getPath().addFileExtension(MAIN_NODE_SUFFIX));

				// The listener can veto creation. The importing flag comes from the options of the
				// enclosing action, when there is one.
				if (_mainNodeListener != null) {
				    boolean importing = false;
				    if (action.getEnclosingAction() != null) {
				        importing = (action.getEnclosingAction().getOptions() & 
				                TreeAction.OPT_IMPORT) != 0;
				    }
					if (!_mainNodeListener.beforeCreate(file, importing)) {
						// They denied the create operation
						newMainNode.nodeDelete();
						// Cleared so that a later undo of this action finds no node and does
						// nothing.
						action.setNewNode(null);
						throw new PasteException(PasteException.DECLINED_MAIN_NODE_CREATION,
								NLS.bind(Messages.BaseTypeNode_FailedToCreate,
										action.getPath()));
					}
				}
				
				// Actually create a new file in the tree
				try {
					_runtime.setupMainNode(file, newMainNode, -1);
				} catch (CoreException e) {
					// The action is marked dead before throwing, so it is not treated as a
					// completed step.
					action._dead = true;
					CreateException ce = new CreateException(
							NLS.bind(Messages.BaseTypeNode_ErrorCreating, this), e);
					throw ce;
				}
								

				if (_runtime.getEditor() != null
						&& (action.getOptions() & TreeAction.OPT_USER_SELECT) != 0) {
					// When we show the node we also bring up the properties
					// form so it can be edited.
					_runtime.getEditor().showNode(newMainNode, AppEditor.SHOW_USER_SELECT);
				}
			}
			else {
				// If we are batch creating the objects, then we pass an
				// empty name and the object hasn't been created yet.
				IFile file = action.getProject().getFile(action.getPath());
				// An unnamed main node is bound to the bare path with no ".xml" added, and no file
				// is set up for it.
				newMainNode.getReposDelegate().setResource(file);
			}
			break;

		case TreeAction.CREATE_FOLDER:
		    try
		    {
		        ResourceHelper.createFolder(action.getFolder(), this);
		    }
		    catch(CoreException e)
		    {
	            // A folder failure is shown to the user and marks the action dead, but unlike a
	            // main node failure it is not thrown.
	            action._dead = true;
		        getRuntime().showError(Messages.BaseTypeNode_ErrorCreatingFolder, e);
		    }
			break;
		}
	}

	@Override
	public void undoAction(TreeAction action)
	{
		int actionEnum = action.getAction();

		switch (actionEnum) {
		case TreeAction.CREATE_CHILD:
		case TreeAction.CREATE_MAIN:
			// Delete the object. If the object being deleted had multiple
			// parents,the other parents (if they are being managed via the
			// undo/backUndo logic) will perform their normal undo/redo
			// operations.
			// This also needs to be used with asyncMainNode because
			// we can set the mainNode to deleted. This needs to be
			// cleared when we undo/redo

			BaseNode node = action.getNewNode();

			// No node means the create never took effect, for example after a listener veto, so
			// there is nothing to delete.
			if (node == null) {
				return;
			}

			node.nodeDelete(action);

			break;
		case TreeAction.CREATE_FOLDER:
		    
		    try
		    {
		        action.getFolder().delete(true, null);
		    }
		    catch(CoreException e)
		    {
	            action._dead = true;
		        getRuntime().showError(NLS.bind(Messages.BaseTypeNode_ErrorDeletingFolder, action.getFolder()), e);
		    }
			break;
		default:
			super.undoAction(action);
			break;
		}
	}

	/**
	 * Adds one new child per auto-add type, in list order, each inserted at -1. A type listed
	 * twice gives two children.
	 */
	public void addAutoAddTypes(BaseNode node, IBaseTree tree)
	{
		List<BaseTypeNode> autoAddTypes = getAutoAddTypes();
		int len = autoAddTypes.size();
		for (int i = 0; i < len; i++) {
			BaseNode addedNode = (BaseNode) autoAddTypes.get(i).createNode();
			addedNode.nodeInsert(node, tree, -1);
		}
	}

	/**
	 * Does this type need to be sorted (intended to be used in searches where
	 * we need to be quick.
	 * 
	 */
	public boolean needsSort(BaseNode parentNode)
	{
		// These are the only containers that do it for children
		// anything else should use a direct comparison
		BaseTypeNode parentType = parentNode.getBaseTypeNode();
		if (parentType.isChildrenOrdered()) {
			return true;
		}
		return false;
	}
	
	// ***************************************************************
	// FLAG ACCESSORS
	// ***************************************************************

	public String getShortName()
	{
		return _shortName;
	}

	/**
	 * The short name of the node, if specified, appears in the tree.
	 */
	public void setShortName(String shortName)
	{
		_shortName = shortName;
	}

	public void addAllowedSubordinateType(BaseTypeNode type)
	{
		if (type == null) {
			return;
		}

		_allowedSubordinateTypes.add(type);
	}

	public List<BaseTypeNode> getAllowedSubordinateTypes()
	{
		return _allowedSubordinateTypes;
	}

	public void addCreateSubordinateType(BaseTypeNode type)
	{
		if (type == null) {
			return;
		}

		_createSubordinateTypes.add(type);
	}

	public List<BaseTypeNode> getCreateSubordinateTypes()
	{
		return _createSubordinateTypes;
	}

	public void addAutoAddType(BaseTypeNode type)
	{
		if (type == null) {
			return;
		}

		_autoAddTypes.add(type);
	}

	public List<BaseTypeNode> getAutoAddTypes()
	{
		return _autoAddTypes;
	}

	public boolean isAlwaysHasChildren()
	{
		if (_autoAddTypes != null && _autoAddTypes.size() > 0) {
			return true;
		}

		return false;
	}

	public void addDragType(BaseTypeNode type)
	{
		if (type == null) {
			return;
		}

		_dragTypes.add(type);
	}

	public List<BaseTypeNode> getDragTypes()
	{
		return _dragTypes;
	}

	public boolean isChildrenAllowed()
	{
		// Drag types do not count. A type with only drag types still reports no children allowed.
		if (getAllowedSubordinateTypes().size() <= 0
				&& getAutoAddTypes().size() <= 0
				&& getCreateSubordinateTypes().size() <= 0) {
			return false;
		}

		return true;
	}

	public boolean isAllowDelete()
	{
		return _allowDelete;
	}

	public void setAllowDelete(boolean allowDelete)
	{
		_allowDelete = allowDelete;
	}

	@Override
	public boolean isAllowOpen()
	{
		return _allowOpen;
	}

	public void setAllowOpen(boolean allowOpen)
	{
		_allowOpen = allowOpen;
	}

	public boolean isAllowExportXml()
	{
		return _allowExportXml;
	}

	public void setAllowExportXml(boolean allowExportXml)
	{
		_allowExportXml = allowExportXml;
	}

	public boolean isAllowExportCsv()
	{
		return _allowExportCsv;
	}

	public void setAllowExportCsv(boolean allowExportCsv)
	{
		_allowExportCsv = allowExportCsv;
	}

	public boolean isAllowExportCsvDiff()
	{
		return _allowExportCsvDiff;
	}

	public void setAllowExportCsvDiff(boolean allowExportCsvDiff)
	{
		_allowExportCsvDiff = allowExportCsvDiff;
	}

	public boolean isAllowExportZip()
	{
		return _allowExportZip;
	}

	public void setAllowExportZip(boolean allowExportZip)
	{
		_allowExportZip = allowExportZip;
	}

	public boolean isAllowValidate()
	{
		return _allowValidate;
	}

	public void setAllowValidate(boolean allowValidate)
	{
		_allowValidate = allowValidate;
	}

	public boolean isAllowImport()
	{
		return _allowImport;
	}

	public void setAllowImport(boolean allowImport)
	{
		_allowImport = allowImport;
	}

	public boolean isAllowProperties()
	{
		return _allowProperties;
	}

	public void setAllowProperties(boolean allowProperties)
	{
		_allowProperties = allowProperties;
	}

	/**
	 * Main node types can never be cut, whatever the flag says.
	 */
	public boolean isAllowCut()
	{
		if (_allowCut && !isMainNode()) {
			return true;
		}

		return false;
	}

	public void setAllowCut(boolean allowCut)
	{
		_allowCut = allowCut;
	}

	public boolean isAllowCopy()
	{
		return _allowCopy;
	}

	public void setAllowCopy(boolean allowCopy)
	{
		_allowCopy = allowCopy;
	}

	public boolean isAllowPaste()
	{
		return _allowPaste;
	}

	public void setAllowPaste(boolean allowPaste)
	{
		_allowPaste = allowPaste;
	}

	public boolean isAllowReports()
	{
		return _allowReports;
	}

	public void setAllowReports(boolean allowReports)
	{
		_allowReports = allowReports;
	}

	/**
	 * Ask for properties immediately when object is added to the tree.
	 */
	@Override
	public boolean isAskPropertiesOnAdd()
	{
		return _askPropertiesOnAdd;
	}

	public void setAskPropertiesOnAdd(boolean askPropertiesOnAdd)
	{
		_askPropertiesOnAdd = askPropertiesOnAdd;
	}

	public boolean isSaveOnPropModification()
	{
		return _saveOnPropModification;
	}

	public void setSaveOnPropModification(boolean saveOnModification)
	{
		_saveOnPropModification = saveOnModification;
	}

	public String getInitialNodeName()
	{
		if (_initialNodeName != null) {
			return _initialNodeName;
		}
		return null;
	}

	public void setInitialNodeName(String name)
	{
		_initialNodeName = name;
	}
	
	public String getNodeNameForDisplay()
	{
		return _displayNodeName;
	}

	public void setNodeNameForDisplay(String name)
	{
		_displayNodeName = name;
	}

	@Override
	public String getHelpId()
	{
		return _helpId;
	}

	public void setHelpId(String helpId)
	{
		_helpId = helpId;
	}

	public boolean isOpenOnExpand()
	{
		return _openOnExpand;
	}

	public void setOpenOnExpand(boolean openOnExpand)
	{
		_openOnExpand = openOnExpand;
	}

	public boolean isInvisible()
	{
		return _invisible;
	}

	public void setInvisible(boolean invisible)
	{
		_invisible = invisible;
	}

	public boolean isSearchObject()
	{
		return _searchObject;
	}

	public void setSearchObject(boolean searchObject)
	{
		_searchObject = searchObject;
	}

	public boolean isLoadNodeOnSelection()
	{
		return _loadNodeOnSelection;
	}

	public void setLoadNodeOnSelection(boolean loadNodeOnSelection)
	{
		_loadNodeOnSelection = loadNodeOnSelection;
	}

	/**
	 * A hint as to what category of capability it represents to the current
	 * editor.
	 */
	public int getCapCategory()
	{
		return _capCategory;
	}

	public void setCapCategory(int capabilityCategory)
	{
		_capCategory = capabilityCategory;
	}

	/**
	 * The logical node class for the type
	 * 
	 * @param c
	 */
	public void setNodeClass(Class c)
	{
		_nodeClass = c;
		if (_nodeClass != null) {
			try {
				_nodeClassConstructor = _nodeClass
						.getConstructor(BaseTypeNode.class);
				getRuntime().getNodeTypeManager().setClassForType(c, this);
			}
			catch (NoSuchMethodException ex) {
				Util.impossible(ex);
			}
		}
	}

	/**
	 * Only records the name. The class is loaded later, through initializeNodeClass, when
	 * createNode has to fall back to the type's own class.
	 */
	public void setNodeClass(String className)
	{
		_nodeClassString = className;
	}

	public Class getNodeClass()
	{
		return _nodeClass;
	}

	public void setNodeInterface(Class c)
	{
		_nodeInterface = c;
		getRuntime().getNodeTypeManager().setClassForType(c, this);
	}

	public Class getNodeInterface()
	{
		return _nodeInterface;
	}

	/**
	 * @param cls
	 */
	public void setGuiHandlerClass(Class cls)
	{
		_guiHandlerClass = cls;
	}

	public Class getGuiHandlerClass()
	{
		return _guiHandlerClass;
	}

	/**
	 * Built lazily on first use and cached. The handler's constructor receives this type. If
	 * building it fails, nothing is cached and the next call tries again.
	 */
	public BaseGuiHandler getGuiHandler()
	{
		if (_guiHandler != null) {
			return _guiHandler;
		}
		
		if (_guiHandlerClass == null) {
			return null;
		}
		
		try {
			Constructor cons = _guiHandlerClass
					.getConstructor(BaseTypeNode.class);
			_guiHandler = (BaseGuiHandler) cons.newInstance(_typeArray);
		}
		catch (InstantiationException e) {
			Util.impossible(e);
		}
		catch (IllegalAccessException e) {
			Util.impossible(e);
		}
		catch (SecurityException e) {
			Util.impossible(e);
		}
		catch (NoSuchMethodException e) {
			Util.impossible(e);
		}
		catch (IllegalArgumentException e) {
			Util.impossible(e);
		}
		catch (InvocationTargetException e) {
			Util.impossible(e);
		}
		
		return _guiHandler;
	}

	public boolean isUpdateGuiDuringSuppression()
	{
		return _updateGuiDuringSuppression;
	}

	public void setUpdateGuiDuringSuppression(boolean updateGuiDuringSuppression) {
		_updateGuiDuringSuppression = updateGuiDuringSuppression;
	}
	
	/**
	 * Get the forms class to be used with properties editing. This can be
	 * overriden by the forms class on the node itself.
	 */
	@Override
	public Class getFormClass()
	{
		return _formClass;
	}

	public void setFormClass(Class formClass)
	{
		_formClass = formClass;
	}

	public boolean isExportClassName()
	{
		return _exportClassName;
	}

	public void setExportClassName(boolean exportClassName)
	{
		this._exportClassName = exportClassName;
	}

	public NodeTypeFactory getFactory()
	{
		return _factory;
	}

	public void setFactory(NodeTypeFactory factory)
	{
		_factory = factory;
	}

	@Override
	public int getTypeNumber()
	{
		return _typeNumber;
	}

	public void setTypeNumber(int type)
	{
		_typeNumber = type;
	}

	public String getTypeOldName()
	{
		return _oldTypeName;
	}

	public boolean isTypeNameInProperties()
	{
		return _typeNameInProperties;
	}

	public void setTypeNameInProperties(boolean typeNameInProperties)
	{
		_typeNameInProperties = typeNameInProperties;
	}

	@Override
	public boolean isRetainDeletedNodes()
	{
		return _retainDeletedNodes;
	}

	public void setRetainDeletedNodes(boolean retainDeletedNodes)
	{
		_retainDeletedNodes = retainDeletedNodes;
	}

	public boolean isTypeExported()
	{
		return _typeExported;
	}

	public void setTypeExported(boolean exported)
	{
		_typeExported = exported;
	}

	/**
	 * If not null points to the resource directory for the nodes of this type
	 */
	public String getRepositoryType()
	{
		return _repositoryType;
	}

	public void setRepositoryType(String type)
	{
		this._repositoryType = type;
	}

	/**
	 * If true, the object should be imported directly from the string URN (e.g.
	 * WSDL) - it should not be materialized into the project directory.
	 */
	public boolean isDirectImport()
	{
		return _directImport;
	}

	public void setDirectImport(boolean directImport)
	{
		this._directImport = directImport;
	}

	/**
	 * If true the object is stored in the actual repository storage, not the
	 * file system.
	 */
	public boolean isStoredInRepository()
	{
		return _storedInRepository;
	}

	public void setStoredInRepository(boolean inRepository)
	{
		_storedInRepository = inRepository;
	}

	public String getEditorId()
	{
		return _editorId;
	}

	public void setEditorId(String editorId)
	{
		_editorId = editorId;
	}

	/**
	 * This is set if the editor ID may be overridden by the main node (e.g.
	 * target node on Build).
	 * 
	 */
	public void setEditorIdProvider(EditorIdProvider provider)
	{
		_editorIdProvider = provider;
	}

	/**
	 * The editorId for the type - using the passed in main node to possibly
	 * modify the id
	 * 
	 */
	public String getEditorId(BaseNode mainNode)
	{
		// A non-null id from the provider wins. Otherwise, or without a provider, the type's own
		// editor id is used.
		String editorId = null;
		if (_editorIdProvider != null) {
			editorId = _editorIdProvider.getEditorId(mainNode);
		}
		return (editorId != null ? editorId : _editorId);
	}

	public Class getNewWizardExecutor()
	{
		return _newWizardExecutor;
	}

	public void setNewWizardExecutor(Class newWizardExecutor)
	{
		this._newWizardExecutor = newWizardExecutor;
	}

	public String getNewWizardCommandId()
	{
		return _newWizardCommandId;
	}

	public void setNewWizardCommandId(String newWizardCommandId)
	{
		_newWizardCommandId = newWizardCommandId;
	}

	// If this should create a new wizard (e.g. tool bar button)
	public boolean isShouldCreateNewWizard()
	{
		// Needs both a command id and an executor, and the editor must grant the capability for
		// this type's category.
		if (getNewWizardCommandId() != null && getNewWizardExecutor() != null
				&& getEditor().hasCapability(getCapCategory(), Cap.FUNC_CREATE)) {
			return true;
		}
		return false;
	}

	public void setOnToolbar(boolean on)
	{
		_onToolbar = on;
	}

	public boolean isOnToolbar()
	{
		return _onToolbar;
	}

	public boolean isHasMainNode()
	{
		return _hasMainNode;
	}

	/**
	 * If used, then the type associated with this node is the main node in a
	 * resource.
	 */
	public void setHasMainNode(boolean hasMainNode)
	{
		_hasMainNode = hasMainNode;
	}

	/**
	 * If true, then the type associated with this node is the main node in a
	 * resource.
	 */
	public boolean isMainNode()
	{
		return _isMainNode;
	}

	/**
	 * If used, then the type associated with this node is not a resource, it is
	 * a folder.
	 */
	public void setIsFolder(boolean isFolder)
	{
		_isFolder = isFolder;
	}

	/**
	 * If true, then the type associated with this node is not a resource, it is
	 * a folder.
	 */
	public boolean isFolder()
	{
		return _isFolder;
	}

	public void setMainNode(boolean isMainNode)
	{
		_isMainNode = isMainNode;
	}

	/**
	 * If true, the tree will always proactively set the main node for this
	 * node. Otherwise it will use the search mechanism to find the main node.
	 */
	public boolean isAutoSetMainNode()
	{
		return _autoSetMainNode;
	}

	public void setAutoSetMainNode(boolean autoSetMainNode)
	{
		_autoSetMainNode = autoSetMainNode;
	}

	/**
	 * The name of the icon that corresponds to this node type.
	 */
	public String getIconName()
	{
		return _iconName;
	}

	public void setIconName(String iconName)
	{
		_iconName = iconName;
	}

	public int getIconNumber()
	{
		return _iconNumber;
	}

	public void setIconNumber(int iconNumber)
	{
		_iconNumber = iconNumber;
	}

	/**
	 * An icon that is to be used instead if !_direct
	 */
	public int getNewIconNumber()
	{
		return _newIconNumber;
	}

	public void setNewIconNumber(int iconNumber)
	{
		_newIconNumber = iconNumber;
	}
	
	public boolean isChildrenOrdered()
	{
		return _childrenOrdered;
	}

	public void setChildrenOrdered(boolean argChildrenOrdered)
	{
		_childrenOrdered = argChildrenOrdered;
	}

	public boolean isChildrenMustBeUnique()
	{
		return _childrenMustBeUnique;
	}

	public void setChildrenMustBeUnique(boolean argChildrenMustBeUnique)
	{
		_childrenMustBeUnique = argChildrenMustBeUnique;
	}

	public boolean isAllowObjectCompression()
	{
		return _allowObjectCompression;
	}

	public void setAllowObjectCompression(boolean allow)
	{
		_allowObjectCompression = allow;
	}
	
	/**
	 * Uses the node version if available.
	 */
	public BaseForm getForm(BaseNode node)
	{
		// The node's own form class takes priority over the type's. A new form is created on every
		// call and needs a public no-argument constructor.
		Class formClass = node.getFormClass();
		
		if (formClass == null) {
			formClass = getFormClass();
		}
		if (formClass == null) {
			return null;
		}
		BaseForm form;
		try {
			form = (BaseForm) formClass.newInstance();
		}
		catch (InstantiationException e) {
			Util.impossible(e);
			return null;
		}
		catch (IllegalAccessException e) {
			Util.impossible(e);
			return null;
		}
		form.setEditor(getEditor());
		return form;
	}

	protected void initializeNodeClass()
	{
		try {
			// Loads through the class loader of the runtime's class, not the caller's.
			setNodeClass(getRuntime().getClass().getClassLoader()
					.loadClass(_nodeClassString));
		}
		catch (ClassNotFoundException e) {
			Util.impossible(e);
		}
	}

	//
	// THE CREATION METHODS
	//
	public BaseNode createBaseNode()
	{
		return (BaseNode) createNode();
	}

	public BaseNode createBaseNode(int qualifier)
	{
		return (BaseNode) createNode(qualifier);
	}

	public Object createNode()
	{
		// Using the default class 
		return createNode(_nodeClass);
	}

	public Object createNode(int qualifier)
	{
		// Using the default class 
		return createNode(_nodeClass, qualifier);
	}

	public Object createNode(Class cls)
	{
		return createNode(cls, 0);
	}

	/**
	 * The class is resolved in this order: the explicit cls, then the type's node class (loaded
	 * from its name if one was set), then the factory with the qualifier. The reflective
	 * constructor always receives this type as its only argument.
	 */
	public Object createNode(Class cls, int qualifier)
	{
		try {
			if (cls == null) {
				// Going with the class associated with this base type
				if (_nodeClassString != null) {
					// Need to materialize the class here
					initializeNodeClass();
				}
				cls = _nodeClass;
			}

			if (getFactory() != null && cls == null) {
				// Ask the factory for it
				cls = getFactory().getNodeClass(this, qualifier);
			}

			Constructor cons = null;
			Object newNode = null;
			try {
				// Optimization if they're the same class
				if (cls == _nodeClass) {
					// Reuses the constructor cached by setNodeClass. Any other class is looked up
					// on every call.
					cons = _nodeClassConstructor;
				}
				else {
					cons = cls.getConstructor(BaseTypeNode.class);
				}
				newNode = cons.newInstance(_typeArray);
				if (newNode instanceof BaseNode) {
					BaseNode newBase = (BaseNode) newNode;
					// A type with a repository type must produce BaseMainNode instances, because
					// the delegate needs one. The check reads the type the new node reports, not
					// this object.
					if (newBase.getBaseTypeNode()._repositoryType != null) {
						// Default to the standard delegate
						newBase.setReposDelegate(new ReposDelegate(
								(BaseMainNode) newBase));
					}

				}
				return newNode;
			}
			catch (NoSuchMethodException ex) {
				String msg = "type constructor not found for " + cls + " type: "
						+ this + " " + _typeNumber;
				Util.impossible(msg, ex);
			}
		}
		catch (Exception ex) {
			// Failures are reported through Util.impossible. If that returns, the result is null.
			Util.impossible(ex);
		}
		return null;
	}

	/**
	 * Close the type node - this is called when the registry and nodes are
	 * being closed.
	 * 
	 */
	public void close()
	{
		if (_guiHandler != null) {
			_guiHandler.close();
		}
	}

	// ***************************************************************
	// BOOO NODE HELPERS
	// ***************************************************************

	/**
	 * This is odd, but if we keep the extension on the name of a file,
	 * getFullPath removes it, so recreate it here by removing the extension
	 * 
	 * @param file
	 */
	static public String getNameSansExtension(IFile file)
	{
		// Example: a file "dir/a.xml" gives "a".
		return file.getProjectRelativePath().removeFileExtension()
				.lastSegment();
	}
	
	/**
	 * Only a trailing ".xml" counts as present. "a" becomes "a.xml", "a.xml" is unchanged, and
	 * "a.txt" becomes "a.txt.xml".
	 */
	static public String addExtension(String path)
	{
		// Only add it if another extension is not there
		if (!hasExtension(path)) {
			return path + SUFFIX_WITH_DOT;
		}
		return path;
	}

	static public boolean hasExtension(String path)
	{
		return path.endsWith(SUFFIX_WITH_DOT);
	}

	/**
	 * True if this could be a name of an object in the repository
	 */
	static public boolean possibleReposObject(String path)
	{
		// Anything not ending in ".properties" counts as a possible repository object.
		return !path.endsWith(".properties") ;
	}
	
	/**
	 * True if this resource is a .svn resource
	 */
	static public boolean svnResource(String path)
	{
		return path.endsWith(".svn");
	}

	/**
	 * Only main node types carry the ".xml" suffix, so other types return the path unchanged.
	 */
	public String removeExtension(String path)
	{
		if (isMainNode()) {
			return removeExtensionStatic(path);
		}
		else
			return path;
	}

	/**
	 * Example: "x/a.xml" becomes "x/a". A null path is returned as null, and the match is case
	 * sensitive.
	 */
	static public String removeExtensionStatic(String path)
	{
		if (path != null && path.endsWith(SUFFIX_WITH_DOT)) {
			return path.substring(0, path.length() - SUFFIX_WITH_DOT.length());
		}
		return path;
	}
	
	/**
	 * Round-trips through the portable string form, so only a trailing ".xml" on the last segment
	 * is removed.
	 */
	static public IPath removeExtensionStatic(IPath path)
	{
		String strPath = path.toPortableString();
		strPath = removeExtensionStatic(strPath);
		
		return new Path(strPath);
	}
	
	/**
	 * Get the resource, specifing the name without the extension
	 * 
	 * @param parent
	 * @param memberName
	 */
	static public IFile getMember(IContainer parent, String memberName)
	{
		// Matches either the bare name or the name plus ".xml". The first match in the order
		// members() returns wins.
		String memberNamePlus = memberName + SUFFIX_WITH_DOT;
		IResource[] members = null;
		try {
			members = parent.members();
		}
		catch (CoreException e) {
			Util.impossible(e);
		}

		for (IResource member : members) {
			if (member.getName().equals(memberName)
					|| member.getName().equals(memberNamePlus)) {
				return (IFile) member;
			}
		}
		return null;
	}

}
