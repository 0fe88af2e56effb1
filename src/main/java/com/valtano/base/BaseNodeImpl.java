package com.valtano.base;

import com.valtano.util.BeanInfoFactory;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.beans.BeanInfo;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a base tree node for all objects.
 */
public class BaseNodeImpl
	implements
		TreeActionHandler,
		BaseNode,
		Cloneable
{
	private static final Logger _log = LoggerFactory
			.getLogger(BaseNodeImpl.class);

	// Used to create checksums for nodes
	protected static final MessageDigest _md;

	protected BaseNodeImpl _parent;
	protected List _children;
	protected String _name;
	protected String _description;
	protected BaseTypeNode _type;
	protected HashMap _userProps;
	protected UserPropertyDescriptor[] _userPropDescs;
	/**
	 * Holds the FLAG_ bits. cloneNode copies them to the copy along with the other fields.
	 */
	private int _flags;
	private static final int FLAG_DELETED = 1;
	private static final int FLAG_CHECKSUM_VALID = 1 << 1;
	private static final int FLAG_ALLOWS_CHILDREN = 1 << 2;
	/**
	 * Meaningful only while FLAG_CHECKSUM_VALID is set; invalidation clears it.
	 */
	protected String _checksum;
	// Unique per tree for the duration of the tree's life.
	protected int _id;
	// Marked every time it is modified.
	protected int _incarnation;

	// Used during importing to signal that the children have been imported
	private static final int FLAG_CHILDREN_EXPORTED = 1 << 3;
	// Used to prevent circularities while exporting
	private static final int FLAG_EXPORTING_CHILDREN = 1 << 4;

	// Repository Delegate information
	protected ReposDelegate _reposDelegate;

	// List which tries to keep the nodes in the same order as the
	// children, but at this level, the deleted nodes are eliminated
	protected List _nonDeletedNodes;

	// Listeners for changes to this node; kept as a small array
	// rather than the standard TreeModelListener.
	protected IDeltaListener[] _listener;
	/**
	 * Created on the first addPropertyChangeListener call; until then, firing does nothing.
	 */
	protected transient PropertyChangeSupport _listeners;

	// Used to validate the tree when running tests
	public static List _testNodesValidated;
	public static boolean _testLogModified;

	public static final boolean EXPORT_KIDS = true;

	private static final boolean USE_COMPARATOR = true;

	protected static final boolean TOP_LEVEL = true;

	static
	{
		MessageDigest temp = null;
		try
		{
			temp = MessageDigest.getInstance("SHA");
		}
		catch (NoSuchAlgorithmException ex)
		{
			Util.impossible(ex);
		}
		_md = temp;
	}

	public static void resetTest()
	{
		_testNodesValidated = null;
		_testLogModified = false;
	}

	/**
	 * Create a new tree node of the given type.
	 * 
	 * @param type
	 *            the BaseTypeNode associated with this object
	 */
	public BaseNodeImpl(BaseTypeNode type)
	{
		this();
		_type = type;
		initNodeState();
	}

	/**
	 * Shared and stateless. hasNext is always false, so next and remove are never reached by a
	 * caller that checks hasNext first.
	 */
	public static final Iterator EMPTY_ITERATOR = new Iterator()
	{
		public void remove()
		{
			Util.impossible("should not be called");
		}

		public boolean hasNext()
		{
			return false;
		}

		public Object next()
		{
			Util.impossible("should not be called");
			return null;
		}
	};

	public BaseNodeImpl()
	{
		resetListener();
	}

	public Object getAdapter(Class cls)
	{
		if (BaseNode.class == cls)
		{
			return this;
		}
		else if (IResource.class == cls || IFile.class == cls)
		{
			// Only nodes backed by a file resource adapt to a resource
			IResource res = null;
			if ((res = getResource()) != null)
			{
				// Requests for IResource and for IFile both get the same IFile.
				if (IResource.class == cls)
					return res;
				else if (IFile.class == cls)
					return res;
			}
			return null;
		}
		else if (cls.getName().equals("org.eclipse.ui.model.IWorkbenchAdapter"))
		{
			// The workbench adapter type is matched by name, so this class has no compile-time
			// reference to it.
			return getBaseTypeNode().getGuiHandler().getWorkbenchAdapter();
		}
		else
		{
			return Platform.getAdapterManager().getAdapter(this, cls);
		}
	}

	/**
	 * Initialize the state of a newly created node.
	 */
	public void initNodeState()
	{
		// Newly created nodes have their children exported
		setChildrenExported(true);
		// Only an initial name from the type overrides _name.
		if (_type != null && _type.getInitialNodeName() != null)
		{
			_name = _type.getInitialNodeName();
		}

	}

	public int getId()
	{
		return _id;
	}

	public void setId(int id)
	{
		_id = id;
	}

	public boolean isReposNode()
	{
		// A delegate without a resource does not make a repository node.
		if (_reposDelegate != null && _reposDelegate.getResource() != null)
			return true;
		return false;
	}

	public boolean isImportedRuntimeOnly()
	{
		if (_reposDelegate == null)
			return false;
		return _reposDelegate.isImportedRuntimeOnly();
	}

	public void setImportedRuntimeOnly(boolean ro)
	{
		if (_reposDelegate == null)
			return;
		_reposDelegate.setImportedRuntimeOnly(ro);
	}

	/**
	 * Get all the nodes which this node references. Used to do move/copy
	 * referencing. This is only top-level nodes (not subnodes) which reference
	 * other top-level nodes.
	 */
	public void getReferencedNodes(Set nodeSet, boolean needSubreferences)
	{
	}

	/**
	 * A node we're referencing was moved or copied.
	 * 
	 * @param oldFile
	 *            the old location of the main node file
	 * @param newFile
	 *            null if this is just a copy, otherwise, the new location of
	 *            the main node file
	 */
	public boolean referencedNodeMoved(IFile oldFile, IFile newFile)
	{
		return false;
	}

	public void referencedNodeModified(IFile file)
	{
		/* nothing here */
	}

	/**
	 * Find the node that refers to this node using the given reference path.
	 * 
	 * @param refPath
	 *            the reference path used to refer to the referenced node
	 * @return the referencing node, or null
	 */
	public BaseNode findReferencingNode(String refPath)
	{
		return null;

	}

	/**
	 * A base node (which we're referencing) was moved or copied.
	 * 
	 * @param oldFile
	 *            the old location of the main node file that we reference (it
	 *            may not exist)
	 */
	public void nodeMovedOrCopied(IFile oldFile, boolean copied)
	{
	}

	private void resetListener()
	{
		_listener = null;
	}

	/**
	 * Return true if this node has the given capability.
	 * 
	 * @see Capabilities
	 */
	public boolean hasCapability(int function)
	{
		return getRuntime().getCapabilities().hasCapability(this, function);
	}

	/**
	 * Find the type node corresponding to the given type number.
	 */
	public BaseTypeNode findType(int typeName)
	{
		return getRuntime().getNodeTypeManager().getType(typeName);
	}

	/**
	 * Get the runtime of this node's type, or null if the node has no type.
	 */
	public AppRuntime getRuntime()
	{
		BaseTypeNode type = getBaseTypeNode();
		// Callers that use the runtime directly require a node with a type.
		if (type == null)
		{
			return null;
		}
		return type.getRuntime();
	}

	/**
	 * Get the editor; may return null in runtime mode.
	 */
	public AppEditor getEditor()
	{
		// Requires a runtime, and may still return null.
		return getRuntime().getEditor();
	}

	public AppEditorApi getAppEditorApi()
	{
		return getRuntime().getEditor().getAppEditorApi();
	}

	public DependencyManager getDependencyManager()
	{
		DependencyManager dm = null;
		AppEditor editor = getEditor();
		if (editor != null)
		{
			dm = editor.getDependencyManager();
		}
		return dm;
	}

	/**
	 * Returns the top level IResource for this node in the workspace.
	 */
	public IFile getResource()
	{
		if (_reposDelegate != null)
			return _reposDelegate.getResource();
		return null;
	}

	/**
	 * Notify the listener that a new node has been added.
	 */
	public void fireAdd(int index)
	{
		// GUI notifications are skipped while the runtime suppresses updates, unless the type asks
		// to update anyway. A runtime is required, so the node must have a type.
		if (getRuntime().isSuppressGuiUpdate()
				&& !getBaseTypeNode().isUpdateGuiDuringSuppression())
			return;

		if (_listener != null)
		{
			for (int i = 0; i < _listener.length; i++)
			{
				_listener[i].add(this, index);
			}
		}
	}

	public void fireRefresh()
	{
		if (getRuntime().isSuppressGuiUpdate()
				&& !getBaseTypeNode().isUpdateGuiDuringSuppression())
			return;

		if (_listener != null)
		{
			for (int i = 0; i < _listener.length; i++)
			{
				_listener[i].refresh(this);
			}
		}
	}

	/**
	 * Notify the listener that something about this node changed.
	 */
	protected void fireChange()
	{
		if (getRuntime().isSuppressGuiUpdate()
				&& !getBaseTypeNode().isUpdateGuiDuringSuppression())
			return;

		if (_listener != null)
		{
			for (int i = 0; i < _listener.length; i++)
			{
				_listener[i].change(this);
			}
		}
	}

	/**
	 * Notify the listener that this node was removed from its parent.
	 */
	public void fireRemove(BaseNode parentNode)
	{
		if (getRuntime().isSuppressGuiUpdate()
				&& !getBaseTypeNode().isUpdateGuiDuringSuppression())
			return;

		if (_listener != null)
		{
			for (int i = 0; i < _listener.length; i++)
			{
				_listener[i].remove(parentNode, this);
			}
		}
	}

	protected void assertListener()
	{
		if (_listener == null)
			return;

		for (int i = 0; i < _listener.length; i++)
		{
			if (_listener[i] == null)
			{
				Util.impossible();
			}
		}
	}

	/**
	 * Add a listener for modifications to this object.
	 */
	public void addListener(IDeltaListener listener)
	{
		if (listener == null)
			Util.impossible();

		// A new array is built on each add, so a loop iterating the old array is not disturbed.
		// Adding the same listener twice gives it two slots.
		if (_listener != null)
		{
			IDeltaListener newListeners[] = new IDeltaListener[_listener.length + 1];

			for (int i = 0; i < _listener.length; i++)
			{
				newListeners[i] = _listener[i];
			}
			newListeners[_listener.length] = listener;
			_listener = newListeners;
		}
		else
		{
			_listener = new IDeltaListener[1];
			_listener[0] = listener;
		}
		assertListener();
	}

	/**
	 * Remove a listener when this object is modified.
	 */
	public void removeListener(IDeltaListener listener)
	{
		if (_listener != null)
		{
			// We are careful to not modify the array in case we are
			// being iterated using fireAdd, etc.
			boolean empty = true;
			// Slots are overwritten with the shared null listener instead of shrinking the array,
			// so a fire loop already iterating the array keeps valid indexes. Slots replaced in an
			// earlier call count as in use, so the array is dropped only when every slot held this
			// listener.
			for (int i = 0; i < _listener.length; i++)
			{
				if (listener == _listener[i])
				{
					_listener[i] = NullDeltaListener.getSoleInstance();
				}
				else
				{
					empty = false;
				}
			}
			// If after removing it the listener list will be empty
			// we can just get rid of it
			if (empty)
			{
				_listener = null;
			}
		}
		assertListener();
	}

	public IDeltaListener getListener()
	{
		if (_listener == null)
		{
			return NullDeltaListener.getSoleInstance();
		}
		// Only the first slot is returned. getTree relies on it being the tree and returns null
		// once that slot holds the null listener.
		return _listener[0];
	}

	public IBaseTree getTree()
	{
		if (getListener() instanceof IBaseTree)
		{
			return (IBaseTree) getListener();
		}
		return null;
	}

	public BaseNode getRoot()
	{
		if (isRoot())
		{
			return this;
		}
		return getParentBaseNode().getRoot();
	}

	public BaseNode getParentBaseNode()
	{
		return _parent;
	}

	public void setParent(BaseNode parent)
	{
		_parent = (BaseNodeImpl) parent;
	}

	public boolean getAllowsChildren()
	{
		if ((_flags & FLAG_ALLOWS_CHILDREN) != 0)
			return true;
		return false;
	}

	public void setAllowsChildren(boolean allows)
	{
		if (allows != getAllowsChildren())
		{
			if (allows)
				_flags |= FLAG_ALLOWS_CHILDREN;
			else
				_flags &= ~FLAG_ALLOWS_CHILDREN;

			// Turning children off removes all existing children.
			if (!allows)
				removeAllChildren();
		}

	}

	public boolean isLeaf()
	{
		if (getChildCount() > 0)
			return false;
		return true;
	}

	public void add(BaseNode newChild)
	{
		if (newChild.getParentBaseNode() == this)
		{
			insert(newChild, getChildCount() - 1);
		}
		else
		{
			insert(newChild, getChildCount());
		}
	}

	/**
	 * Insert a new child at a given position.
	 * 
	 * @param index
	 *            the position (among the non-deleted children) where the
	 *            element should be inserted
	 */
	public void insert(BaseNode node, int index)
	{
		// This is a copied node, DO NOT change the setDeleted status,
		// leave it as it was.
		// Also, there can be duplicate names in children now.

		boolean isAfterCopy = getRuntime().getCopyUtilitySet().contains(node);
		// Nodes in the runtime's copy utility set keep their deleted flag, and their index is used
		// unchanged as an all-children index. Any other node is marked non-deleted and placed in
		// the non-deleted list if it is not already there. Its position is then translated into an
		// all-children index before allInsert.
		if (!isAfterCopy)
		{
			// Regular paste
			node.setDeleted(false);
			// Add it into the non deleted nodes list
			if (_nonDeletedNodes != null)
			{
				// there can be duplicates
				if (!_nonDeletedNodes.contains(node))
				{
					// The offset is computed from _children, which does not contain the node yet.
					// Without a non-deleted list, the index is passed on unchanged.
					_nonDeletedNodes.add(index, node);
				}
				// Adjust the position in the non-deleted list to match
				// the position in all children
				index += getDeletedOffset(index, false);
			}

		}

		allInsert(node, index);
	}

	/**
	 * Insert a new child at a given position - does not handle deleted nodes
	 * list.
	 * 
	 * @param index
	 *            the position where the element should be inserted
	 */
	private void insertInternal(BaseNode newChild, int index)
	{
		// Runs before the child is attached, so the check sees only the existing children. It may
		// rename the child through the editor or throw DuplicateNameException.
		checkForDuplicateName(newChild);

		// Remove the child from its previous parent, if different.
		BaseNode oldParent = newChild.getParentBaseNode();
		// Removing a non-retained child from its old parent clears its parent, so the new parent
		// is assigned only after the removal.
		if (oldParent != null && oldParent != this)
		{
			if (_log.isDebugEnabled())
			{
				_log.debug("insertInternal - removing: " + newChild
						+ " from previous parent: " + oldParent);
			}
			oldParent.remove(newChild);
		}

		((BaseNodeImpl) newChild).setParent(this);

		// Hook the new subtree up to our listener
		IDeltaListener l = getListener();
		// The whole new subtree gets this node's first listener, so tree notifications reach nodes
		// added below it. When there is no real listener, nothing is attached.
		if (!(l instanceof NullDeltaListener))
		{
			((BaseNodeImpl) newChild).addListeners(l);
		}

		if (_children == null)
			_children = new ArrayList();

		// Then add the child
		// There might be duplicates if we are replaying.
		if (!_children.contains(newChild))
			_children.add(index, newChild);

		((BaseNodeImpl) newChild).fireAdd(index);
	}

	private void addListeners(IDeltaListener l)
	{
		addListener(l);
		if (_children == null)
			return;

		int len = _children.size();
		for (int i = 0; i < len; i++)
		{
			((BaseNodeImpl) _children.get(i)).addListeners(l);
		}

	}

	/**
	 * Remove the child at the given index. Does not handle deleted node list.
	 */
	public void remove(int index)
	{
		BaseNodeImpl child = (BaseNodeImpl) getChildAt(index);
		removeInternal(child);
	}

	/**
	 * Remove the given child. Does not handle deleted node list.
	 */
	private void removeInternal(BaseNodeImpl child)
	{
		child.setDeleted(true);

		// See if we should retain this child in the deleted node list.
		boolean childRetain = child.isRetainDeletedNodes();

		// Create the deleted nodes list if needed
		if (childRetain && _nonDeletedNodes == null)
			_nonDeletedNodes = new ArrayList(_children);

		// The non-deleted list is first built as a copy of all children, still including this
		// child, and the child is then dropped from it.
		if (_nonDeletedNodes != null)
			_nonDeletedNodes.remove(child);

		// A retained child stays in _children with its parent set, so an undo can reinsert it.
		if (childRetain)
		{
			// Note that we do NOT set the parent to null or remove it
			// from the children, in order to support Undo Delete.
			child.fireRemove(this);
		}
		else
		{
			child.setParent(null);
			_children.remove(child);

			// Both lists are released when the last child goes. No retained child can remain at
			// that point, because it would still be in _children.
			if (_children.size() == 0)
			{
				_children = null;
				_nonDeletedNodes = null;
			}
			// The remove notification is sent while the child still has its listener, which is
			// detached only afterwards. Only the child's first listener is removed.
			child.fireRemove(this);
			child.removeListener(child.getListener());
		}

	}

	/**
	 * Remove this element from its parent.
	 */
	public void removeFromParent()
	{
		((BaseNodeImpl) getParentBaseNode()).removeInternal(this);
	}

	/**
	 * Remove the given child from this element.
	 */
	public void remove(BaseNode aChild)
	{
		removeInternal((BaseNodeImpl) aChild);
	}

	public void removeAllChildren()
	{
		// Walks backward so that removing a child does not shift the indexes still to be visited.
		for (int i = getChildCount() - 1; i >= 0; i--)
		{
			remove(i);
		}
	}

	public void move(int newPosition)
	{
		BaseNodeImpl parent = (BaseNodeImpl) getParentBaseNode();
		parent.remove(this);
		parent.insert(this, newPosition);
	}

	/**
	 * Get the (non-deleted) child at the given index.
	 */
	public BaseNode getChildAt(int index)
	{
		// Indexes count the non-deleted view; without the non-deleted list, that view is _children
		// itself. Returns null only when there are no children at all; an index out of range
		// throws from the list.
		if (_nonDeletedNodes != null)
		{
			return (BaseNode) _nonDeletedNodes.get(index);
		}
		if (_children == null)
			return null;
		return (BaseNode) _children.get(index);
	}

	/**
	 * Used during import/export.
	 */
	public ImportExportObject getChildAtIE(int index)
	{
		return getChildAt(index);
	}

	/**
	 * Return the name of the child at the given index, or null if there is no
	 * such child.
	 */
	public String getChildNameAt(int index)
	{
		BaseNode child = getChildAt(index);
		if (child != null)
			return child.getName();
		return null;
	}

	public String getReadOnlyChildNameAt(int index)
	{
		BaseNode child = getReadOnlyChildAt(index);
		if (child != null)
			return child.getName();
		return null;
	}

	public String getChildLocalNameAt(int index)
	{
		BaseNode child = getChildAt(index);
		if (child != null)
			return child.getLocalName();
		return null;
	}

	public String getChildQualifiedNameAt(int index)
	{
		BaseNode child = getChildAt(index);
		if (child != null)
			return child.getQualifiedName(child.getName(), 0);
		return null;
	}

	public String getChildLocalQualifiedNameAt(int index)
	{
		BaseNode child = getChildAt(index);
		if (child != null)
			return child.getQualifiedName(child.getLocalName(), 0);
		return null;
	}

	public BaseNode getReadOnlyChildAt(int index)
	{
		return getChildAt(index);
	}

	protected int getChildCountInternal()
	{
		if (_nonDeletedNodes != null)
		{
			return _nonDeletedNodes.size();
		}
		if (_children == null)
			return 0;
		return _children.size();
	}

	/**
	 * Get the number of (non-deleted) children this node has.
	 */
	public int getChildCount()
	{
		return getChildCountInternal();
	}

	public int getReadOnlyChildCount()
	{
		return getChildCount();
	}

	/**
	 * Get the number of children without causing the node to be expanded.
	 * Shouldn't be used in user interface functions.
	 */
	public int getChildCountNoExpandCheck()
	{
		return getChildCount();
	}

	/**
	 * Get the index of the given child under this node.
	 */
	public int getIndex(BaseNode aChild)
	{
		if (_nonDeletedNodes != null)
			return _nonDeletedNodes.indexOf(aChild);

		if (_children == null)
			return -1;
		return _children.indexOf(aChild);
	}

	/**
	 * Get an array of children from this node.
	 */
	public Object[] childrenArray()
	{
		if (_nonDeletedNodes != null)
			return _nonDeletedNodes.toArray();
		return allChildrenArray();
	}

	/**
	 * Get the children of this object - note that these are all non deleted.
	 */
	public Object[] getChildren()
	{
		return childrenArray();
	}

	/**
	 * Get all non-deleted children of this node as a list.
	 */
	public List childrenList()
	{
		// The internal list itself is returned, not a copy, and it is null when there are no
		// children.
		if (_nonDeletedNodes != null)
			return _nonDeletedNodes;
		return _children;
	}

	/**
	 * Get all non-deleted children of this node.
	 */
	public Iterator children()
	{
		if (_nonDeletedNodes != null)
			return _nonDeletedNodes.iterator();
		return allChildren();
	}

	/**
	 * Get all non-deleted children without an explicit check to expand the node
	 * (the check is part of the normal children() call.
	 */
	public Iterator childrenNoExpandCheck()
	{
		return children();
	}

	/**
	 * Like insert(), but the index is into all children, including deleted
	 * ones.
	 */
	public void allInsert(BaseNode newChild, int index)
	{
		// Create the deleted nodes list if needed
		if (newChild.isDeleted() && _nonDeletedNodes == null)
		{
			if (_children != null)
			{
				_nonDeletedNodes = new ArrayList(_children);
			}
			else
			{
				_nonDeletedNodes = new ArrayList();
			}
		}

		// Add the non deleted to the non deleted list if needed
		if (!newChild.isDeleted() && _nonDeletedNodes != null)
		{
			// All insert adjusts the index by excluding the deleted
			// nodes
			int delIndex = index - getDeletedOffset(index, true);

			// there can be duplicates
			if (!_nonDeletedNodes.contains(newChild))
			{
				_nonDeletedNodes.add(delIndex, newChild);
			}
		}

		insertInternal(newChild, index);
	}

	/**
	 * Like remove() but the index is into all children, including deleted
	 * ones.
	 */
	public void allRemove(int index)
	{
		BaseNodeImpl child = (BaseNodeImpl) getAllChildAt(index);
		removeInternal(child);
	}

	/**
	 * Return the complete list regardless of deleted or not. This creates a
	 * new, modifiable array.
	 */
	public Object[] allChildrenArray()
	{
		if (_children == null)
			return new Object[0];
		return _children.toArray();
	}

	/**
	 * Access all children from this node, not just the non-deleted ones.
	 */
	public Iterator allChildren()
	{
		if (_children != null)
			return _children.iterator();
		return EMPTY_ITERATOR;
	}

	/**
	 * Access all children from this node, not just the non-deleted ones, but
	 * without a check to see if the node has children (which can be
	 * expensive).
	 */
	public Iterator allChildrenNoExpandCheck()
	{
		return allChildren();
	}

	public ImportExportObject getAllChildAtIE(int index)
	{
		return getAllChildAt(index);
	}

	public BaseNode getAllChildAt(int index)
	{
		if (_children == null)
			return null;
		BaseNode child = (BaseNode) _children.get(index);

		if (_log.isDebugEnabled())
		{
			_log.debug("getAllChildAt: " + this + " index: "
					+ index + " ret: " + child);
		}
		return child;
	}

	public int getAllIndex(BaseNode aChild)
	{
		int index;
		if (_children == null)
			index = -1;
		else
			index = _children.indexOf(aChild);

		if (_log.isDebugEnabled())
		{
			_log.debug("getAllIndex: " + this + " child: "
					+ aChild + " ret: " + index);
		}
		return index;

	}

	public int getAllChildCount()
	{
		int count;
		if (_children != null)
		{
			count = _children.size();
		}
		else
		{
			count = 0;
		}

		if (_log.isDebugEnabled())
		{
			_log.debug("getAllChildCount: " + this + " ret: "
					+ count);
		}

		return count;
	}

	/**
	 * Return all children to be displayed in the editor diagram. By default
	 * this is all non-deleted children.
	 */
	public Iterator getDiagramChildren()
	{
		return children();
	}

	/**
	 * Return the attributes of a node to be displayed in the editor diagram.
	 */
	public Iterator getDiagramAttributes()
	{
		return EMPTY_ITERATOR;
	}

	/**
	 * Recursively clone this node and subnodes.
	 * 
	 * @param reason
	 *            look at CloneReason
	 */
	public BaseNode cloneTree(int reason)
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("cloneTree: " + this);
		}

		BaseNode clonedNode;

		clonedNode = (BaseNode) cloneNode(reason);
		// Deleted children are cloned too, because the walk covers all children.
		int len = getAllChildCount();
		for (int i = 0; i < len; i++)
		{
			BaseNode clonedChild = getAllChildAt(i).cloneTree(reason);

			// Inserting the child resets the deleted status,
			// which we don't always want. So we set it back.
			boolean deleted = clonedChild.isDeleted();
			// Children are inserted by all-children index, so deleted children keep their
			// positions among the clones.
			clonedNode.allInsert(clonedChild, i);
			clonedChild.setDeleted(deleted);
		}
		return clonedNode;
	}

	/**
	 * Clone the individual node, without any parent or children.
	 */
	public Object cloneNode(int reason)
	{
		BaseNodeImpl baseNew = null;
		try
		{
			// Object.clone is called directly, which bypasses the throwing clone() override below.
			// The copy is shallow: flags such as deleted and checksum valid, the checksum, name,
			// type and user property descriptors come from the original unless they are reset
			// here.
			baseNew = (BaseNodeImpl) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			Util.impossible(e);
		}

		// Clear any references to parents or children.
		baseNew._id = 0;
		baseNew._parent = null;
		baseNew._nonDeletedNodes = null;
		baseNew._children = null;
		baseNew._listeners = null;

		if (_reposDelegate != null)
		{
			baseNew._reposDelegate = (ReposDelegate) _reposDelegate.clone();
			// fixAfterClone takes the copy as a BaseMainNode, so any node with a repository
			// delegate must be a BaseMainNode.
			baseNew._reposDelegate.fixAfterClone((BaseMainNode) baseNew);
		}

		if (_userProps != null)
		{
			// The user property map is copied so that puts on one node do not reach the other. The
			// String values themselves are shared.
			baseNew._userProps = (HashMap) _userProps.clone();
		}

		// Note that you should not set the "deleted" state, since that is
		// managed as we're added to a tree.
		baseNew.resetListener();

		return baseNew;
	}

	/**
	 * This method is needed just for backwards compatibility - it should not be
	 * used for any new BaseNode subclasses - use cloneNode() instead.
	 */
	public Object cloneNoChildren(int reason)
	{
		return cloneNode(reason);
	}

	/**
	 * Cannot be used, must use cloneTree() or cloneNode();
	 */
	@Override
	public Object clone()
	{
		// Throwing here forces callers through cloneNode or cloneTree, which reset the parent,
		// children, id and listeners.
		throw new RuntimeException("Use cloneNode() instead of this");
	}

	/**
	 * Call postCloneFixup on the node at the top of the tree hierarchy you just
	 * cloned.
	 */
	public void postCloneFixup(BaseNode newReposNode, int level)
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("postCloneFixup: " + this);
		}

		// Do all children
		int len = getAllChildCount();
		// Children are fixed up first, so a repository node is saved only after its whole subtree
		// is done.
		for (int i = 0; i < len; i++)
		{
			getAllChildAt(i).postCloneFixup(newReposNode, level + 1);
		}

		// Save the repository node
		if (isReposNode())
			doSave(0);
	}

	/**
	 * Used for sorting; compares the identifying paths.
	 */
	public int compareTo(Object other)
	{
		// A null argument sorts after this node.
		if (other == null)
			return -1;
		return getIdentifyingPath().compareTo(((BaseNode) other).getIdentifyingPath());
	}

	/**
	 * Get a count of the number of deleted children before the given index.
	 * 
	 * @param index
	 *            the position to look up to; -1 means the number of
	 *            non-deleted children
	 * @param indexIsAll
	 *            if true, the index counts all children (deleted and not),
	 *            otherwise it counts only the non-deleted children.
	 */
	public int getDeletedOffset(int index, boolean indexIsAll)
	{
		// Counts the deleted children that come before a position, so callers can convert between
		// a non-deleted index and an all-children index. Example with children [A, B(deleted), C,
		// D]: non-deleted index 2 (before D) gives 1, so the all-children position is 3.
		// All-children index 3 gives 1, so the non-deleted position is 2.
		int offset = 0;
		// -1 is resolved against the non-deleted count in both modes, so it means "after the last
		// non-deleted child".
		if (index == -1)
		{
			index = getChildCount();
		}

		if (index == 0)
			return 0;

		int lookIndex = 0;
		int len = getAllChildCount();
		for (int i = 0; i < len; i++)
		{
			BaseNode node = getAllChildAt(i);
			if (node.isDeleted())
			{
				if (_log.isDebugEnabled())
					_log.debug("getDeleted: deleted: " + node + " found at: "
							+ i);
				offset++;
			}
			else
			{
				lookIndex++;
			}

			// Counting all children, the walk stops once the children seen reach the index.
			// Counting non-deleted children, it stops only at the first non-deleted child past the
			// index, so deleted children just before that point are included in the offset.
			if (indexIsAll)
			{
				// This is the case for a call to allInsert - these nodes
				// have NOT yet been added.
				if ((lookIndex + offset) >= index)
					break;
			}
			else
			{
				// This is the general case
				if (lookIndex > index)
					break;
			}
		}
		if (_log.isDebugEnabled())
		{
			_log.debug("getDeletedOffset: returning offset: " + offset);
		}
		return offset;
	}

	/**
	 * Check for duplicate name of a new child; if one is found, the editor is
	 * asked for a replacement name.
	 */
	public void checkForDuplicateName(BaseNode newChild)
			throws DuplicateNameException
	{
		if (!getBaseTypeNode().isChildrenMustBeUnique())
			return;

		boolean ok = false;

		// The scan starts over after each rename, because the replacement can also collide. Only
		// non-deleted children are compared, and the child itself is skipped, so a node already
		// under this parent does not match its own name.
		while (!ok)
		{
			String newName = newChild.getName();

			// Loop through the existing children
			int len = getChildCount();
			int i;
			for (i = 0; i < len; i++)
			{
				String lookChildName = getChildNameAt(i);

				if (lookChildName != null && lookChildName.equals(newName))
				{
					BaseNode lookChild = getChildAt(i);

					// Allow the same name if same node
					if (lookChild == newChild)
						continue;

					AppEditor editor = getEditor();
					if (editor == null)
					{
						Util
								.impossible("Duplicate name when no editor: "
										+ lookChild);
					}
					String replaceName = editor.askDuplicateName(lookChild,
							newName);
					// A null answer means the user cancelled. The child keeps its name, and the
					// exception stops the insert or rename.
					if (replaceName == null)
					{
						_log.debug("checkName: cancelled");
						throw new DuplicateNameException();
					}
					// When the child is already under this node, setName runs this check again for
					// the replacement name.
					newChild.setName(replaceName);

					// Start over again with the new name
					break;
				}
			}
			if (i >= len)
			{
				// We did not find any names that match and
				// so we're ok
				ok = true;
			}
		}
	}

	/**
	 * Get the BaseMainNode that owns this Base Node, or null if it is not part of a
	 * repository.
	 */
	public BaseMainNode getMainNode()
	{
		return null;
	}

	public void setProjectNode(IProject project)
	{
		Util.implementmeDie();
	}

	public IProject getProjectNode()
	{
		if (_reposDelegate != null)
		{
			return _reposDelegate.getProjectNode();
		}

		BaseNode mainNode = getMainNode();
		if (mainNode != null)
		{
			if (mainNode == this)
			{
				// This is a main node without a repos delegate
				return null;
			}
			else
			{
				return mainNode.getProjectNode();
			}
		}
		return null;
	}

	/**
	 * If the given main node is in another project, look for the node at the
	 * same path in this node's project.
	 * 
	 * @param origMainNode
	 *            the referenced node, possibly not in this project.
	 * @return mainNode to use in this node subtree (could be same as input
	 *         mainNode)
	 */
	public BaseMainNode fixReferenceForThisProject(BaseMainNode origMainNode)
	{
		BaseMainNode newMainNode = origMainNode;
		IProject thisProject = getProjectNode();
		// Only a reference into another project is redirected, to the node at the same
		// project-root-relative path in this project. If there is none, the original stays.
		if (origMainNode != null
				&& origMainNode.getProjectNode() != thisProject)
		{
			// See if a node by this name exists in our project - if it does
			// we change this ref.
			newMainNode = getRuntime().findMainNode(
					thisProject,
					ResourceHelper.getProjectRootRelativePath(origMainNode
							.getResource().getProject(),
							origMainNode.getResource().getProjectRelativePath(),
							getRuntime()));
			if (newMainNode == null)
			{
				if (_log.isDebugEnabled())
				{
					_log.debug("fixReferenceForThisProject: " + this
							+ " orig: " + origMainNode + " not changing");
				}
				return origMainNode;
			}
			if (_log.isDebugEnabled())
			{
				_log.debug("fixReferenceForThisProject: " + this + " orig: "
						+ origMainNode + " new: " + newMainNode
						+ " CHANGING - found in this project");
			}
		}
		return newMainNode;
	}

	/**
	 * Get the repository delegate of the mainNode that owns this Base Node.
	 */
	public ReposDelegate getMainReposDelegate()
	{
		BaseNode mainNode = getMainNode();
		if (mainNode == null)
			return null;
		return mainNode.getReposDelegate();
	}

	public ReposDelegate getReposDelegate()
	{
		return (_reposDelegate);
	}

	public void setReposDelegate(ReposDelegate delegate)
	{
		_reposDelegate = delegate;
	}

	/**
	 * Return true if the identity of a derived node matches this one (by
	 * default, the names are compared).
	 */
	public boolean isIdEqualToDerived(BaseNode other, CompareTreesContext context)
	{
		return StringUtils.equals(getName(), other.getName());
	}

	/**
	 * Return the basic internal name for this element.
	 */
	public String getName()
	{
		// For repository nodes, we return the file name.
		if (getResource() != null)
		{
			// A repository node takes its name from its file, so _name is ignored while a resource
			// exists. getLocalName still returns _name.
			return BaseTypeNode.getNameSansExtension(getResource());
		}
		return _name;
	}

	/**
	 * Return the local name of this element. This is overridden by base nodes
	 * that can have name space qualifications, otherwise, it is the same as the
	 * regular name.
	 */
	public String getLocalName()
	{
		return _name;
	}

	/**
	 * Return the qualified name of this node.
	 */
	public String getQualifiedName(String baseName, int qualifyingIndexOffset)
	{
		// With a low value of 1, every node with a parent is qualified, even the first. A root,
		// whose index is -1, is not. Example: name "item", index 2, offset 0 gives "item[2]".
		return getQualifiedName(1, baseName, qualifyingIndexOffset);
	}

	/**
	 * Return the qualified name of this element if its name index is at least
	 * lowValue, otherwise the baseName is returned with no qualification.
	 */
	protected String getQualifiedName(int lowValue, String baseName,
			int qualifyingIndexOffset)
	{
		int nodeIndex = getNodeNameIndex();
		if (nodeIndex >= lowValue)
		{
			StringBuffer name = new StringBuffer();
			name.append(baseName);
			name.append("[");
			name.append(Integer.toString(nodeIndex + qualifyingIndexOffset));
			name.append("]");
			return name.toString();
		}
		return baseName;
	}

	/**
	 * Verify that a name being set is not empty, null or all whitespace.
	 */
	protected void checkForEmptyName(String newName)
			throws InvalidNameException
	{
		if (newName == null || newName.equals("")
				|| StringUtils.isWhitespace(newName))
		{
			throw new InvalidNameException(
					Messages.BaseNodeImpl_NameEmpty,
					InvalidNameException.NAME_IS_EMPTY);
		}
	}

	/**
	 * Set the name of this element.
	 */
	public void setName(String newName) throws InvalidNameException
	{
		checkForEmptyName(newName);
		// For resources, the "real" name is the file name, so the file
		// is renamed too, once the name has passed the checks.
		if (_reposDelegate != null)
		{
			ReposDelegate.checkName(newName);
			IFile oldResource = getResource();
			// The current file name is compared without its extension, and the new file takes
			// the main node suffix.
			if (oldResource != null
					&& !BaseTypeNode.removeExtensionStatic(oldResource.getName())
							.equals(newName))
			{
				try
				{
					IPath newPath = oldResource.getFullPath()
							.removeLastSegments(1).append(newName + BaseTypeNode.SUFFIX_WITH_DOT);
					// The refresh brings the workspace in step with the disk, so exists() reflects
					// the file's current state. A missing file is not moved, but the delegate is
					// still pointed at the new path.
					oldResource.refreshLocal(IResource.DEPTH_ONE, null);
					if (oldResource.exists())
					{
						oldResource.move(newPath, true, null);
					}

					IResource res = getRuntime().getWorkspaceRoot().getFile(newPath);
					
					_reposDelegate.setResource((IFile) res);
					
					// The cast requires any node with a repository delegate to be a BaseMainNode.
					getRuntime().mainNodeRenamed((BaseMainNode) this, oldResource);

				}
				catch (CoreException e)
				{
					// Core failures surface as InvalidNameException, with the original exception
					// kept as the cause.
					InvalidNameException ine = new InvalidNameException(
							e.getMessage(), InvalidNameException.RESOURCE_ERROR);
					ine.initCause(e);
					throw ine;
				}
			}
		}

		String oldName = _name;
		// The name is stored before the duplicate check, so the parent compares against the new
		// value. That check may rename the node again through setName; when it refuses, the old
		// name is put back.
		_name = newName;

		if (!StringUtils.equals(oldName, newName))
		{
			if (getParentBaseNode() != null)
			{
				try
				{
					getParentBaseNode().checkForDuplicateName(this);
				}
				catch (RuntimeException e)
				{
					_name = oldName;
					throw e;
				}
			}

			treeStringModified();

			if (_reposDelegate != null)
			{
				if (oldName == null) // it is new
				{
					if (getResource() == null)
					{
						return;
					}

					IPath path = getResource().getFullPath();
					path = path.append(newName);
					IFile file = getRuntime().getWorkspaceRoot().getFile(path);
					try
					{
						getRuntime().setupMainNode(file, (BaseMainNode) this, -1);
					}
					catch (CoreException e)
					{
						CreateException ce = new CreateException(
								NLS.bind(
										Messages.ReposDelegate_ErrorCreating,
										this), e);
						throw ce;
					}
				}

				if (getEditor() != null
						&& this == getEditor().getCurrentMainNode())
				{
					// If we are renaming the current main node, tell the
					// editor about it again.
					getEditor().setCurrentMainNode((BaseMainNode) this);
				}
			}
		}
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String newDescription)
	{
		_description = newDescription;
		treeStringModified();
	}

	/**
	 * @return the type of object this is
	 */
	public BaseTypeNode getBaseTypeNode()
	{
		return _type;
	}

	/**
	 * Return the appropriate base type node for the given context. By default
	 * this just returns the type stored in this node.
	 */
	public BaseTypeNode getBaseTypeNode(ImportExportContext context)
	{
		return _type;
	}

	public int getTypeNumber()
	{
		return _type.getTypeNumber();
	}

	public void setBaseTypeNode(BaseTypeNode type) throws InvalidNameException
	{
		_type = type;
	}

	public String getHelpId()
	{
		return _type.getHelpId();
	}

	/**
	 * Return true if this node's children are exported (i.e., have been read
	 * in, if they were importing).
	 */
	public boolean isChildrenExported()
	{
		if ((_flags & FLAG_CHILDREN_EXPORTED) != 0)
			return true;
		return false;
	}

	/**
	 * Set whether children are exported (have been read in, if we were
	 * importing).
	 */
	public void setChildrenExported(boolean exported)
	{
		if (exported)
			_flags |= FLAG_CHILDREN_EXPORTED;
		else
			_flags &= ~FLAG_CHILDREN_EXPORTED;
	}

	public boolean isExportingChildren()
	{
		if ((_flags & FLAG_EXPORTING_CHILDREN) != 0)
			return true;
		return false;
	}

	/**
	 * Set whether the children are currently being exported.
	 */
	public void setExportingChildren(boolean exported)
	{
		if (exported)
			_flags |= FLAG_EXPORTING_CHILDREN;
		else
			_flags &= ~FLAG_EXPORTING_CHILDREN;
	}

	public boolean isDeleted()
	{
		if ((_flags & FLAG_DELETED) != 0)
			return true;
		return false;
	}

	public void setDeleted(boolean deleted)
	{
		if (deleted)
		{
			if (_log.isDebugEnabled())
				_log.debug("setDeleted " + this + ": " + deleted);
			_flags |= FLAG_DELETED;

		}
		else
		{
			if (_log.isDebugEnabled())
				_log.debug("setDeleted " + this + ": " + deleted);
			_flags &= ~FLAG_DELETED;
		}
	}

	/**
	 * Return true if it is o.k. for this object to be deleted by the user.
	 */
	public boolean canDelete()
	{
		if (getBaseTypeNode().isAllowDelete() && !isDeleted()
				&& !isReadOnly())
		{
			return true;
		}
		return false;
	}

	/**
	 * Return whether or not this object should be retained when it is deleted.
	 * Some objects when deleted get dropped immediately but others are retained
	 * so they can be undeleted.
	 */
	public boolean isRetainDeletedNodes()
	{
		// Both the type and this particular node must allow a deleted node to be kept.
		if (_type.isRetainDeletedNodes() && isRetainThisDeletedNode())
			return true;
		return false;
	}

	/**
	 * Returns true if this particular node may be retained when deleted (if
	 * its type retains deleted nodes).
	 */
	public boolean isRetainThisDeletedNode()
	{
		return true;
	}

	/**
	 * Return whether or not this object can be opened by the user.
	 */
	public boolean isAllowOpen()
	{
		return getBaseTypeNode().isAllowOpen();
	}

	/**
	 * Return whether or not opening this node shows its properties. This is
	 * false by default.
	 */
	public boolean isOpenShowsProperties()
	{
		return false;
	}

	/**
	 * Get a checksum summarizing this object and its children.
	 * 
	 * @throws IOException
	 */
	public String getChecksum(ImportExportContext context)
			throws IOException
	{
		// A stale checksum is recomputed only when asked for here. It stays valid until modified()
		// or an invalidation below this node clears it.
		if (!isChecksumValid())
		{
			calcChecksum(context);
		}
		return _checksum;
	}

	public void setChecksum(String checksum)
	{
		_checksum = checksum;
	}

	/**
	 * Return whether the current checksum is valid or not.
	 */
	public boolean isChecksumValid()
	{
		if ((_flags & FLAG_CHECKSUM_VALID) != 0)
			return true;
		return false;
	}

	/**
	 * Set whether the current checksum is valid or not. Invalidating also
	 * invalidates the ancestors' checksums and clears the checksum.
	 */
	public void setChecksumValid(boolean checksumValid)
	{
		// Invalidation runs upward first, so every ancestor's checksum is cleared whenever a
		// descendant changes. Marking a checksum valid affects only this node.
		if (!checksumValid && !isRoot())
		{
			getParentBaseNode().setChecksumValid(false);
		}
		if (checksumValid)
			_flags |= FLAG_CHECKSUM_VALID;
		else
			_flags &= ~FLAG_CHECKSUM_VALID;

		if (!checksumValid)
		{
			setChecksum(null);
		}
	}

	public int getIncarnation()
	{
		return _incarnation;
	}

	public void setIncarnation(int inc)
	{
		_incarnation = inc;
	}

	/**
	 * Called just before a tree root is added so that the tree can be modified
	 * in any way required.
	 */
	public void setupTreeRootForAdd(IBaseTree tree)
	{
	}

	/* Tree UI methods */
	public void uiOpen()
	{
		getRuntime().showWaitCursorWhileProgress(new Runnable()
		{
			public void run()
			{
				if (isOpenShowsProperties())
				{
					uiProperties();
				}
				else if (getEditor() != null)
				{
					getEditor().setCurrentMainNode((BaseMainNode) BaseNodeImpl.this);
				}
			}
		}, NLS.bind(Messages.BaseNodeImpl_Opening, getBaseTypeNode()
				.getName(), getName()));

	}

	public void uiValidate(int options)
	{
		uiValidate(options, getMainNode(), 0);
	}

	/**
	 * @param options
	 *            validate options
	 * @param validateFirstNode
	 *            the main node the resulting execution status is recorded for
	 * @param causingAct
	 *            a general categorization of the action which caused this
	 *            validate
	 */
	public void uiValidate(int options, BaseMainNode validateFirstNode,
			int causingAct)
	{
		if (Environment.isBatchTestMode())
		{
			if (_testNodesValidated == null)
				_testNodesValidated = new ArrayList();
			_testNodesValidated.add(this);
		}

		if ((causingAct & BaseExecutionStatus.ACT_ACTIVATION) != 0)
		{
			options = options | VAL_EDITOR_SWITCH;
		}

		BaseExecutionStatus es = getRuntime().createExecutionStatus();

		es.setCausingActivity(causingAct);
		doValidate(options, es);

		AppEditor editor = getEditor();
		// Temporary execution status is not recorded or shown
		if ((options & VAL_SILENT) == 0)
		{
			if (editor != null)
			{
				editor.addExecStatus(validateFirstNode, es);
			}

			if (es.getOverallSeverity() > 0)
			{
				if (editor != null)
					editor.showResultsView(es);
			}
		}
	}

	/**
	 * Validate into the given execution status object.
	 */
	public void uiValidate(int options, BaseExecutionStatus es)
	{
		if (Environment.isBatchTestMode())
		{
			if (_testNodesValidated == null)
				_testNodesValidated = new ArrayList();
			_testNodesValidated.add(this);
		}

		doValidate(options, es);
	}

	public void uiCut(IBaseTree tree)
	{
		doCut(tree, null);
	}

	public void uiCut(IBaseTree tree, TreeActionComposite cAction)
	{
		doCut(tree, cAction);
	}

	public void uiCopy(IBaseTree tree)
	{
		doCopy(tree);
	}

	public void uiPaste(IBaseTree tree)
	{
		uiPaste(tree, -1, null);
	}

	public void uiPaste(IBaseTree tree, TreeActionComposite cAction)
	{
		uiPaste(tree, -1, cAction);
	}

	public void uiPaste(BaseNode sourceNode, int position, int transferAction,
			TreeActionComposite cAction)
	{
		doPaste(getTree(), sourceNode, transferAction, position, null, cAction);
	}

	/**
	 * @param position
	 *            -1 for just add to end, or specified position.
	 */
	public void uiPaste(IBaseTree tree, int position)
	{
		uiPaste(tree, position, null);
	}

	public void uiPaste(IBaseTree tree, int position, TreeActionComposite cAction)
	{

		doPaste(tree, position, cAction);
	}

	/**
	 * Add a parent of the current element.
	 */
	public void uiPasteParent(IBaseTree tree)
	{
		doPasteParent(tree);
	}

	/**
	 * Delete the object including all of its descendants.
	 */
	public void uiDelete(IBaseTree tree)
	{
		doDelete(tree);
	}

	public void uiDelete(TreeActionComposite cAction)
	{
		doDelete(cAction);
	}

	public void uiDelete()
	{
		uiDelete((IBaseTree) null);
	}

	/**
	 * Called from the action bars to save this object.
	 */
	public void uiSave()
	{
		if (_reposDelegate != null && _reposDelegate.needsSave())
		{
			if (_log.isDebugEnabled())
			{
				_log.debug("doSave: " + this);
			}
			getRuntime().showWaitCursorWhile(new Runnable()
			{
				public void run()
				{
					doSave(0);
				}

			}, AppCommon.WAIT_SUP_GUI_UPDATE);
		}
	}

	/**
	 * Show the properties of this node.
	 */
	public void uiProperties()
	{
		uiProperties(null, null, null);
	}

	public void uiProperties(TreeActionComposite cAction)
	{
		uiProperties(null, null, cAction);
	}

	public void uiProperties(IBaseTree tree)
	{
		uiProperties(tree, null, null);
	}

	public void uiProperties(IBaseTree tree, PropertyResultListener prl)
	{
		doProperties(tree, prl, null);
	}

	public void uiProperties(IBaseTree tree, PropertyResultListener prl,
			TreeActionComposite cAction)
	{
		doProperties(tree, prl, cAction);
	}

	public void uiHelp(IBaseTree tree)
	{
		doHelp(tree);
	}

	/* TreeActionHandler methods */
	public void doOpen()
	{
		// No default functionality
	}

	/**
	 * Perform validation on this element.
	 */
	public void doValidate(int options, BaseExecutionStatus results)
	{
		// No default functionality.
	}

	/**
	 * Selection version of doCut.
	 */
	public void doSelectionCut(IBaseTree tree, List selectedNodes)
	{
		if (!getBaseTypeNode().isAllowCut())
			throw new PasteException(Messages.BaseNodeImpl_CutNotAllowed);

		if (_log.isDebugEnabled())
		{
			_log.debug("doCut " + this);
		}

		// Clones of the deleted subtrees are handed to the editor together with the delete action.
		List<BaseNode> trulyRemoved = new ArrayList<BaseNode>();
		TreeActionComposite deleteAction = doSelectionDelete(tree,
				selectedNodes, true, true, null, trulyRemoved);
		getEditor().doCut(tree, this, deleteAction, trulyRemoved);

	}

	/**
	 * Delete the current element and its descendants and put the deleted
	 * elements into the clipboard for later pasting.
	 */
	public void doCut(IBaseTree tree, TreeActionComposite cAction)
	{
		if (!getBaseTypeNode().isAllowCut())
			throw new PasteException(Messages.BaseNodeImpl_CutNotAllowed);

		if (_log.isDebugEnabled())
		{
			_log.debug("doCut " + this);
		}

		List<BaseNode> trulyRemoved = new ArrayList<BaseNode>();
		TreeActionComposite deleteAction = doSelectionDelete(tree, null, true,
				true, cAction, trulyRemoved);
		getEditor().doCut(tree, this, deleteAction, trulyRemoved);
	}

	public void doSelectionCopy(IBaseTree tree, List selectedNodes)
	{
		if (!getBaseTypeNode().isAllowCopy())
			throw new PasteException(Messages.BaseNodeImpl_CopyNotAllowed);

		if (_log.isDebugEnabled())
		{
			_log.debug("doCopy " + this);
		}

		getEditor().doCopy(tree, selectedNodes);
	}

	/**
	 * Copy this node and its elements.
	 */
	public void doCopy(IBaseTree tree)
	{
		if (!getBaseTypeNode().isAllowCopy())
			throw new PasteException(Messages.BaseNodeImpl_CopyNotAllowed);

		if (_log.isDebugEnabled())
		{
			_log.debug("doCopy " + this);
		}

		getEditor().doCopy(tree, Arrays.asList(new BaseNode[]{this}));
	}

	/**
	 * Return the node to start a move/copy of this node from. By default this
	 * node itself.
	 */
	public BaseNode getStartMoveCopyNode(BaseNode parent)
	{
		return this;
	}

	/**
	 * In response to a UI request, paste the clipboard on this node.
	 */
	public void doPaste(IBaseTree tree, int position,
			TreeActionComposite outerCAction)
	{
		doPaste(tree, position, outerCAction, false);
	}

	/**
	 * @param parent
	 *            create new parent node
	 */
	public void doPaste(IBaseTree tree, int position,
			TreeActionComposite outerCAction, boolean parent)
	{
		if (!getBaseTypeNode().isAllowPaste())
			throw new PasteException(Messages.BaseNodeImpl_PasteNotAllowed);

		_log.debug("doPaste");

		// The new composite is added to the outer one when one is given, and it is always run here
		// after the editor fills it.
		TreeActionComposite cAction = new TreeActionComposite(
				Messages.BaseNodeImpl_PasteOn, getEditor());
		if (outerCAction != null)
			outerCAction.add(cAction);

		getEditor().doPaste(tree, this, position, cAction, parent);
		cAction.doAction();
	}

	public void doPasteParent(IBaseTree tree)
	{
		if (!getBaseTypeNode().isAllowPaste())
			throw new PasteException(Messages.BaseNodeImpl_PasteNotAllowed);

		_log.debug("doPasteParent");

		getEditor().doPaste(tree, this, -1, null, true);
	}

	/**
	 * Return the type this node will have after being pasted on the given
	 * target. By default it is this node's type.
	 */
	public BaseTypeNode getNodeTypeAfterPaste(IBaseTree tree,
			BaseNode pasteTarget)
	{
		return getBaseTypeNode();
	}

	/**
	 * Allows subclasses to adjust a tree action used for paste.
	 */
	public void setupTreeActionForPaste(TreeAction action, BaseNode sourceNode,
			BaseNode origSourceNode, int transferAction)
	{
	}

	/**
	 * Post search action.
	 * 
	 * @param found
	 *            whether anything was found while searching
	 * @return true if this node should be marked
	 */
	public boolean afterSearch(boolean found)
	{
		// By default nothing more is necessary.
		return false;
	}

	public static class DeleteAbortException extends Exception
	{
	}

	public void doUnDelete()
	{
		Util.impossible("not implemented");
	}

	/**
	 * Deletes this object from the UI.
	 */
	public void doDelete(IBaseTree tree)
	{
		doSelectionDelete(tree, null, true, false, null);
	}

	public void doDelete(TreeActionComposite cAction)
	{
		doSelectionDelete(getTree(), null, true, false, cAction);
	}

	/**
	 * @param allSelected
	 *            true if this means that all selected nodes should be deleted,
	 *            false if everything EXCEPT the selected nodes should be
	 *            deleted.
	 */
	public void doSelectionDelete(IBaseTree tree, List selectedNodes,
			boolean allSelected)
	{
		doSelectionDelete(tree, selectedNodes, allSelected, false, null);
	}

	protected TreeActionComposite doSelectionDelete(IBaseTree tree,
			List selectedNodes, boolean allSelected, boolean cut,
			TreeActionComposite cAction)
	{
		return doSelectionDelete(tree, selectedNodes, allSelected, cut,
				cAction, null);
	}

	/**
	 * @param allSelected
	 *            true if this means that all selected nodes should be deleted,
	 *            false if everything EXCEPT the selected nodes should be
	 *            deleted.
	 * @param cloneNodesToDelete
	 *            if set, put a clone of the subtree that is to be deleted into
	 *            this list
	 */
	protected TreeActionComposite doSelectionDelete(IBaseTree tree,
			List selectedNodes, boolean allSelected, boolean cut,
			TreeActionComposite cAction, List cloneNodesToDelete)
	{
		// An empty selection is treated like no selection, which means acting on this node alone.
		if (selectedNodes != null && selectedNodes.size() == 0)
			selectedNodes = null;

		if (_log.isDebugEnabled())
		{
			_log.debug("UI Delete: " + (allSelected ? "" : "NOT selected")
					+ (cut ? "CUT" : "DELETE")
					+ (selectedNodes != null ? selectedNodes.toString()
							: toString()));
		}

		List nodesToDelete = new ArrayList();
		String label = "";

		if (selectedNodes != null)
		{
			// Must all have the same parent
			if (selectedNodes.size() > 1)
			{
				Iterator it = selectedNodes.iterator();
				while (it.hasNext())
				{
					BaseNode node = (BaseNode) it.next();
					// All selected nodes must share this node's parent. Otherwise an error is
					// shown and nothing is deleted.
					if (node.getParentBaseNode() != this
							.getParentBaseNode())
					{
						getBaseTypeNode().getRuntime()
								.showError(
										Messages.BaseNodeImpl_CannotDeleteAnyNodes);
						return null;
					}
				}
			}
			if (allSelected)
			{
				label = Messages.BaseNodeImpl_DeleteAllSelected;
				Iterator it = selectedNodes.iterator();
				while (it.hasNext())
				{
					nodesToDelete.add(it.next());
				}
			}
			else
			{
				// Find the siblings that are not in the selected
				// list and add those.
				label = Messages.BaseNodeImpl_DeleteNotSelected;
				if (this.getParentBaseNode() != null)
				{
					BaseNode parentNode = this.getParentBaseNode();

					int len = parentNode.getChildCount();

					for (int i = 0; i < len; i++)
					{
						BaseNode childNode = parentNode.getChildAt(i);
						// "Everything except the selection" takes only the non-deleted siblings
						// that canDelete allows.
						if (!selectedNodes.contains(childNode)
								&& childNode.canDelete())
						{
							nodesToDelete.add(childNode);
						}
					}
				}
			}
		}
		else
		{
			// Simple case - just the current node.
			if (allSelected)
			{
				if (!getRuntime().isSuppressGuiUpdate())
				{
					label = NLS.bind(cut ? Messages.BaseNodeImpl_Cut
							: Messages.BaseNodeImpl_Delete, this);
				}
				nodesToDelete.add(this);
			}
		}

		// With no selection and allSelected false, nothing is chosen, so nothing is deleted and
		// null is returned.
		if (nodesToDelete.size() == 0)
			return null;

		// Clones are taken before the delete runs, so the list holds the subtrees as they were.
		if (cloneNodesToDelete != null)
		{
			// Snapshot the subtrees before they are deleted.
			for (Object obj : nodesToDelete)
			{
				if (obj instanceof BaseNode)
					cloneNodesToDelete.add(((BaseNode) obj).cloneTree(CLONE_FOR_COPY));
			}
		}

		return createAndRunDelete(tree, label, nodesToDelete, cAction);

	}

	/**
	 * Takes a list of nodes to be deleted, creates the delete actions in a
	 * composite and runs it.
	 */
	protected TreeActionComposite createAndRunDelete(final IBaseTree tree,
			String runLabel, final List nodesToDelete,
			TreeActionComposite outerCAction)
	{
		TreeActionComposite cAction = new TreeActionComposite(runLabel,
				getEditor());
		if (outerCAction != null)
			outerCAction.add(cAction);

		getRuntime().showWaitCursorWhileProgress(new Runnable()
		{
			public void run()
			{
				try
				{
					Iterator it = nodesToDelete.iterator();
					while (it.hasNext())
					{
						BaseNodeImpl node = (BaseNodeImpl) it.next();
						node.createDeleteActions(getEditor(), cAction, tree,
								tree != null ? tree.getNumber() : 0, TOP_LEVEL);
					}
					
					// If any node aborts while its actions are being created, no delete runs. The
					// composite is still returned and stays in the outer composite.
					cAction.doAction();
				}
				catch (DeleteAbortException e)
				{
				}
			}
		}, nodesToDelete.size() > 1 ? Messages.BaseNodeImpl_DeletingNodes
				: NLS.bind(Messages.BaseNodeImpl_Deleting, this));

		return cAction;
	}

	/**
	 * Create the delete actions for this and all sub objects.
	 * 
	 * @param topLevel
	 *            if this is true, then this is the top level element of a
	 *            selected element.
	 * @throws DeleteAbortException
	 */
	public void createDeleteActions(AppEditor editor,
			TreeActionComposite cAction, IBaseTree tree, int treeNumber,
			boolean topLevel) throws DeleteAbortException
	{
		TreeAction action = getRuntime().createTreeAction(
				Messages.BaseNodeImpl_DeleteFromUI, TreeAction.DELETE,
				tree);
		action.setSourceTreeNumber(treeNumber);

		// Non-top-level deletes carry OPT_DESCENDANT_NODE, which undoAction tests, so the add
		// notification on undo is sent only for the top node of each deleted subtree.
		if (!topLevel)
		{
			// Marks the delete as part of another delete
			action.addOption(TreeAction.OPT_DESCENDANT_NODE);
		}

		// If there any children, put them in the composite first.
		int childCount = getChildCount();
		// The children's delete actions are added to the composite before this node's own action.
		for (int i = 0; i < childCount; i++)
		{
			BaseNodeImpl childNode = (BaseNodeImpl) getChildAt(i);
			childNode.createDeleteActions(editor, cAction, tree, treeNumber,
					false);
		}

		if (getEditor() != null && isReposNode())
		{
			// Repository nodes also get the editor's global undo context.
			action.addContext(getEditor().getGlobalUndoContext());
		}

		action.setTargetNode(this);
		cAction.add(action);
	}

	protected void beforeSave()
	{
	}

	protected void afterSave()
	{
	}

	public void doSave(int options)
	{
		doSave(options, null, new NullProgressMonitor());
	}

	/**
	 * Main save command - base nodes which are part of a repository save
	 * through their repository delegate.
	 */
	public void doSave(int options, Set<IFile> nodesToSave,
			IProgressMonitor monitor)
	{
		// beforeSave and afterSave run only when the delegate needs a save.
		if (_reposDelegate != null && _reposDelegate.needsSave())
		{
			beforeSave();

			_reposDelegate.save(options, nodesToSave, monitor);

			afterSave();
		}
	}

	/**
	 * Returns true if this repository node should not be modified.
	 */
	public boolean isReadOnly()
	{
		if (_reposDelegate == null)
			return false;
		return _reposDelegate.isReadOnly();
	}

	public boolean allowWeakReference()
	{
		return false;
	}

	/**
	 * Show the help for this node.
	 */
	public void doHelp(IBaseTree tree)
	{
		getRuntime().showHelpContext(getHelpId());
	}

	/**
	 * Cleanup tasks.
	 */
	public void doClose()
	{
		// No default functionality
	}

	/**
	 * Get whether this node should be visible or not. True by default.
	 */
	public boolean isVisible()
	{
		return true;
	}

	/**
	 * Return the first visible node, starting at this one and following first
	 * children. Return null if there isn't any.
	 */
	public BaseNode getFirstVisible()
	{
		BaseNode firstChild = this;
		// Only first children are followed, so a visible node in a later branch is not found.
		while (!firstChild.isVisible())
		{
			if (firstChild.getChildCount() < 1)
			{
				return null;
			}
			firstChild = firstChild.getChildAt(0);
		}
		return firstChild;
	}

	/**
	 * Find all of the visible children and put them in the list. Invisible
	 * children are replaced by their visible descendants.
	 * 
	 * @param children
	 *            the list where children are to be put.
	 */
	private void findReadOnlyVisibleChildren(List children)
	{
		int len = this.getReadOnlyChildCount();
		for (int i = 0; i < len; i++)
		{
			BaseNodeImpl childElem = (BaseNodeImpl) getReadOnlyChildAt(i);
			if (childElem.isVisible())
			{
				children.add(childElem);
			}
			else
			{
				childElem.findReadOnlyVisibleChildren(children);
			}
		}
	}

	/**
	 * Put all of the direct children into the list.
	 * 
	 * @param children
	 *            the list where children are to be put.
	 */
	private void findReadOnlyChildren(List children)
	{
		int len = this.getReadOnlyChildCount();
		for (int i = 0; i < len; i++)
		{
			BaseNodeImpl childElem = (BaseNodeImpl) getReadOnlyChildAt(i);
			children.add(childElem);
		}
	}

	public List getReadOnlyVisibleChildren()
	{
		List children = new ArrayList();
		findReadOnlyVisibleChildren(children);
		return children;

	}

	public List getReadOnlyChildren()
	{
		List children = new ArrayList();
		findReadOnlyChildren(children);
		return children;
	}

	/**
	 * Find all of the visible children and put them in the list. Invisible
	 * children are replaced by their visible descendants.
	 * 
	 * @param children
	 *            the list where children are to be put.
	 */
	private void findVisibleChildren(List children)
	{
		int len = this.getChildCount();
		for (int i = 0; i < len; i++)
		{
			BaseNodeImpl childElem = (BaseNodeImpl) getChildAt(i);
			if (childElem.isVisible())
			{
				children.add(childElem);
			}
			else
			{
				childElem.findVisibleChildren(children);
			}
		}
	}

	/**
	 * Return the nearest visible ancestor in the tree, or null if there isn't
	 * one.
	 */
	public BaseNode getVisibleParent()
	{
		BaseNode lookParent = this._parent;
		while (lookParent != null && !lookParent.isVisible())
		{
			lookParent = lookParent.getParentBaseNode();
		}
		return lookParent;
	}

	public List getVisibleChildren()
	{
		List children = new ArrayList();
		findVisibleChildren(children);
		return children;
	}

	/**
	 * Get the xpath name used to identify this in xml documents. Must be
	 * implemented by subclasses.
	 */
	public String getXpathName(Map nsNodeMap, int options,
			int qualifyingIndexOffset)
	{
		Util.impossible("Must be subclassed");
		return null;
	}

	/**
	 * Set the dirty flag of the repository delegate, if any.
	 */
	public void setDirty(boolean dirty)
	{
		if (_reposDelegate != null)
		{
			_reposDelegate.setDirty(dirty);
		}
	}

	public boolean isDirty()
	{
		// A node without a repository delegate is always reported dirty.
		if (_reposDelegate == null)
			return true;

		return !_reposDelegate.isSaved();
	}

	public boolean isIgnoreSetDirty()
	{
		ReposDelegate reposDelegate = getMainReposDelegate();
		if (reposDelegate == null)
			return false;
		return reposDelegate.isIgnoreSetDirty();
	}

	/**
	 * Start ignoring setDirty calls on the main node's repository delegate.
	 * 
	 * @return the previous ignoreSetDirty state
	 */
	public boolean startIgnoreSetDirty()
	{
		ReposDelegate reposDelegate = getMainReposDelegate();
		if (reposDelegate == null)
			return false;
		// The previous state returned here is what callers later pass to endIgnoreSetDirty.
		boolean prevIgnore = reposDelegate.isIgnoreSetDirty();
		reposDelegate.startIgnoreSetDirty();
		return prevIgnore;

	}

	public void endIgnoreSetDirty(boolean prevIgnore)
	{
		ReposDelegate reposDelegate = getMainReposDelegate();
		if (reposDelegate == null)
			return;
		reposDelegate.endIgnoreSetDirty();
	}

	public boolean isSaved()
	{
		// isSaved, needsSave, setSaved and isImporting require a repository delegate.
		return _reposDelegate.isSaved();
	}

	public boolean needsSave()
	{
		return _reposDelegate.needsSave();
	}

	/**
	 * @param saved
	 *            marks this object as saved if true.
	 */
	public void setSaved(boolean saved)
	{
		_reposDelegate.setSaved(saved);
	}

	public boolean isImporting()
	{
		return _reposDelegate.isImporting();
	}

	/**
	 * Signal that the displayed string of this node has changed so the tree
	 * display is updated.
	 */
	public void treeStringModified()
	{
		if (getRuntime() == null
				|| getRuntime().isSuppressGuiUpdate())
			return;

		String treeDisplayString = treeDisplayString();
		if (treeDisplayString != null)
		{
			// A parent whose type sorts its children is refreshed, since the new text may move
			// this node among its siblings.
			if (getParentBaseNode() != null
					&& getBaseTypeNode().needsSort(getParentBaseNode()))
			{
				((BaseNodeImpl) getParentBaseNode()).fireRefresh();
			}
			treeCellModified();
		}
	}

	/**
	 * Notify that something about this node's display has changed.
	 */
	public void treeCellModified()
	{
		if (getRuntime().isSuppressGuiUpdate())
			return;

		fireChange();
	}

	protected boolean beingCreated()
	{
		if (getName() == null)
			return true;
		return false;
	}

	/**
	 * Signal that the object has been modified, and a save is needed.
	 */
	public void modified(int options)
	{
		// Nodes without a name are still being created - ignore them
		if (beingCreated())
		{
			if (_log.isDebugEnabled())
			{
				_log.debug("modified " + this + " before name set - ignoring");
			}
			return;
		}

		AppRuntime runtime = getRuntime();
		AppEditor editor = runtime != null ? runtime.getEditor() : null;
		// Fails when the runtime checks locks and none is held.
		if (runtime != null && runtime.checkingAndUnlocked())
		{
			Util.impossible("Modification of " + this
					+ " with no lock");
		}

		// Without a runtime, or with no editor while modifications are disallowed, nothing is
		// recorded.
		if (runtime == null || (editor == null && !runtime.isAllowModifications()))
		{
			return;
		}

		if (_log.isDebugEnabled())
		{
			_log.debug("modified " + this);
		}

		// MODIFIED_NOT_DIRTY - don't mark dirty
		if (_reposDelegate != null
				&& (options & MODIFIED_NOT_DIRTY) == 0)
		{
			// The incarnation advances only for nodes with a repository delegate and without
			// MODIFIED_NOT_DIRTY. Subnodes report through their main node below.
			_incarnation++;
			_reposDelegate.setDirty(true);

			if (_log.isDebugEnabled())
			{
				_log.debug("modified (DIRTY) " + this + " incarnation: "
						+ getIncarnation());
			}
		}

		BaseMainNode mainNode = getMainNode();
		if (mainNode != null && mainNode != this)
		{
			// Propagate to the main node.
			mainNode.modified(options);
		}

		modifiedSubclass(options);

		// Checksum invalidation comes last and walks up to the root.
		setChecksumValid(false);

	}

	protected void modifiedSubclass(int options)
	{

	}

	public void modifiedAndConditionalSave()
	{
		// The node is saved again only if it was saved before this change, so unsaved edits stay
		// unsaved.
		boolean saved = isSaved();
		modified(0);
		if (saved)
		{
			doSave(0);
		}
	}

	/**
	 * Return the array of user property descriptors.
	 */
	public UserPropertyDescriptor[] getUserPropDescs()
	{
		return _userPropDescs;
	}

	/**
	 * Set the user property descriptors.
	 */
	public void setUserPropDescs(UserPropertyDescriptor[] pds)
	{
		_userPropDescs = pds;
	}

	public void setUserProps(HashMap userProps)
	{
		_userProps = userProps;
	}

	/**
	 * Return user properties for this base node.
	 */
	public HashMap getUserProps()
	{
		return _userProps;
	}

	/**
	 * See if the given property is a user property
	 */
	public boolean isUserProp(String name)
	{
		if (_userPropDescs == null)
			return false;

		// Only names with a descriptor count as user properties here, whatever the value map
		// holds.
		for (int i = 0; i < _userPropDescs.length; i++)
		{
			if (_userPropDescs[i].getName().equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Set a user property value.
	 * 
	 * @param name
	 *            name of attribute to set/replace
	 * @param value
	 *            value of attribute.
	 */
	public void setUserProp(String name, String value)
	{
		if (_userProps == null)
			_userProps = new HashMap();

		if (_userProps.containsKey(name))
		{
			_userProps.remove(name);
		}
		_userProps.put(name, value);
		modified(0);

	}

	/**
	 * Get the value of a user property, or null if not set.
	 */
	public String getUserProp(String name)
	{
		if (_userProps == null)
			return null;
		return (String) _userProps.get(name);
	}

	/**
	 * Return the names of the user properties, or null if there are none.
	 */
	public Iterator getUserPropNames()
	{
		if (_userProps == null)
			return null;
		return _userProps.keySet().iterator();
	}

	/**
	 * Get the bean property descriptors of this element.
	 */
	public PropertyDescriptor[] getPropertyDescriptors()
	{
		BeanInfo info = BeanInfoFactory.getBeanInfo(getClass());
		if (info != null)
		{
			return info.getPropertyDescriptors();
		}
		return new PropertyDescriptor[0];

	}

	/**
	 * Get the value of the given property.
	 */
	public Object getProperty(String propName)
	{
		try
		{
			Method readMethod = getRuntime()
					.getPropertyReadMethod(this.getClass(), propName);

			return readMethod.invoke(this);
		}
		catch (Exception e)
		{
			// Any failure, including a missing read method, is passed to Util.impossible.
			Util.impossible(e);
		}
		return null;
	}

	/**
	 * Set the given property to the given value. String values are converted
	 * to the property type; for main node properties the string is the path
	 * of the main node.
	 */
	public void setProperty(String propName, Object value) throws Exception
	{
		try
		{
			Method writeMethod = getRuntime()
					.getPropertyWriteMethod(this.getClass(), propName);
			
			if (value instanceof String)
			{
				Class type = writeMethod.getParameterTypes()[0];

				if (BaseMainNode.class.isAssignableFrom(type))
				{
					BaseTypeNode nodeType = getRuntime()
									.getNodeTypeManager().getTypeByClass(type);

					// The value could be a full path, or not.
					// Try the full path first
					IllegalArgumentException iaex = null;
					// Lookup order is full path, then the current project, then this node's
					// project. An IllegalArgumentException from the full-path lookup is rethrown
					// only when the other lookups also find nothing. If none finds a node and
					// there was no exception, null is written.
					BaseMainNode mainNode = null;
					try
					{
						mainNode = getRuntime().findMainNodeFullPath((String) value);
					}
					catch (IllegalArgumentException ex)
					{
						iaex = ex;
					}
					
					if (mainNode == null) 
					{
						// Try in the current project
						mainNode = getRuntime().findMainNode(
								getRuntime().getCurrentProject(),
								nodeType,
								(String) value); 
						if (mainNode == null && getResource() != null) 
						{
							// Try in the project of this node
							mainNode = getRuntime().findMainNode(
									getResource().getProject(), 
									nodeType, 
									(String) value); 
						}
					}
					
					if (mainNode == null && iaex != null)
					{
						throw iaex;
					}
					
					value = mainNode;
				}
				else
				{
					value = propValueFromString(propName, type, (String) value);
				}
			}
			writeMethod.invoke(this, value);
		}
		catch (InvocationTargetException e)
		{
			// The setter's own exception is rethrown unwrapped.
			throw (Exception) e.getTargetException();
		}
	}

	/**
	 * Return a properly converted value for setting into a property from string.
	 */
	protected Object propValueFromString(String propName, Class type,
			String value)
	{
		return Util.valueFromString(type, value);
	}

	/**
	 * If there is a form class associated with this node, return it.
	 */
	public Class getFormClass()
	{
		AppEditor editor = getEditor();
		if (editor != null)
		{
			return editor.getFormClassForClass(this.getClass());
		}
		return null;
	}

	public BaseForm getForm()
	{
		return getBaseTypeNode().getForm(this);
	}

	/*
	 * Functions required to support Import/Export/Serialization.
	 */

	public void directImport(InputStream is) throws IOException
	{
	}

	final public void exportToXml(Writer os) throws IOException
	{
		exportToXml(os, 0);

	}

	public void exportToXml(Writer os, int options) throws IOException
	{
		ImportExportContext context = new ImportExportXml(getBaseTypeNode().getRuntime(),
				getProjectNode());
		context.setWriter(os);
		context.setSaveOptions(options);
		context.exportObject(this);
	}

	/**
	 * Export to xml as a single string.
	 */
	public String exportToXmlString() throws IOException
	{
		StringWriter w = new StringWriter();
		exportToXml(w);
		return (w.toString());
	}

	/**
	 * Export to xml in printable form.
	 */
	public String exportToPrintableXmlString(boolean exportChildren)
			throws IOException
	{
		StringWriter w = new StringWriter();
		ImportExportContext context = new ImportExportXml(getBaseTypeNode().getRuntime(),
				getProjectNode());
		context.setChildrenExported(exportChildren);
		context.setPrintable(true);
		context.setWriter(w);
		context.exportObject(this);
		return w.toString();
	}

	public void exportToCsvDiff(Writer os, BaseNode otherNode)
			throws IOException
	{
	}

	public void exportToCsv(Writer os) throws IOException
	{
	}

	/**
	 * Write the path of this element, and optionally of its descendants, one
	 * per line.
	 */
	public void exportToCsv(Writer os, String pathPrefix, boolean exportKids)
			throws IOException
	{
		String csvPath = csvPath(pathPrefix);
		exportLineToCsv(os, csvPath);

		if (exportKids)
			exportKidsToCsv(os, csvPath);
	}

	private void exportLineToCsv(Writer os, String path) throws IOException
	{
		os.write(path);
		os.write("\n");
	}

	private String csvPath(String pathPrefix)
	{
		StringBuilder path = new StringBuilder();
		if (pathPrefix != null)
		{
			path.append(pathPrefix);
		}
		path.append("/");

		path.append(getName());

		// An index suffix appears only from the second same-named sibling on. Example: prefix
		// "/a", name "b", index 2 gives "/a/b[2]", while the first "b" gives "/a/b".
		int nodeIndex = getNodeNameIndex();
		if (nodeIndex > 1)
		{
			path.append("[");
			path.append(Integer.toString(nodeIndex));
			path.append("]");
		}
		return path.toString();
	}

	private void exportKidsToCsv(Writer os, String pathPrefix)
			throws IOException
	{
		// The exporting flag keeps a node that is reached again from writing its children twice.
		if (isExportingChildren())
			return;
		setExportingChildren(true);
		doExportKidsToCsv(os, pathPrefix);
		setExportingChildren(false);
	}

	/**
	 * Write the children out to csv.
	 */
	public void doExportKidsToCsv(Writer os, String pathPrefix)
			throws IOException
	{
		int len = getChildCount();
		for (int i = 0; i < len; i++)
		{
			getChildAt(i).exportToCsv(os, pathPrefix, EXPORT_KIDS);
		}
	}

	/**
	 * Put this element in Java source form.
	 */
	public void exportToJava(int indent, IPath packagePath, String packageBase,
			Writer os) throws IOException
	{
	}

	/**
	 * Export this element to a zip file. Does nothing by default.
	 */
	public void exportToZip(File zipFileName) throws IOException
	{
	}

	public String dumpToXml()
	{
		StringBuffer sb = new StringBuffer();
		dumpToXml(sb);
		return sb.toString();
	}

	public void dumpToXml(StringBuffer sb)
	{
		String name = getName();
		int len = getChildCount();
		if (len != 0)
		{
			sb.append("<" + name + ">");

			for (int i = 0; i < len; i++)
			{
				getChildAt(i).dumpToXml(sb);
			}

			sb.append("</" + name + ">");
		}
		else
		{
			sb.append("<" + name + "/>");
		}
	}

	public String dumpAllToXml()
	{
		StringBuffer sb = new StringBuffer();
		dumpAllToXml(sb);
		return sb.toString();
	}

	public void dumpAllToXml(StringBuffer sb)
	{
		// Deleted nodes get "DEL" appended to their tag name.
		String name = getName() + (isDeleted() ? "DEL" : "");
		int len = getAllChildCount();
		if (len != 0)
		{
			sb.append("<" + name + ">");

			for (int i = 0; i < len; i++)
			{
				getAllChildAt(i).dumpAllToXml(sb);
			}

			sb.append("</" + name + ">");
		}
		else
		{
			sb.append("<" + name + "/>");
		}
	}

	public String dumpToTree()
	{
		StringBuffer sb = new StringBuffer();
		dumpToTree(sb, 0);
		return sb.toString();
	}

	public void dumpToTree(StringBuffer sb, int level)
	{
		sb.append(Util.indent(level * 2));
		sb.append(toString());
		sb.append("\n");
		int len = getChildCount();
		for (int i = 0; i < len; i++)
		{
			getChildAt(i).dumpToTree(sb, level + 1);
		}
	}

	public String dumpToFunction()
	{
		StringBuffer sb = new StringBuffer();
		dumpToFunction(sb);
		return sb.toString();
	}

	public void dumpToFunction(StringBuffer sb)
	{
		// Example: node a with children b and c, where c has child d, gives "a(b, c(d))".
		sb.append(getName());
		int len = getChildCount();
		if (len > 0)
		{
			sb.append("(");
		}
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				sb.append(", ");
			getChildAt(i).dumpToFunction(sb);
		}
		if (len > 0)
		{
			sb.append(")");
		}
	}

	/**
	 * Check the depth of the tree comparison.
	 * 
	 * @param currentDepth
	 *            the current depth of this node
	 * @param maxDepth
	 *            the maximum depth, negative for no limit
	 * @return false if the maximum depth is exceeded
	 */
	public boolean checkDepth(CompareTreesContext context, int currentDepth,
			int maxDepth)
	{
		// Example: with maxDepth 2, depths 0 to 2 pass and depth 3 fails.
		if (maxDepth >= 0 && currentDepth > maxDepth)
		{
			// Depth is exceeded, cancel the rest of this tree
			return false;
		}
		return true;
	}

	/**
	 * Before opening, perform any needed translation to the orig node.
	 */
	public BaseNode checkOrigBeforeOpen(CompareTreesContext context,
			BaseNode derivedNode)
	{
		return this;
	}

	/**
	 * Override if you want to do something after the subtree has been
	 * processed.
	 */
	public void subTreeFinished(CompareTreesContext context,
			BaseNode derivedNode, int depth, boolean allAdded, boolean newNode)
	{
	}

	/**
	 * When building a new derived tree based on this orig, create a node to be
	 * added to the derived tree.
	 */
	public BaseNode origMakeDerived(BaseNode derivedParent,
			CompareTreesContext context)
	{
		return null;
	}

	/**
	 * The derivedNode has been created and is going to be associated with the
	 * origNode.
	 */
	public boolean derivedSetOrigNode(BaseNode origNode, boolean newNode,
			int depth, CompareTreesContext context)
	{
		return true;
	}

	/**
	 * Before comparing this derived node. By default the given orig parent is
	 * returned unchanged.
	 */
	public BaseNode derivedBeforeCompare(CompareTreesContext context,
			BaseNode origParent)
	{
		return origParent;
	}

	/**
	 * Return whether a missing node in the derived is o.k.
	 */
	public boolean derivedMissingOrig(CompareTreesContext context)
	{
		return false;
	}

	/**
	 * Return whether a missing derived node for this orig node is o.k.
	 */
	public boolean origMissingDerived(BaseNode derivedParent,
			CompareTreesContext context)
	{
		return true;
	}

	/**
	 * Return true if this is the root (top of the tree).
	 */
	public boolean isRoot()
	{
		if (getParentBaseNode() == null)
			return true;
		return false;
	}

	/**
	 * Get the number of ancestors of this node.
	 */
	public int getLevel()
	{
		// A root has level 0.
		int levels = 0;
		BaseNode ancestor = this;

		while ((ancestor = ancestor.getParentBaseNode()) != null)
		{
			levels++;
		}
		return levels;
	}

	protected static class IntegerHolder
	{
		int _integer;
	}

	/**
	 * Determine whether this node or any subnodes have descriptions.
	 */
	public boolean hasDescriptions()
	{
		boolean retValue = getDescription() != null;
		for (int i = 0, len = getChildCount(); i < len; i++)
		{
			// Every child is visited, even after a description has been found.
			retValue |= ((BaseNodeImpl) getChildAt(i)).hasDescriptions();
		}

		return retValue;
	}

	/**
	 * Return the maximum depth of the tree by walking the tree and checking the
	 * depth of all nodes.
	 */
	public int getMaxDepth()
	{
		IntegerHolder ih = new IntegerHolder();
		// This node counts as depth 1, so a node alone gives 1. Deleted children are not visited.
		calcDepth(ih, 1);

		return ih._integer;
	}

	/**
	 * Recursive method used to calculate the depth of the tree.
	 */
	protected void calcDepth(IntegerHolder ih, int depth)
	{
		if (depth > ih._integer)
		{
			ih._integer = depth;
		}

		for (int i = 0, len = getChildCount(); i < len; i++)
		{
			((BaseNodeImpl) getChildAt(i)).calcDepth(ih, depth + 1);
		}
	}

	/**
	 * Return the number of nodes in this subtree, including this node.
	 */
	public int getTotalChildCount()
	{
		IntegerHolder ih = new IntegerHolder();
		// Counts this node plus all non-deleted descendants.
		calcChildCount(ih);
		return ih._integer;
	}

	protected void calcChildCount(IntegerHolder ih)
	{
		ih._integer++;

		for (int i = 0, len = getChildCount(); i < len; i++)
		{
			((BaseNodeImpl) getChildAt(i)).calcChildCount(ih);
		}
	}

	/* Utility methods */
	/**
	 * Return the position of this node within its parent, or -1 if it has no
	 * parent.
	 */
	public int getPositionInParent()
	{
		if (getParentBaseNode() != null)
		{
			return getParentBaseNode().getIndex(this);
		}
		return -1;
	}

	/**
	 * Find the first child of the given type, or null if there isn't one.
	 */
	public BaseNode findChildByType(int type)
	{
		for (int i = 0, len = getChildCount(); i < len; i++)
		{
			BaseNode child = getChildAt(i);
			if (child.getTypeNumber() == type)
			{
				return child;
			}
		}
		return null;
	}

	public BaseNode findChildByType(BaseTypeNode type)
	{
		return findChildByType(type.getTypeNumber());
	}

	/**
	 * Find a child with the matching name. If nothing shows up, then null is
	 * returned.
	 */
	public BaseNode findChildByName(String name)
	{
		for (int i = 0, len = getChildCount(); i < len; i++)
		{
			String childName = getChildNameAt(i);
			if (childName != null && childName.equals(name))
			{
				return getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Find a child with the matching name using the read only children.
	 */
	public BaseNode findChildByNameReadOnly(String name)
	{
		for (int i = 0, len = getReadOnlyChildCount(); i < len; i++)
		{
			String childName = getReadOnlyChildNameAt(i);
			if (childName != null && childName.equals(name))
			{
				return getReadOnlyChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Find a child with the matching qualified name including the index
	 * numbers, or null if there is none.
	 */
	public BaseNode findChildByQualifiedName(String name)
	{
		for (int i = 0, len = getChildCount(); i < len; i++)
		{
			String childName = getChildQualifiedNameAt(i);
			if (childName != null && childName.equals(name))
			{
				return getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Find a child by its local qualified name, ignoring case and treating
	 * '-' and '_' as the same.
	 */
	public BaseNode findChildByLocalQualifiedNameIgnoreCase(String name)
	{
		// Example: "Foo-Bar[2]" matches a child whose local qualified name is "foo_bar[2]".
		name = name.replace("-", "_");

		for (int i = 0, len = getChildCount(); i < len; i++)
		{
			String childName = getChildLocalQualifiedNameAt(i);
			if (childName != null)
			{
				childName = childName.replace("-", "_");
				if (childName.equalsIgnoreCase(name))
				{
					return getChildAt(i);
				}
			}
		}
		return null;
	}

	public BaseNode findChildByPath(String path)
	{
		return findChildByPath(path, false);
	}

	public BaseNode findChildByPath(IPath path)
	{
		return findChildByPath(path.toPortableString());
	}

	/**
	 * Find a descendant by a '/' separated path, where each segment may carry
	 * a 1 based [index]. If this node is a visible root, the first segment
	 * must be its name. Returns null if there is no such node.
	 * 
	 * @param useLocalName
	 *            if true, the local name is used for doing the comparison
	 */
	public BaseNode findChildByPath(String path, boolean useLocalName)
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("findChildByPath: " + this + " path: " + path);
		}

		BaseNodeImpl currentNode = this;

		// StringTokenizer skips empty segments, so "a//b" and "/a/b" match like "a/b", and an
		// empty path returns this node.
		StringTokenizer st = new StringTokenizer(path, "/");
		boolean firstTime = true;
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();

			// Only a node without a parent, whose type is visible, consumes the first segment as
			// its own name. Under an invisible root the path starts at its children.
			if (firstTime && currentNode.isRoot()
					&& !currentNode.getBaseTypeNode().isInvisible())
			{
				// The path starts with the name of this root node
				String currentName;
				if (useLocalName)
					currentName = currentNode.getLocalName();
				else
					currentName = currentNode.getName();
				if (!currentName.equals(token))
				{
					_log.debug("findChildByPath: NOT FOUND (!inv)");
					return null;
				}

				if (!st.hasMoreTokens())
				{
					if (_log.isDebugEnabled())
					{
						_log.debug("findChildByPath: found (!inv): "
								+ currentNode);
					}
					return currentNode;
				}
				token = st.nextToken();
			}
			firstTime = false;

			// Check for node index [x].
			int index = 0;
			int bracketPos;
			// Only a '[' after the first character starts an index; for example "y[2]" selects the
			// second non-deleted child named "y". A missing ']' throws IllegalArgumentException,
			// and non-numeric text throws NumberFormatException. "[0]" becomes -1 and never
			// matches.
			if ((bracketPos = token.indexOf("[")) > 0)
			{
				int closeBracketPos = token.indexOf("]", bracketPos);
				if (closeBracketPos < 0)
				{
					throw new IllegalArgumentException("Invalid path format: "
							+ path);
				}

				index = Integer.parseInt(token.substring(bracketPos + 1,
						closeBracketPos));
				token = token.substring(0, bracketPos);

				// In the path the index is 1 based and here
				// it is zero based
				index--;
			}

			int count = currentNode.getChildCount();
			boolean found = false;
			int lookIndex = 0;
			for (int i = 0; i < count; i++)
			{
				String lookName;
				if (useLocalName)
					lookName = currentNode.getChildLocalNameAt(i);
				else
					lookName = currentNode.getChildNameAt(i);
				if (lookName != null && lookName.equals(token))
				{
					if (lookIndex == index)
					{
						currentNode = (BaseNodeImpl) currentNode
								.getChildAt(i);
						found = true;
						break;
					}
					lookIndex++;
				}
			}
			if (!found)
			{
				_log.debug("findChildByPath: NOT FOUND");
				return null;
			}
		}

		if (_log.isDebugEnabled())
		{
			_log.debug("findChildByPath: found: " + currentNode);
		}
		return currentNode;
	}

	/**
	 * Get the tree-path from here to the target node.
	 */
	public TreePath getTreePathToNode(BaseNode targetNode)
	{
		ArrayList paths = new ArrayList();
		BaseNodeImpl lookNode = (BaseNodeImpl) targetNode;
		for (;;)
		{
			paths.add(lookNode);
			// The walk stops at this node or at the root, so a target outside this subtree yields
			// its full path from the root.
			if (lookNode.isRoot() || lookNode == this)
				break;
			lookNode = (BaseNodeImpl) lookNode.getParentBaseNode();
		}

		// paths are in reverse order (child to ancestor)
		TreePath path = null;
		int len = paths.size();
		for (int i = len - 1; i >= 0; i--)
		{
			BaseNode node = (BaseNode) paths.get(i);
			if (path == null)
				path = new TreePath(node);
			else
				path = path.pathByAddingChild(node);
		}
		return path;
	}

	/**
	 * Return a string version of the path from the root to this element.
	 */
	public String getPathToRoot()
	{
		return getPathToAncestor(null, SEPARATOR, '[', ']', null);
	}

	public String getPathToAncestor(BaseNode ancNode)
	{
		return getPathToAncestor(ancNode, SEPARATOR, '[', ']', null);
	}

	/**
	 * Return the path to the root using the given character as separator and
	 * index brackets.
	 */
	public String getPathToRoot(char separator)
	{
		// The separator also serves as both brackets. Example with '.': node "x" at index 2 under
		// root "r" gives ".r.x.2.".
		return getPathToAncestor(null, separator, separator, separator, null);
	}

	/**
	 * Get the project relative path of this node's resource, or the path to
	 * the root if there is no resource.
	 */
	public String getIdentifyingPath()
	{
		// Repository nodes use the project-relative file path, which keeps the extension. Other
		// nodes use their name path from the root.
		if (getResource() != null)
		{
			return getResource().getProjectRelativePath().toPortableString();
		}
		return getPathToRoot();
	}

	/**
	 * Get the full path of this node's resource, or the path to the root if
	 * there is no resource.
	 */
	public String getFullIdentifyingPath()
	{
		if (getResource() != null)
		{
			return getResource().getFullPath().toPortableString();
		}
		return getPathToRoot();
	}

	public String getVisiblePath()
	{
		TreePath tp = getVisibleTreePathToRoot();
		return tp.getPathString();
	}

	protected String getPathToAncestor(BaseNode ancNode, char separator,
			char openBracket, char closeBracket, NodeIncludeCheck nodeCheck)
	{
		TreePath treePath = getTreePathToAncestor(ancNode, nodeCheck);
		if (treePath == null || treePath.getPathCount() == 0)
			return "";

		StringBuffer path = new StringBuffer();
		int len = treePath.getPathCount();
		for (int i = 0; i < len; i++)
		{
			BaseNode node = treePath.getPathComponent(i);
			String nodeName = node.getName();
			// Unnamed nodes are left out of the path
			if (nodeName != null)
			{
				path.append(separator);
				path.append(nodeName);

				node.appendNodeIndex(path, openBracket, closeBracket);
			}
		}
		return path.toString();

	}

	/**
	 * Append the index of the node if it is greater than 1.
	 */
	public void appendNodeIndex(StringBuffer path, char openBracket,
			char closeBracket)
	{
		int nodeIndex = getNodeNameIndex();
		if (nodeIndex <= 1)
			return;

		path.append(openBracket);
		path.append(Integer.toString(nodeIndex));
		path.append(closeBracket);
	}

	public int getNodeNameIndex()
	{
		return getNodeNameIndex(false);
	}

	/**
	 * Get the 1 based index of this node among its same named siblings, using
	 * the comparator to see if they are equal or not.
	 */
	public int getNodeNameIndexUsingComparator()
	{
		return getNodeNameIndex(USE_COMPARATOR);
	}

	private int getNodeNameIndex(boolean useComparator)
	{
		// Gives the 1-based position of this node among its non-deleted siblings with the same
		// name, counting only those before it. Example: for siblings a, b, a, a, the last one gets
		// 3. Gives -1 with no parent, or when this node is not among the parent's non-deleted
		// children.
		BaseNode parentNode = getParentBaseNode();
		if (parentNode == null)
		{
			return -1;
		}

		int childLen = parentNode.getChildCount();

		// Count up the index
		int index = 0;

		// Loop through the preceding siblings counting the ones with
		// the same name.
		for (int j = 0; j < childLen; j++)
		{
			BaseNode childNode = parentNode.getChildAt(j);

			// Identity, not equals(), is used to find this node.
			if (this == childNode)
			{
				return index + 1;
			}

			if (useComparator)
			{
				if (getNodeNameIndexComparator(childNode))
				{
					index++;
				}
			}
			else
			{
				if (getName().equals(childNode.getName()))
				{
					index++;
				}
			}
		}
		// Should not get here
		return -1;
	}

	/**
	 * By default nodes are compared by their names.
	 */
	protected boolean getNodeNameIndexComparator(BaseNode other)
	{
		return getName().equals(other.getName());
	}

	/**
	 * Returns whether this node has a sibling with the same name.
	 */
	public boolean hasMultipleWithSameName()
	{
		BaseNode parentNode = getParentBaseNode();
		if (parentNode == null)
		{
			return false;
		}

		int childLen = parentNode.getChildCount();

		for (int j = 0; j < childLen; j++)
		{
			BaseNode childNode = parentNode.getChildAt(j);

			if (this == childNode)
			{
				continue;
			}

			if (getNodeNameIndexComparator(childNode))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the treepath from the root to this node.
	 */
	public TreePath getTreePathToRoot()
	{
		return getTreePathToAncestor(null);
	}

	/**
	 * Returns the treepath from the root to this node containing only the
	 * visible nodes.
	 */
	public TreePath getVisibleTreePathToRoot()
	{
		return getTreePathToAncestor(null, new NodeIncludeCheck()
		{
			public boolean includeNode(BaseNode node)
			{
				if (node.isVisible())
					return true;
				return false;
			}
		});
	}

	public TreePath getTreePathToAncestor(BaseNode ancNode)
	{
		return getTreePathToAncestor(ancNode, null);
	}

	public TreePath getTreePathToAncestor(BaseNode ancNode,
			NodeIncludeCheck nodeCheck)
	{
		if (this == ancNode)
		{
			return new TreePath(this);
		}

		ArrayList paths = new ArrayList();
		BaseNodeImpl lookNode = this;
		for (;;)
		{
			// The ancestor itself is left out of the path. A null ancestor walks up to, and
			// includes, the root.
			if (lookNode == ancNode)
				break;

			boolean doAdd = true;
			if (nodeCheck != null && !nodeCheck.includeNode(lookNode))
				doAdd = false;

			if (doAdd)
			{
				paths.add(lookNode);
			}

			if (lookNode.isRoot())
				break;
			lookNode = (BaseNodeImpl) lookNode.getParentBaseNode();
		}

		// paths are in reverse order (child to ancestor); invisible types
		// are left out
		TreePath treePath = null;
		int len = paths.size();
		for (int i = len - 1; i >= 0; i--)
		{
			BaseNodeImpl node = (BaseNodeImpl) paths.get(i);
			// Nodes of invisible types are dropped. If every node is dropped, the result is null.
			if (node.getBaseTypeNode().isInvisible())
				continue;

			if (treePath == null)
				treePath = new TreePath(node);
			else
				treePath = treePath.pathByAddingChild(node);
		}
		return treePath;
	}

	/**
	 * Return true if this node is the given node or one of its ancestors.
	 */
	public boolean isAncestorOf(BaseNode other)
	{
		BaseNodeImpl lookNode = (BaseNodeImpl) other;
		while (true)
		{
			// A node counts as its own ancestor.
			if (lookNode == this)
				return true;
			if (lookNode.isRoot())
				return false;
			lookNode = (BaseNodeImpl) lookNode.getParentBaseNode();
		}
	}

	/**
	 * Return true if this node comes after the given sibling.
	 */
	public boolean isFollowingSibling(BaseNode other)
	{
		BaseNode otherParent = other.getParentBaseNode();
		// Requires the same parent object. Two roots both have null parents and positions of -1,
		// so neither follows the other.
		if (otherParent != this._parent)
			return false;
		if (this.getPositionInParent() > other.getPositionInParent())
			return true;
		return false;
	}

	/**
	 * Return the nearest common ancestor of this node and the given node, or
	 * null if there is not one.
	 */
	public BaseNode getSharedAncestor(BaseNode other)
	{
		// Every pair of ancestors is compared, so the cost grows with the product of the two
		// depths. Nodes in different trees give null.
		for (BaseNode thisAncestor = this; thisAncestor != null; thisAncestor = thisAncestor
				.getParentBaseNode())
		{
			// Check all the ancestors for the input node
			for (BaseNode otherAncestor = other; otherAncestor != null; otherAncestor = otherAncestor
					.getParentBaseNode())
			{
				if (otherAncestor == thisAncestor)
					return thisAncestor;
			}
		}

		return null;
	}

	/**
	 * Returns true if the given node comes before this node in a depth first
	 * walk from their shared ancestor.
	 */
	public boolean follows(BaseNode other)
	{
		return follows(other, 1);
	}

	protected boolean follows(BaseNode other, int offset)
	{
		// Can't follow ourselves
		if (other == this)
			return false;

		// True when the other node is met first in a depth-first walk from the shared ancestor. If
		// this node is an ancestor of the other, it is met first, so the result is false.
		BaseNodeImpl anc = (BaseNodeImpl) getSharedAncestor(other);
		if (anc == null)
			return false;

		int retVal = anc.searchForFollows(this, other);
		switch (retVal)
		{
			case FOUND_FIRST :
				return false;
			case FOUND_FOLLOWS :
				return true;
			default :
				Util.impossible("Something's wrong with follows(): " + this
						+ " other: " + other);
		}

		return false;
	}

	private static final int FOUND_NOTHING = 0;
	private static final int FOUND_FIRST = 1;
	private static final int FOUND_FOLLOWS = 2;

	/**
	 * Walk the subtree depth first and report which of the two nodes is found
	 * first.
	 * 
	 * @param first
	 *            the first node to find
	 * @param follows
	 *            the second node to find
	 * @return FOUND_FIRST, FOUND_FOLLOWS or FOUND_NOTHING
	 */
	private int searchForFollows(BaseNode first, BaseNode follows)
	{
		// A node is checked before its children, so an ancestor is always found before its
		// descendants.
		if (this == first)
			return FOUND_FIRST;
		if (this == follows)
			return FOUND_FOLLOWS;

		for (int i = 0, len = getChildCount(); i < len; i++)
		{
			int retVal = ((BaseNodeImpl) getChildAt(i)).searchForFollows(
					first, follows);
			if (retVal != FOUND_NOTHING)
				return retVal;
		}
		// Couldn't find anything in the subtree
		return FOUND_NOTHING;
	}

	/**
	 * Get the index offset for this node when its parent is invisible: each
	 * same named sibling of the invisible parent that comes before it adds
	 * one.
	 * 
	 * @param offset
	 *            the offset coming from the child
	 * @return the new offset
	 */
	protected int getVisibleAncestorOffset(int offset)
	{
		// If this node's parent is invisible, a child of the grandparent with this node's name
		// that comes before the parent adds 1, and that child's own chain adds more. Only the
		// first such child is considered.
		BaseNode parent = getParentBaseNode();
		if (parent == null || parent.isVisible())
		{
			return offset;
		}

		BaseNode grandParent = parent.getParentBaseNode();
		if (grandParent == null)
			return offset;

		BaseNodeImpl sameNameSibling = (BaseNodeImpl) grandParent
				.findChildByName(getName());
		if (sameNameSibling == null)
			return offset;

		// If the sibling occurs _before_ our parent,
		// then there is an added offset.
		if (grandParent.getIndex(sameNameSibling) < grandParent
				.getIndex(parent))
		{
			offset = sameNameSibling.getVisibleAncestorOffset(offset + 1);
		}

		return offset;

	}

	/**
	 * Retrieve the XPath from the given ancestor to this node only using
	 * visible nodes.
	 * 
	 * @param nsNodeMap
	 *            mapping namespace URIs to their namespace declarations
	 * @param options
	 *            xpath options
	 */
	public String getVisibleXpathToAncestor(BaseNode ancestorNode, Map nsNodeMap,
			int options)
	{
		return getVisibleXpathToAncestor(ancestorNode, nsNodeMap, options, null);
	}

	public String getVisibleXpathToAncestor(BaseNode ancestorNode,
			Map nsNodeMap, int options,
			BaseNode.HandleQualifier handleQualifier)
	{
		TreePath treePath = getTreePathToAncestor(ancestorNode);
		return getVisibleXpathToAncestor(treePath, nsNodeMap, options,
				handleQualifier);
	}

	public String getVisibleXpathToAncestor(TreePath treePath, Map nsNodeMap,
			int options, BaseNode.HandleQualifier handleQualifier)
	{
		if (treePath == null || treePath.getPathCount() == 0)
		{
			return "";
		}

		StringBuffer path = new StringBuffer();
		boolean parentVisible = true;
		int len = treePath.getPathCount();
		for (int i = 0; i < len; i++)
		{
			BaseNodeImpl node = (BaseNodeImpl) treePath.getPathComponent(i);

			if (!node.isVisible())
			{
				// Invisible nodes are not part of the xpath
				parentVisible = false;
				continue;
			}

			// Only a node that directly follows invisible nodes in the path gets an index offset
			// from them.
			int ancestorOffset = 0;
			if (!parentVisible)
			{
				ancestorOffset = node.getVisibleAncestorOffset(0);
			}
			parentVisible = true;

			String qualifier = null;
			if (handleQualifier != null)
			{
				qualifier = handleQualifier.addQualifier(node, nsNodeMap);
			}

			// XPATH_FORCE_UNQUALIFIED is managed per node here
			int nodeOptions = options & ~XPATH_FORCE_UNQUALIFIED;
			if (handleQualifier != null && handleQualifier.isUnqualified(node))
			{
				nodeOptions |= XPATH_FORCE_UNQUALIFIED;
			}
			if (qualifier != null)
			{
				nodeOptions |= XPATH_FORCE_UNQUALIFIED;
			}

			// XPATH_FORCE_LAST_UNQUALIFIED applies only to the last node of the path
			if (i == len - 1 && (options & XPATH_FORCE_LAST_UNQUALIFIED) != 0)
			{
				nodeOptions |= XPATH_FORCE_UNQUALIFIED;
			}

			String nodeName = node.getXpathName(nsNodeMap, nodeOptions,
					ancestorOffset);
			if (nodeName == null)
			{
				continue;
			}
			path.append(SEPARATOR);
			path.append(nodeName);

			if (!StringUtils.isEmpty(qualifier))
			{
				path.append(qualifier);
			}
		}
		return path.toString();
	}

	public List getVisibleXpathListToAncestor(BaseNode ancestorNode, Map nsNodeMap,
			int options)
	{
		return getVisibleXpathListToAncestor(ancestorNode, nsNodeMap, options,
				null);
	}

	public List getVisibleXpathListToAncestor(BaseNode ancestorNode, Map nsNodeMap,
			int options, BaseNode.HandleQualifier handleQualifier)
	{
		List l = new ArrayList();
		getVisibleXpathListToAncestor(l, ancestorNode, nsNodeMap, options,
				handleQualifier);
		return l;
	}

	/** Private version - includes invisible parents */
	private void getVisibleXpathListToAncestor(List l, BaseNode ancestorNode,
			Map nsNodeMap, int options, BaseNode.HandleQualifier handleQualifier)
	{
		// XPATH_INCLUDE_ALL_ENCLOSING_ELEMS - also add the xpaths of the parents first
		if ((options & XPATH_INCLUDE_ALL_ENCLOSING_ELEMS) != 0)
		{
			// With XPATH_INCLUDE_ALL_ENCLOSING_ELEMS, the parents' entries come first, so the list
			// runs from the top down to this node.
			BaseNode parent = getParentBaseNode();
			if (parent != null)
			{
				((BaseNodeImpl) parent).getVisibleXpathListToAncestor(l, ancestorNode,
						nsNodeMap, options, handleQualifier);
			}
		}
		if (!isVisible())
		{
			// An invisible node contributes the xpaths of its visible
			// children instead
			List children = getReadOnlyVisibleChildren();
			int len = children.size();
			for (int i = 0; i < len; i++)
			{
				BaseNode child = (BaseNode) children.get(i);
				l.add(child.getVisibleXpathToAncestor((BaseNode) null,
						nsNodeMap, options, handleQualifier));
			}

		}
		else
			l.add(getVisibleXpathToAncestor((BaseNode) null, nsNodeMap,
					options, handleQualifier));

	}

	/**
	 * Move all of the children of the supplied node to the end of this node's
	 * children.
	 */
	public void addNodesChildren(BaseNode node)
	{
		int myChildCount = getChildCount();
		if (_log.isDebugEnabled())
		{
			_log.debug("addNodesChildren: " + this
					+ " other: " + node + " my len: " + myChildCount
					+ " other len: " + node.getChildCount());
		}
		int len = node.getChildCount();
		for (int i = 0; i < len; i++)
		{
			// Inserting removes the child from the other node, so the
			// next one is always at 0
			BaseNode otherChild = node.getChildAt(0);
			insert(otherChild, i + myChildCount);
		}
	}

	/*
	 * Tree node property page functions.
	 */

	/**
	 * Return the object whose properties are to be shown. By default, this is
	 * the current node.
	 */
	public BaseNode getPropertiesNode()
	{
		return this;
	}

	/**
	 * Show the property sheet for this node in the editor, if there is one.
	 */
	public void doProperties(IBaseTree tree,
			PropertyResultListener prl, TreeActionComposite cAction)
	{
		if (getEditor() == null)
		{
			return;
		}

		getEditor().showPropertySheet(this, prl, cAction);
	}

	/**
	 * Throws a PasteException if the object may not be pasted into this object
	 * (this object would be the direct parent of the pasted node).
	 */
	public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate, int transferAction)
			throws PasteException
	{
		// Checks run in this order: exported type; for a move, that the target is not inside the
		// candidate; for a move or copy, that this node accepts the type. With neither
		// TRANSFER_MOVE nor TRANSFER_COPY set, the type is not checked.
		if (!pasteCandidate.getBaseTypeNode().isTypeExported())
		{
			throw new PasteException(
					NLS
							.bind(
									Messages.BaseNodeImpl_CantCutCopyFromNonExported,
									pasteCandidate.getBaseTypeNode()));
		}

		if ((transferAction & TRANSFER_MOVE) != 0
				&& pasteCandidate.isAncestorOf(this))
		{
			throw new PasteException(
					Messages.BaseNodeImpl_CantCutPasteFromAncestor);
		}

		// For move or copy, the type must be one of the permitted subordinate
		// types
		if ((transferAction & (TRANSFER_MOVE | TRANSFER_COPY)) != 0)
		{
			List<BaseTypeNode> subTypes = getBaseTypeNode()
					.getCreateSubordinateTypes();
			int len = subTypes.size();
			for (int i = 0; i < len; i++)
			{
				if (pasteCandidate.getBaseTypeNode() == subTypes.get(i))
					return;
			}
			subTypes = getBaseTypeNode().getAllowedSubordinateTypes();
			len = subTypes.size();
			for (int i = 0; i < len; i++)
			{
				if (pasteCandidate.getBaseTypeNode() == subTypes.get(i))
					return;
			}
			subTypes = getBaseTypeNode().getAutoAddTypes();
			len = subTypes.size();
			for (int i = 0; i < len; i++)
			{
				if (pasteCandidate.getBaseTypeNode() == subTypes.get(i))
					return;
			}
			if ((transferAction & TRANSFER_COPY) != 0)
			{
				// Drag types count only for a copy.
				subTypes = getBaseTypeNode().getDragTypes();
				len = subTypes.size();
				for (int i = 0; i < len; i++)
				{
					if (pasteCandidate.getBaseTypeNode() == subTypes.get(i))
						return;
				}
			}

			// This type does not match any of the approved
			// types for paste.
			throw new PasteException(NLS.bind(
					Messages.BaseNodeImpl_NotAllowedAsSubordinate,
					pasteCandidate.getBaseTypeNode(), getBaseTypeNode()));
		}
	}

	/**
	 * Return true if it is permitted to drop the supplied source on this
	 * object, using the given transfer action.
	 */
	public boolean isDropAllowed(IBaseTree tree, BaseNode sourceNode,
			int transferAction)
	{
		try
		{
			allowsPaste(tree, (BaseNodeImpl) sourceNode, transferAction);
			return true;
		}
		catch (PasteException e)
		{
			return false;
		}
	}

	public boolean isPasteAllowed(IBaseTree tree, List<BaseNode> sourceNodes,
			int transferAction)
	{
		// Every source must pass. An empty list is allowed.
		for (BaseNode sourceNode : sourceNodes)
		{
			try
			{
				allowsPaste(tree, (BaseNodeImpl) sourceNode, transferAction);
			}
			catch (PasteException e)
			{
				if (_log.isDebugEnabled())
				{
					_log.debug("isPasteAllowed: NO  " + this + " source: "
							+ sourceNode + " tree: " + tree + " NO");
				}
				return false;
			}
			if (_log.isDebugEnabled())
			{
				_log.debug("isPasteAllowed: YES " + this + " source: "
						+ sourceNode + " tree: " + tree + " NO");
			}
		}
		return true;
	}

	/**
	 * Get the transfer action to be used when sending this node to the given
	 * target. By default the supplied transfer action is returned.
	 */
	public int getPreferredTransferAction(IBaseTree tree, int transferAction,
			BaseNode targetNode)
	{
		return transferAction;
	}

	/**
	 * Handle a drop of the source node on this node.
	 * 
	 * @throws PasteException
	 *             if the paste fails
	 */
	public void uiDrop(IBaseTree tree, BaseNode sourceNode,
			int transferAction, int position, boolean parent)
			throws PasteException
	{
		transferAction = sourceNode.getPreferredTransferAction(tree,
				transferAction, this);
		if (_log.isDebugEnabled())
		{
			_log.debug("drop: " + this + "(" + position + ") from: "
					+ sourceNode);
		}

		boolean deleted = false;
		IBaseTree sourceTree = sourceNode.getTree();
		TreeActionComposite cAction = new TreeActionComposite(NLS.bind(
				Messages.BaseNodeImpl_DropFrom, sourceNode, this), getEditor());

		if ((transferAction & TRANSFER_COPY) != 0)
		{
			// A copy does not add anything to cAction, so a failed paste leaves nothing to undo.
			sourceNode.uiCopy(sourceTree);
		}
		else if ((transferAction & TRANSFER_MOVE) != 0)
		{
			// Check the paste before the source is deleted
			allowsPaste(tree, (BaseNodeImpl) sourceNode, transferAction);

			// A move is a cut followed by a paste
			sourceNode.uiCut(sourceTree, cAction);
			deleted = true;

		}
		else
		{
			Util
					.impossible("Unsupported transfer action: "
							+ transferAction);
		}

		// Now try to do the paste.

		try
		{
			doPaste(tree, position, cAction, parent);

			cAction.doAction();
		}
		catch (PasteException ex)
		{
			// The paste failed. Undo the cut of a move.
			if (deleted && getEditor() != null)
			{
				// The cut was only collected in cAction, so it is run and then undone, leaving the
				// source in place. The redo entry is then replaced with nothing, so redo cannot
				// repeat the cut.
				cAction.doAction();
				getEditor().doUndo();

				// Remove the undone delete from the redo stack
				IOperationHistory history = getEditor()
						.getOperationHistory();
				IUndoableOperation operation = history
						.getRedoOperation(getEditor()
								.getCurrentUndoContext());
				history.replaceOperation(operation,
						new IUndoableOperation[0]);
			}
			throw ex;
		}
	}

	public void doPaste(IBaseTree tree, BaseNode sourceNode,
			int transferAction, int position, String newName)
			throws PasteException
	{
		doPaste(tree, sourceNode, transferAction, position, newName, null);
	}

	/**
	 * Paste the source node on this node.
	 * 
	 * @param position
	 *            -1 for just add to end, or specified position.
	 * @param newName
	 *            the name of the node to be pasted, or null if it is supposed
	 *            to keep its existing name.
	 * @param cAction
	 *            the composite action to populate; if null, a new one is
	 *            created and run here.
	 */
	public void doPaste(IBaseTree tree, BaseNode sourceNode,
			int transferAction, int position, String newName,
			TreeActionComposite cAction) throws PasteException
	{
		// Clear the copy list if there is still something there
		getRuntime().getCopyUtilitySet().clear();

		// The copy utility set is cleared before the paste, after it and on failure, so deleted
		// copies recorded by one paste never affect insert() in another.
		if (_log.isDebugEnabled())
		{
			_log.debug("paste: " + this + "(" + position + ") from: "
					+ sourceNode);
		}
		if (!hasCapability(Cap.FUNC_MODIFY))
		{
			throw new PasteException(
					Messages.BaseNodeImpl_ModificationCapabilityNotPresent);
		}
		try
		{
			if (!getBaseTypeNode().isAllowPaste())
			{
				throw new PasteException("BUG: The type '"
						+ getBaseTypeNode()
						+ "' does not allow anything to be "
						+ "pasted on it");
			}

			String label = "";
			boolean doAction = false;
			// Without a composite from the caller, one is created and run here. With one, running
			// it is left to the caller.
			if (cAction == null)
			{
				if (!getRuntime().isSuppressGuiUpdate())
				{
					label = NLS.bind(Messages.BaseNodeImpl_PasteOn,
							sourceNode, this);
				}
				cAction = new TreeActionComposite(label, getEditor());
				doAction = true;
			}

			allowsPaste(tree, (BaseNodeImpl) sourceNode, transferAction);
			doPasteSubclass(tree, (BaseNodeImpl) sourceNode,
					transferAction, position, newName, cAction);

			if (getEditor() != null)
			{
				getEditor().afterPasteDrop();
			}
			if (doAction)
				cAction.doAction();
			getRuntime().getCopyUtilitySet().clear();
		}
		catch (PasteException ex)
		{
			getRuntime().getCopyUtilitySet().clear();
			if (getEditor() != null)
			{
				getEditor().afterPasteDrop();
			}

			// afterPasteDrop runs on both success and failure. updateParentGroupAndDataType runs
			// only after a successful paste.
			throw makePasteExceptionContext(sourceNode, ex);
		}

		updateParentGroupAndDataType(transferAction, sourceNode);
	}

	/**
	 * Paste the source node in the place of this node and then this node
	 * under it.
	 * 
	 * @return the node under which this node was pasted
	 */
	public BaseNode doPasteParent(IBaseTree tree, BaseNode sourceNode,
			int transferAction, TreeActionComposite cAction)
			throws PasteException
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("pasteParent: " + this + " from: " + sourceNode);
		}

		BaseNode newParent = null;

		boolean doCAction = false;
		if (cAction == null)
		{
			cAction = new TreeActionComposite(NLS.bind(
					Messages.BaseNodeImpl_PasteAsParent, sourceNode, this),
					getEditor());
			doCAction = true;
		}

		// Local composite so the steps can be undone on failure
		TreeActionComposite localAction = new TreeActionComposite(
				"Local doPasteParent Action", getEditor());
		cAction.add(localAction);

		try
		{
			boolean isRoot;
			BaseNode sourceNodeParent;
			int parentIndex;

			if (getParentBaseNode() != null)
			{
				isRoot = false;
				// Paste into the parent of this node
				sourceNodeParent = getParentBaseNode();
				parentIndex = sourceNodeParent.getIndex(this);
			}
			else
			{
				isRoot = true;
				// If this is the root, we have to paste into the tree node
				sourceNodeParent = tree.getTreePasteNode();
				parentIndex = -1;
				if (sourceNodeParent == null)
				{
					Util
							.impossible("Must have a tree paste node for tree: "
									+ tree);
				}
			}

			// Cut this node first, then paste the source in its place.
			List deleteList = new ArrayList();
			deleteList.add(this);

			List<BaseNode> trulyRemoved = new ArrayList<BaseNode>();
			doSelectionDelete(tree, deleteList, true, true, localAction, trulyRemoved);
			
			sourceNodeParent.doPaste(tree, sourceNode, transferAction,
					parentIndex, null, localAction);

			if (isRoot)
			{
				newParent = tree.getRootNode();
			}
			else
			{
				// The pasted source now sits at this node's old position under the same parent.
				newParent = sourceNodeParent.getChildAt(parentIndex);
			}

			// Go down the first children of the pasted node
			while (newParent.getChildCount() > 0)
			{
				newParent = newParent.getChildAt(0);
			}

			// Paste the cut nodes from the clipboard, then restore the
			// clipboard delete action.
			TreeActionComposite saveDeleteAction = getEditor()
					.getClipboardDeleteAction();
			getEditor().setClipboardContents(trulyRemoved);
			newParent.doPaste(tree, -1, localAction);

			getEditor().setClipboardDeleteAction(saveDeleteAction);

		}
		catch (PasteException ex)
		{
			try
			{
				// Undoing the local composite reverts the cut and the paste before the
				// PasteException is rethrown.
				localAction.undo(null, null);
				throw ex;
			}
			catch (ExecutionException e)
			{
				Util.impossible(e);
			}
		}
		if (doCAction)
			cAction.doAction();

		updateParentGroupAndDataType(transferAction, sourceNode);
		return newParent;
	}

	/**
	 * Wrap a paste exception with a message about the failed paste.
	 */
	public PasteException makePasteExceptionContext(BaseNode sourceNode,
			PasteException ex)
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("paste: FAILED: "
					+ Util.getExceptionMessage(ex, !Util.FOR_USER));
		}
		return new PasteException(NLS.bind(
				Messages.BaseNodeImpl_CannotPaste, sourceNode, this), ex);
	}

	/**
	 * See if anything should be done when a tree node of this type is selected.
	 */
	public void uiSelect(IBaseTree tree)
	{
		// By default nothing is done.
	}

	/**
	 * Expand this node while holding the runtime lock; subclasses implement
	 * uiExpandSubclass.
	 */
	final public void uiExpand(IBaseTree tree, int options)
	{
		try
		{
			// unlock runs in the finally block, so the lock is released even when the subclass
			// throws.
			getRuntime().lock();
			uiExpandSubclass(tree, options);
		}
		finally
		{
			getRuntime().unlock();
		}
	}

	public void uiExpandSubclass(IBaseTree tree, int options)
	{
	}

	/**
	 * This node has been created by the user, do any needed initialization.
	 */
	public void created(TreeActionCommon cAction)
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("created: " + this + "("
					+ getPositionInParent() + ")");
		}

	}

	/**
	 * This node has been recreated after being deleted - e.g. UN DELETE
	 */
	public void recreated()
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("recreated : " + this + "("
					+ getPositionInParent() + ")");
		}
	}

	/**
	 * This node has been pasted, do any needed initialization.
	 */
	public void pasted()
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("pasted : " + this + "("
					+ getPositionInParent() + ")");
		}

		// By default, the same actions occur after an undelete
		recreated();
	}

	/**
	 * Do anything needed prior to deleting this node.
	 */
	public void beforeDelete(TreeActionCommon action)
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("beforeDelete");
		}
	}

	/**
	 * Perform cleanup after a node has been deleted.
	 */
	public void afterDelete(BaseNode parent, TreeActionCommon action)
	{
		if (_reposDelegate != null)
		{
			_reposDelegate.afterDelete();
		}

		int options = 0;
		if (action != null)
		{
			options = action.getOptionsForModified();
		}

		modified(options);
		// A removed node no longer reaches its main node, so the parent reports the change.
		if (parent != null)
			parent.modified(options);

		if (_log.isDebugEnabled())
		{
			_log.debug("afterDelete");
		}

	}

	public void nodeDelete()
	{
		nodeDelete(null);
	}

	/**
	 * Delete this node from the tree, and its resource if it is not retained.
	 */
	public void nodeDelete(TreeActionCommon action)
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("nodeDelete: " + this + " retain: "
					+ isRetainDeletedNodes());
		}

		// Remember the parent since it is cleared when we
		// are removed - but we need it for afterDelete.
		BaseNodeImpl parent = (BaseNodeImpl) getParentBaseNode();

		beforeDelete(action);

		// Only nodes that are dropped on deletion lose their file. Retained nodes keep it, so an
		// undo can restore them.
		if (!isRetainDeletedNodes())
		{
			if (getResource() != null)
			{
				try
				{
					// When there is a main node listener, the resource
					// deletion is left to the action.
					MainNodeListener l = BaseTypeNode.getMainNodeListener();
					if (this instanceof BaseMainNode && 
						l != null && action != null)
					{
						action.addDeletedNode((BaseMainNode) this);
					}
					else
					{
						getResource().delete(true, null);
					}
				}
				catch (CoreException e)
				{
					// A failed file delete is reported but does not stop the removal from the
					// tree.
					getRuntime().showError(NLS.bind(
									Messages.BaseNodeImpl_ErrorDeleting,
									toString()), e);
				}
			}
		}

		if (parent != null)
		{
			removeFromParent();
		}
		else if (getTree() != null)
		{
			// Top element of the tree
			if (getResource() == null)
			{
				// A root backed by a file stays the tree's root node; only its listener is
				// detached.
				getTree().setRootNode(null);
			}
			removeListener(getListener());
		}
		// For a child, removeInternal has already set this flag; a root has no parent to go
		// through, so it is set here.
		setDeleted(true);

		afterDelete(parent, action);

		if (parent != null)
		{
			// The parent hook runs after afterDelete, so the node is already marked deleted and
			// modified.
			parent.childNodeDeleted(this);
		}

	}

	/**
	 * Delete all the children of this node.
	 */
	public void nodeDeleteAllChildren(TreeActionCommon action)
	{
		// Each delete drops the child from the non-deleted view, so index 0 is always the next
		// child and the loop ends when none remain.
		while (getChildCount() > 0)
		{
			getChildAt(0).nodeDelete(action);
		}
	}

	private void nodeInsertCommon(BaseNodeImpl parentNode, IBaseTree tree,
			TreeActionCommon cAction, int position, int options)
	{
		// With no parent but a tree, the node becomes the root if the tree has none; otherwise it
		// goes under the existing root. In both cases the tree is added as this node's listener.
		if (parentNode == null && tree != null)
		{
			// Used for inserting a root object in the tree.
			if (tree.getRootNode() == null)
			{
				tree.setRootNode(this);
			}
			else
			{
				// Insert under the existing root node
				parentNode = (BaseNodeImpl) tree.getRootNode();
			}
			addListener(tree);
		}

		if (parentNode != null)
		{
			if (tree == null)
				tree = parentNode.getTree();
			// -1 appends after the last non-deleted child.
			if (position == -1)
				position = parentNode.getChildCount();
			parentNode.insert(this, position);
		}

		// NO_CREATE - recreate
		if ((options & NO_CREATE) == 0)
		{
			created(cAction);

			// USE_MODIFIED_NOT_DIRTY - don't mark dirty
			modified((options & USE_MODIFIED_NOT_DIRTY) != 0 ? MODIFIED_NOT_DIRTY
					: 0);

		}
		// REVEAL - reveal in the tree
		if ((options & REVEAL) != 0
				&& !getRuntime().isSuppressGuiUpdate() && tree != null)
		{
			tree.reveal(this, false);
		}

		if (parentNode != null)
		{
			parentNode.childNodeInserted(this);
		}

		if (_log.isDebugEnabled())
		{
			_log.debug("nodeInsert: " + this + " under: "
					+ parentNode);
		}
	}

	public void nodeInsert(BaseNode parentNode, IBaseTree tree, int position)
	{
		nodeInsert(parentNode, tree, position, 0);
	}

	/**
	 * Insert this element under the given parent, or as the root of the tree if
	 * the parent is null.
	 * 
	 * @param position
	 *            the index where we should be inserted, or -1 for the end of
	 *            the child list.
	 */
	public void nodeInsert(BaseNode parentNode, IBaseTree tree, int position,
			int options)
	{
		nodeInsertCommon((BaseNodeImpl) parentNode, tree, null, position, options);
	}

	/**
	 * Insert this element as directed by the given tree action.
	 */
	public void nodeInsert(TreeAction action, BaseNode parentNode, int options)
	{
		action.setNewNode(this);

		// OPT_USER_SELECT - reveal the inserted node
		if ((action.getOptions() & TreeAction.OPT_USER_SELECT) != 0)
		{
			options |= REVEAL;
		}

		nodeInsertCommon((BaseNodeImpl) parentNode, action.getTree(), action, action
				.getInsertLocation(), options);
	}

	/**
	 * A child of this element has been inserted.
	 */
	protected void childNodeInserted(BaseNode childNode)
	{
	}

	/**
	 * A child of this element has been deleted.
	 */
	protected void childNodeDeleted(BaseNode childNode)
	{
	}

	/**
	 * Finish the import - must be implemented by the subclasses that use it.
	 */
	public void finishImportSubclass()
	{
		Util.impossible("must be subclassed");
	}

	/**
	 * Set the property named by the action to the given value.
	 * 
	 * @param value
	 *            the value of the property.
	 */
	protected void setProp(TreeAction action, Object value)
	{
		String propName = action.getPropName();

		if (_log.isDebugEnabled())
		{
			_log.debug("setValue: " + propName + " value: " + value);
		}

		// User properties bypass bean reflection and are stored as strings.
		if (isUserProp(propName))
		{
			setUserProp(propName, value != null ? value.toString() : null);
			return;
		}

		PropertyDescriptor[] descs = getPropertyDescriptors();
		PropertyDescriptor desc = null;
		for (int i = 0; i < descs.length; i++)
		{
			if (descs[i].getName().equals(propName))
			{
				desc = descs[i];
				break;
			}
		}
		if (desc == null)
		{
			Util.impossible("Property: " + propName + " not found in: "
					+ this);
			return;
		}

		Boolean readOnly = (Boolean) desc.getValue("readonly");
		if (readOnly != null && readOnly.equals(Boolean.TRUE))
		{
			Util
					.impossible("Tried to set READONLY prop: "
							+ propName);
			return;
		}

		Method setter = desc.getWriteMethod();
		if (setter == null)
		{
			Util.impossible("No set method for property: " + propName
					+ " on: " + this);
		}

		Object target = getPropTarget(desc);

		// A file value is replaced by the main node the runtime finds for it.
		if (value instanceof IFile)
		{
			value = getRuntime().findMainNode((IFile) value);
		}

		// Long and Double values are narrowed for int and float properties so reflection accepts
		// them. Example: Long 7 becomes Integer 7. A Long outside the int range wraps.
		if (value instanceof Long
				&& desc.getPropertyType() == Integer.TYPE)
		{
			value = new Integer(((Long) value).intValue());
		}

		if (value instanceof Double
				&& desc.getPropertyType() == Float.TYPE)
		{
			value = new Float(((Double) value).floatValue());
		}

		try
		{
			setter.invoke(target, new Object[]{value});
			modified(0);
		}
		catch (InvocationTargetException ex)
		{
			Throwable e = ex.getTargetException();

			if (_log.isDebugEnabled())
			{
				_log.debug("Error in setting: " + desc.getName()
						+ " to: " + value, e);
			}
			// Runtime exceptions from the setter propagate unchanged. Other exceptions are passed
			// to Util.impossible.
			if (e instanceof RuntimeException)
			{
				throw (RuntimeException) e;
			}
			Util.impossible("Unexpected exception in setting: "
					+ desc.getName() + " to: " + value, e);
		}
		catch (IllegalArgumentException ilex)
		{
			String error = "Error when seeting property for: " + target
					+ " property: " + setter + " value: "
					+ (value != null ? value.getClass().toString() : "null")
					+ ": " + ilex.getMessage();
			throw new IllegalArgumentException(error);
		}
		catch (Exception ilex)
		{
			String error = "setValueAt - Target: " + target + " Setter: "
					+ setter + " Argument: "
					+ ((value != null) ? value.getClass().toString() : "null");
			Util.impossible(error, ilex);
		}

	}

	/**
	 * Return the object the property is set on. By default this node.
	 */
	protected Object getPropTarget(PropertyDescriptor desc)
	{
		return this;
	}

	/**
	 * Return the children to be pasted along with this node. By default, this
	 * is all children.
	 */
	protected Iterator doPasteGetChildren(int transferAction)
	{
		return allChildren();
	}

	/**
	 * Do the actual work of the paste - the source node and its children are
	 * cloned and paste actions for them are run.
	 * 
	 * @param position
	 *            -1 means "don't care, just put at end", otherwise put the new
	 *            object at the specified index in the parent node.
	 * @param newName
	 *            if non-null, then the new object is to be NAMED this, rather
	 *            than given the old name
	 */
	protected void doPasteSubclass(IBaseTree tree, BaseNodeImpl sourceNode,
			int transferAction, int position, String newName,
			TreeActionComposite outerCAction) throws PasteException
	{

		TreeActionComposite cAction = new TreeActionComposite(NLS.bind(
				Messages.BaseNodeImpl_PasteDropFrom, sourceNode),
				getEditor());

		if (outerCAction != null)
			outerCAction.add(cAction);

		cAction.addOption(TreeAction.OPT_NO_DELETE_CHILDREN);

		BaseNode newNode;

		// Move or copy
		if ((transferAction & (TRANSFER_MOVE | TRANSFER_COPY)) != 0)
		{
			newNode = doPasteInternalCopy(cAction, tree, sourceNode, position,
					transferAction, newName, TOP_LEVEL);
		}
		else
		{
			newNode = null;
			Util.impossible("Invalid transferAction: " + transferAction);
		}

		// Expression validation is disabled while the paste runs
		setDisableExprValidation(true);
		try
		{
			cAction.doAction();
		}
		catch (DuplicateNameException ex)
		{
			throw new PasteException(ex);
		}
		catch (RefusedDeleteException ex)
		{
			throw new PasteException(ex);
		}
		finally
		{
			setDisableExprValidation(false);
		}

		// Fix up the new subtree after the paste is complete
		if (newNode.isReposNode())
		{
			newNode.postCloneFixup(newNode, 0);
		}
		else
		{
			BaseMainNode mainNode = getMainNode();
			if (mainNode != null)
			{
				newNode.postCloneFixup(mainNode, 0);
			}
			else
			{
				newNode.postCloneFixup(tree.getMainNode(), 0);
			}
		}
	}

	/**
	 * Do anything needed prior to a paste. This gets called prior to the clone
	 * of a node being done.
	 */
	protected void beforePasteCopy()
	{
	}

	/**
	 * Create paste actions for the nodes deleted by the given cut action,
	 * level by level, with clones of the deleted nodes.
	 * 
	 * @param position
	 *            like the normal paste
	 * @param newName
	 *            like the normal paste
	 * @return the new top node
	 */
	private BaseNode doPasteInternalMove(TreeActionComposite cAction,
			TreeActionComposite cutAction, IBaseTree tree, int position,
			int transferAction, String newName) throws PasteException
	{
		BaseNode topNewNode = null;

		List actions = cutAction.getEdits();
		Map deletedToPastedMap = new HashMap();
		int len = actions.size();
		int processedCount = 0;

		// Find the root - it is the last path
		TreeAction deleteAction = (TreeAction) actions.get(len - 1);
		TreePath deletedPath = deleteAction.getDeletedNodePath();
		int currentLevel;
		int rootLevel = currentLevel = deletedPath.getPathCount();

		// Composites are not processed in the level loop
		for (int i = 0; i < len; i++)
		{
			Object obj = actions.get(i);
			if (obj instanceof TreeActionComposite)
			{
				processedCount++;
			}
		}

		BaseNode deletedParent = null;
		Map compActions = new HashMap();
		while (processedCount < len)
		{
			if (_log.isDebugEnabled())
			{
				_log.debug("pasteInternalMove: level: " + currentLevel
						+ " count: " + processedCount + " totalLen: " + len);
			}

			for (int i = 0; i < len; i++)
			{
				Object obj = actions.get(i);

				// Collect composite actions to be processed afterwards
				if (obj instanceof TreeActionComposite)
				{
					if (compActions.get(obj) == null)
					{
						TreeActionComposite compAction = (TreeActionComposite) obj;
						compActions.put(obj, compAction);
					}
				}
				else
				{
					deleteAction = (TreeAction) obj;
					deletedPath = deleteAction.getDeletedNodePath();

					// Only do the actions at the current level
					if (currentLevel == deletedPath.getPathCount())
					{
						processedCount++;

						BaseNode deletedNode = (BaseNode) deleteAction
								.getTargetNode();

						((BaseNodeImpl) deletedNode).beforePasteCopy();
						BaseNode pastedNode = (BaseNode) deletedNode
								.cloneNoChildren(CLONE_FOR_NEW);
						pastedNode.setDeleted(false);

						if (_log.isDebugEnabled())
						{
							_log
									.debug("pasteInternalMode: new pastedNode: "
											+ pastedNode);
						}

						String actionName = "";
						if (!getRuntime().isSuppressGuiUpdate())
						{
							actionName = NLS.bind(
									Messages.BaseNodeImpl_Drop, pastedNode);
						}

						TreeAction action = getRuntime().createTreeAction(
								actionName, TreeAction.PASTE_CHILD, tree);
						deletedToPastedMap.put(deletedNode, pastedNode);

						if (currentLevel == rootLevel)
						{
							action.setTargetNode((TreeActionHandler) this);
							action.setInsertLocation(position);

							// Only set the top node pasted once
							if (topNewNode == null)
							{
								if (newName != null)
								{
									pastedNode.setName(newName);
								}

								topNewNode = pastedNode;

								setupTopLevelPasteAction(action,
										transferAction);
							}
						}
						else
						{
							// Paste under the clone of the deleted parent
							deletedParent = deletedPath
									.getPathComponent(deletedPath.getPathCount() - 2);
							action.setTargetNode((TreeActionHandler) deletedToPastedMap
									.get(deletedParent));
							action.setInsertLocation(-1);
						}
						action.setSourceNode((TreeActionHandler) pastedNode);
						action.setSourceTreeNumber(deleteAction
								.getSourceTreeNumber());
						action.setTransferAction(transferAction);
						setupTreeActionForPaste(action, pastedNode,
								pastedNode, transferAction);
						cAction.add(action);
					}
				}
			}

			currentLevel++;
		}

		// Process composite actions - they are containers for lower level
		// children that need to be added.

		Iterator it = compActions.values().iterator();
		while (it.hasNext())
		{
			TreeActionComposite compAction = (TreeActionComposite) it
					.next();
			if (_log.isDebugEnabled())
			{
				_log.debug("pasteInternalMove: processing composite: "
						+ compAction);
			}
			TreeAction action = (TreeAction) compAction.getEdits().get(0);

			deletedParent = compAction.getParentNode();
			BaseNode targetNode = (BaseNode) deletedToPastedMap
					.get(deletedParent);

			((BaseNodeImpl) targetNode).doPasteInternalMove(cAction, compAction,
					action.getTree(), -1, transferAction, null);

		}

		return topNewNode;
	}

	/**
	 * Paste a node to this location. The node is cloned and a paste action for
	 * the clone is added, then the children of the source are pasted under the
	 * clone the same way.
	 * 
	 * @param position
	 *            -1 means "don't care, just put at end", otherwise put the new
	 *            object at the specified index in the parent node.
	 * @param newName
	 *            if non-null, then the new object is to be NAMED this, rather
	 *            than given the old name
	 * @param topLevel
	 *            this is the top level element of the paste
	 * @return the new node
	 */
	private BaseNode doPasteInternalCopy(TreeActionComposite cAction,
			IBaseTree tree, BaseNode sourceNode, int position,
			int transferAction, String newName, boolean topLevel)
			throws PasteException
	{
		BaseNode newNode = null;

		((BaseNodeImpl) sourceNode).beforePasteCopy();
		newNode = (BaseNode) sourceNode.cloneNoChildren(CLONE_FOR_NEW);

		// Deleted copies that need the copy utility are remembered
		if (newNode.isDeleted() && newNode.isCopyUtilityNeeded())
		{
			getRuntime().getCopyUtilitySet().add(newNode);
		}

		if (newName != null)
			newNode.setName(newName);

		if (_log.isDebugEnabled())
		{
			_log.debug("pasteInternalCopy: " + this + "("
					+ position + ") from: " + sourceNode + " newNode: "
					+ newNode);
		}

		String actionName = "";
		if (!getRuntime().isSuppressGuiUpdate())
		{
			actionName = NLS.bind(Messages.BaseNodeImpl_DropOn,
					newNode, this);
		}

		TreeAction action = getRuntime().createTreeAction(actionName,
				TreeAction.PASTE_CHILD, tree);
		action.setSourceNode((TreeActionHandler) newNode);

		if (sourceNode.getTree() != null)
		{
			action.setSourceTreeNumber(sourceNode.getTree().getNumber());
		}
		else if (position != -1)
		{
			// The source is not attached to a tree; the position is
			// used as the source tree number.
			action.setSourceTreeNumber(position);
		}
		action.setTargetNode((TreeActionHandler) this);
		action.setInsertLocation(position);
		action.setTransferAction(transferAction);
		cAction.add(action);

		setupTreeActionForPaste(action, newNode, sourceNode, transferAction);

		if (topLevel)
			setupTopLevelPasteAction(action, transferAction);

		// Paste the children of the source under the new node, in their
		// natural order.
		List children = new ArrayList();
		// The children are collected before recursing. Each child's paste action is added after
		// its parent's, and it targets the parent's clone.
		Iterator it = ((BaseNodeImpl) sourceNode).doPasteGetChildren(transferAction);
		while (it.hasNext())
		{
			children.add(it.next());
		}
		int len = children.size();

		for (int i = 0; i < len; i++)
		{
			BaseNode sourceChild = null;
			Object obj = children.get(i);
			// A child has no position unless the iterator yields a PasteGetChildrenHelper; -1
			// appends it at the end.
			int index = -1;
			if (obj instanceof PasteGetChildrenHelper)
			{
				PasteGetChildrenHelper pgch = (PasteGetChildrenHelper) obj;
				sourceChild = pgch.getBaseNode();
				index = pgch.getPosition();
			}
			else
			{
				sourceChild = (BaseNode) obj;
			}

			if (_log.isDebugEnabled())
			{
				_log.debug("child tree: " + sourceChild.getTree());
			}

			((BaseNodeImpl) newNode).doPasteInternalCopy(cAction, tree, sourceChild,
					index, transferAction, null, false);
		}

		return newNode;
	}

	/**
	 * Allow the top level paste action to be set up specially.
	 */
	protected void setupTopLevelPasteAction(TreeAction action,
			int transferAction)
	{
		// Do nothing by default.
	}

	/**
	 * Check whether the paste of the tree action is allowed, and mark it as
	 * checked so the check is not repeated.
	 * 
	 * @return false if the paste is to be silently skipped
	 */
	protected boolean checkAllowsPaste(TreeAction action)
			throws PasteException
	{
		// OPT_ALLOWS_PASTE_CHECKED - paste already checked
		if ((action.getOptions() & TreeAction.OPT_ALLOWS_PASTE_CHECKED) != 0)
		{
			return true;
		}

		BaseNode sourceNode = (BaseNode) action.getSourceNode();
		try
		{
			allowsPaste(null, (BaseNodeImpl) sourceNode, action
					.getTransferAction());

			action.addOption(TreeAction.OPT_ALLOWS_PASTE_CHECKED);
		}
		catch (PasteException ex)
		{
			// A paste marked to be omitted silently kills its action and returns false, instead of
			// failing the whole composite.
			if (ex.isSilentlyOmitPaste())
			{
				if (_log.isDebugEnabled())
				{
					_log.debug("skipping paste of: " + sourceNode + ": "
							+ Util.getExceptionMessage(ex, !Util.FOR_USER));
				}
				action.die();
				return false;
			}
			Util.impossible(
					"Failure to paste when running the paste action", ex);
			throw ex;
		}
		return true;
	}

	protected void doActionPaste(TreeAction action)
	{
		if (!checkAllowsPaste(action))
			return;

		BaseNode sourceNode = (BaseNode) action.getSourceNode();
		BaseNode parentNode = this;
		// OPT_IS_ROOT - insert without a parent
		if ((action.getOptions() & TreeAction.OPT_IS_ROOT) != 0)
		{
			parentNode = null;
		}

		// NO_CREATE makes nodeInsert treat this as a recreate, so created() and the node's own
		// modified() are skipped. pasted() and the parent's modified() run instead.
		sourceNode.nodeInsert(action, parentNode,
				NO_CREATE);

		sourceNode.pasted();

		if (parentNode != null)
			parentNode.modified(MODIFIED_PASTE
					| action.getOptionsForModified());
	}

	/**
	 * Perform the "do" action for this element.
	 */
	public void doAction(TreeAction action) throws PasteException
	{
		int actionEnum = action.getAction();
		switch (actionEnum)
		{
			case TreeAction.PASTE_CHILD :
				doActionPaste(action);
				break;

			case TreeAction.DELETE :
				{
					BaseNode parentNode = getParentBaseNode();

					if (_log.isDebugEnabled())
					{
						_log
								.debug("doAction DELETE: " + this + " parent: "
										+ parentNode);
					}

					// The position is found by identity among non-deleted children and kept in the
					// action, so an undo reinserts the node at the same place.
					if (parentNode != null)
					{
						int len = parentNode.getChildCount();
						for (int i = 0; i < len; i++)
						{
							if (parentNode.getChildAt(i) == this)
							{
								// Remember where to reinsert on undo
								action.setInsertLocation(i);
								break;
							}
						}
					}

					nodeDelete(action);
				}
				break;

			case TreeAction.PROP_VALUE_CHANGE :
				{
					setProp(action, action.getNewValue());
				}
				break;

			default :
				break;
		}

	}

	protected void undoActionPaste(TreeAction action)
	{
		((BaseNode) action.getSourceNode()).nodeDelete(null);
		if (_log.isDebugEnabled())
		{
			_log.debug("Undo RECREATE on " + this + " from "
					+ action.getSourceNode());
		}
	}

	/**
	 * Perform the "undo" action for this element.
	 */
	public void undoAction(TreeAction action)
	{
		int actionEnum = action.getAction();
		switch (actionEnum)
		{
			case TreeAction.PASTE_CHILD :
				undoActionPaste(action);
				break;

			case TreeAction.DELETE :
				{
					BaseNode parentNode = null;

					TreePath nodePath = action.getDeletedNodePath();
					// A one-element path means the node was at the top. It becomes the tree root
					// when the root is visible; otherwise it goes back under the tree's root node.
					if (nodePath.getPathCount() == 1)
					{
						if (action.getTree() != null)
						{
							if (action.getTree().isRootVisible())
							{
								// Top level of the tree
								action.getTree().setRootNode(this);

								removeListener(getListener());
								addListener(action.getTree());
							}
							else
							{
								parentNode = action.getTree().getRootNode();
							}
						}

					}
					else
					{
						parentNode = nodePath
								.getPathComponent(nodePath.getPathCount() - 2);
					}
					try
					{
						if (getEditor() != null)
						{
							// GUI updates are suppressed during the reinsert and always resumed in
							// the finally block. The add notification is sent after that.
							getEditor().suppressGuiUpdateBegin(
									AppCommon.WAIT_SUP_GUI_UPDATE);
						}

						if (parentNode != null)
						{
							// The parent is undeleted first, since it may itself be restored
							// by the same undo.
							parentNode.setDeleted(false);
							// The insert location recorded by doAction is an index among
							// non-deleted children, which is what insert expects.
							parentNode.insert(this, action
									.getInsertLocation());
						}
						else
						{
							// With no parent to go back under, only the deleted flag is cleared.
							setDeleted(false);
						}

						recreated();

						modified(action.getOptionsForModified());
					}
					finally
					{
						if (getEditor() != null)
						{
							getEditor().suppressGuiUpdateEnd(
									AppCommon.WAIT_SUP_GUI_UPDATE);
						}
					}

					// OPT_DESCENDANT_NODE - no tree notification
					if ((action.getOptions() & TreeAction.OPT_DESCENDANT_NODE) == 0)
					{
						fireAdd(getPositionInParent());
					}
				}
				break;

			case TreeAction.PROP_VALUE_CHANGE :
				{
					setProp(action, action.getOldValue());
				}
				break;

			default :
				break;
		}
	}

	/**
	 * Called after an undo or redo of the action.
	 * 
	 * @param undo
	 *            whether we are doing an UNDO or a REDO (undo=true means doing
	 *            UNDO)
	 */
	public void postUndoRedoAction(TreeAction action, boolean undo,
			boolean last)
	{
		int actionEnum = action.getAction();

		if (_log.isDebugEnabled())
		{
			_log.debug("postUndoRedoAction: undo: " + undo
					+ " last: " + last + " action: " + action);
		}
		// Show a node restored by undoing its delete
		if (actionEnum == TreeAction.DELETE)
		{
			if (undo && last)
			{
				AppEditor appEditor = getEditor();
				if (appEditor != null)
					appEditor.showNode(this, AppEditor.SHOW_USER_SELECT);
			}
		}
	}

	/**
	 * Called before a TreeAction is done on undo/redo.
	 */
	public void beforeUndoRedoAction(TreeAction treeAction)
	{
	}

	/**
	 * Calculate the checksum of this node from its compressed serialized form.
	 * 
	 * @param parentContext
	 *            the context whose project node is used
	 */
	public void calcChecksum(ImportExportContext parentContext)
			throws IOException
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("calcChecksum: " + this);
		}

		ImportExportContext context = new ImportExportByteStream(
				getBaseTypeNode().getRuntime(), parentContext
						.getProjectNode());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The GZIP compression and the UTF-8 encoding are part of the hashed input, so changing
		// the export format, the compression or the charset changes every checksum.
		Writer writer = new BufferedWriter(new OutputStreamWriter(
				new GZIPOutputStream(os), "UTF-8"));
		context.setWriter(writer);
		context.exportObject(this);
		// Closing the writer finishes the GZIP stream. The byte array is incomplete before that.
		writer.close();

		// _md is one static digest shared by all nodes. Reset, update and digest must run back to
		// back, with no other checksum computed in between.
		_md.reset();
		_md.update(os.toByteArray());

		// "SHA" is the standard alias for SHA-1, whose 20-byte digest Base64 encodes as 28
		// characters.
		_checksum = new String(Base64.getEncoder().encode(_md.digest()));
		setChecksumValid(true);
	}

	/**
	 * Nodes with a repository delegate hash on the delegate; others use
	 * identity.
	 */
	public int hashCode()
	{
		// Nodes with a repository delegate hash on the delegate, matching equals; other nodes keep
		// identity hashing. Changing the delegate of a node held in a hash-based collection
		// changes its hash.
		if (_reposDelegate == null) return super.hashCode();
		
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_reposDelegate == null) ? 0 : _reposDelegate.hashCode());
		return result;
	}

	/**
	 * Nodes with a repository delegate are equal if their delegates are equal;
	 * others use identity.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof BaseNodeImpl))
			return false;
		final BaseNodeImpl other = (BaseNodeImpl) obj;
		// Without a delegate, only identity counts.
		if (_reposDelegate == null) 
			return super.equals(obj);
		
		if (!_reposDelegate.equals(other._reposDelegate))
			return false;
		return true;
	}

	private static final int CURRENT_VERSION = 4;

	private int _version;

	public void doExport(ImportExportContext context) throws IOException
	{
		// Export writes, and import reads, the same properties per version. The version written is
		// always CURRENT_VERSION.
		int version = CURRENT_VERSION;

		context.exportVersion(NodeTypeManager.BASE, version);

		if (version >= 1)
		{
			context.exportPropString(_name, "name");
			context.exportPropString(_description, "description");
			Iterator names = getUserPropNames();
			if (names != null)
			{
				while (names.hasNext())
				{
					String name = (String) names.next();
					context.exportPropString(getUserProp(name), name);
				}
			}
			// Children are written only when this node has its children exported and the context
			// asks for them.
			if (isChildrenExported() && context.isChildrenExported())
			{
				context.exportChildren(this, "child");
			}
		}
		if (version >= 2)
		{
			context.exportPropBoolean(isDeleted(), "deleted");
		}

		if (version >= 3)
		{
			boolean checksumValid = isChecksumValid();
			context.exportPropBoolean(checksumValid, "checksumValid");

			// A checksum is written only while it is valid, and import reads it only when the flag
			// says so.
			if (checksumValid)
				context.exportPropString(_checksum, "checksum");
		}
		if (version >= 4)
		{
			// The incarnation is written, and read, only when the environment does not ignore it,
			// so both sides must use the same setting.
			if (!Environment.isIgnoreIncarnation())
			{
				context.exportPropInt(_incarnation, "incarnation");
			}
		}
	}

	public void doImportProperties(ImportExportContext context)
			throws IOException
	{

		_version = context.importVersion(NodeTypeManager.BASE, CURRENT_VERSION);

		if (_version >= 1)
		{
			// An existing name is kept. Only an unnamed node takes the imported name.
			if (_name == null)
			{
				_name = context.importPropString("name");
			}

			_description = context.importPropString("description");

			// Blank out the description for runtime only applications
			if (context.getRuntime().isRuntimeOnly())
			{
				_description = null;
			}

			// Only user properties whose names are already in the map are read back. Each value
			// goes through setUserProp, which also calls modified(0) and changes the map, so the
			// names are walked in a copy.
			Iterator names = getUserPropNames();
			if (names != null)
			{
				ArrayList copy = new ArrayList();
				names.forEachRemaining(copy::add);
				names = copy.iterator();
				while (names.hasNext())
				{
					String name = (String) names.next();
					setUserProp(name, context.importPropString(name));
				}
			}
		}
		if (_version >= 2)
		{
			setDeleted(context.importPropBoolean("deleted"));
		}
		if (_version >= 3)
		{
			boolean checksumValid = context.importPropBoolean("checksumValid");
			if (checksumValid)
			{
				_checksum = context.importPropString("checksum");
			}
			// Passing false also clears the checksum and invalidates every ancestor.
			setChecksumValid(checksumValid);
		}

		if (_version >= 4)
		{
			if (!Environment.isIgnoreIncarnation())
			{
				_incarnation = context.importPropInt("incarnation");
			}
		}
	}

	public void doImportObjects(ImportExportContext context)
			throws IOException
	{
		// Relies on _version set by doImportProperties, which must run first. Before that _version
		// is 0, and no children are imported.
		if (_version >= 1)
		{
			context.importChildren(this, "child");
		}
	}

	public void doImportEnd(ImportExportContext context) throws IOException
	{
	}

	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		if (_listeners == null)
		{
			_listeners = new PropertyChangeSupport(this);
		}
		_listeners.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		if (_listeners != null)
		{
			_listeners.removePropertyChangeListener(l);
		}
	}

	/**
	 * Fire a change of the named property.
	 */
	protected void firePropertyChange(String prop, Object old, Object newValue)
	{
		if (_listeners != null)
		{
			_listeners.firePropertyChange(prop, old, newValue);
		}
	}

	/**
	 * Fire a structural change (child added or removed) for the named
	 * property.
	 */
	protected void fireStructureChange(String prop, Object child)
	{
		if (_listeners != null)
		{
			_listeners.firePropertyChange(prop, null, child);
		}
	}

	/**
	 * Return true if the user should be asked about the properties of this
	 * object before being added to the tree. By default, this comes from the
	 * node type.
	 */
	public boolean isAskPropertiesOnAdd()
	{
		return getBaseTypeNode().isAskPropertiesOnAdd();
	}

	/**
	 * Return the string displayed by the tree for this node: the display name
	 * followed by the description, if there is one.
	 * 
	 * @return the string that is used to display to the user.
	 */
	public String treeDisplayString()
	{
		if (getDescription() != null)
			return getNameForDisplay() + "  " + getDescription();
		return getNameForDisplay();
	}

	protected String getNameForDisplay()
	{
		// A fixed display name on the type replaces the node's own name.
		if (_type != null && _type.getNodeNameForDisplay() != null)
		{
			return _type.getNodeNameForDisplay();
		}
		return getName();
	}

	/**
	 * Return the identifying path of this object without the file extension.
	 */
	public String getIdentifyingPathSansExt()
	{
		return getBaseTypeNode().removeExtension(getIdentifyingPath());
	}

	/**
	 * Return the full identifying path of this object without the file
	 * extension.
	 */
	public String getFullIdentifyingPathSansExt()
	{
		return getBaseTypeNode().removeExtension(getFullIdentifyingPath());
	}

	/**
	 * Return the path to display for this node without extensions.
	 */
	public String pathDisplayString()
	{
		return getFullIdentifyingPathSansExt();
	}

	@Override
	public String listDisplayString()
	{
		String path = getIdentifyingPathSansExt();
		String ret;

		if (getDescription() != null)
			ret = path + "  " + getDescription();
		else
			ret = path;

		if (isDeleted())
			return ret + " (deleted)";

		return ret;
	}

	public String typeAndNameDisplayString()
	{
		return getBaseTypeNode().getName() + " "
				+ getIdentifyingPathSansExt();
	}

	/**
	 * Return the label for a link from this node.
	 */
	public String linkLabelString()
	{
		if (getResource() != null)
		{
			return "<A>" + getIdentifyingPathSansExt() + "</A>";
		}
		else
		{
			StringBuffer output = new StringBuffer();
			// A subnode shows its main node's link before its own.
			if (getMainNode() != null)
			{
				output.append("<A>");
				output.append(getMainNode().getIdentifyingPathSansExt());
				output.append("</A>  ");
			}
			output.append("<A>");
			output.append(toString());
			output.append("</A>");
			return output.toString();
		}
	}

	/**
	 * Return the name of this node without extension; with debug logging the
	 * node id is appended.
	 */
	public String toString()
	{
		String name = getName();

		if (name != null && getBaseTypeNode() != null)
			name = getBaseTypeNode().removeExtension(name);

		if (name == null)
			name = "<unnamed>";

		// The identity suffix is added only while debug logging is on, so text built from toString
		// differs between log levels.
		if (_log.isDebugEnabled())
		{
			return name + " id: 0x" + Integer.toHexString(Util.id(this));
		}
		else
		{
			return name;
		}
	}

	/**
	 * Return true if a deleted copy of this node must be put in the copy
	 * utility set when pasted. False by default.
	 */
	public boolean isCopyUtilityNeeded()
	{
		return false;
	}

	/**
	 * Called after a paste is done. Does nothing by default.
	 * 
	 * @param transferAction
	 *            the same flags that were passed in in the call to paste
	 * @param sourceNode
	 *            the node that was pasted
	 */
	public void updateParentGroupAndDataType(int transferAction,
			BaseNode sourceNode)
	{
	}

	/**
	 * Fix expression references after a clone. By default, only the children
	 * are processed.
	 */
	public void postCloneFixupExpr(BaseNode pastedNode)
	{
		int len = getAllChildCount();
		for (int i = 0; i < len; i++)
		{
			getAllChildAt(i).postCloneFixupExpr(pastedNode);
		}
	}

	/**
	 * Set whether expression validation should be disabled. Not stored by
	 * default.
	 */
	public void setDisableExprValidation(boolean disable)
	{
	}

	/**
	 * Return whether expression validation is disabled. By default it is not.
	 */
	public boolean isDisableExprValidation()
	{
		return false;
	}
}
