package com.valtano.base;

/**
 * A path of nodes from an ancestor down to a node. Each path shares the nodes of the path it was
 * made from by pathByAddingChild.
 */
public class TreePath
{
	private final TreePath _parentPath;

	private final BaseNode _lastNode;

	private final int _count;

	public TreePath(BaseNode node)
	{
		this(null, node);
	}

	private TreePath(TreePath parentPath, BaseNode node)
	{
		_parentPath = parentPath;
		_lastNode = node;
		_count = parentPath == null ? 1 : parentPath._count + 1;
	}

	public TreePath pathByAddingChild(BaseNode child)
	{
		return new TreePath(this, child);
	}

	public int getPathCount()
	{
		return _count;
	}

	/**
	 * The node at the given level; 0 is the first node of the path.
	 */
	public BaseNode getPathComponent(int index)
	{
		if (index < 0 || index >= _count)
			throw new IllegalArgumentException("No path component " + index + " of " + _count);
		TreePath path = this;
		for (int i = _count - 1; i > index; i--)
			path = path._parentPath;
		return path._lastNode;
	}

	/**
	 * The names of the nodes, each after a separator, as in "/root/child".
	 */
	public String getPathString()
	{
		return PathUtils.pathToString(this);
	}
}
