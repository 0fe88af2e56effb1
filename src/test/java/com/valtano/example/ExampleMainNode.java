/*
 * The example main node is its own main node and holds two values set from outside: the next id to
 * hand out and a root node. The user name comes from the JVM's "user.name" property, and the node
 * always reports dependency incarnation 0 and no validation warnings.
 */
package com.valtano.example;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;

/**
 * The example product's main node: the root of a tree saved as one workspace file.
 */
public class ExampleMainNode extends BaseNodeImpl implements BaseMainNode
{
	private int _nextId;

	private BaseNode _mainNodeRoot;

	public ExampleMainNode(BaseTypeNode type)
	{
		super(type);
	}

	@Override
	public BaseMainNode getMainNode()
	{
		return this;
	}

	public void setNextId(int id)
	{
		_nextId = id;
	}

	public int getNextId()
	{
		return _nextId;
	}

	public BaseNode getMainNodeRoot()
	{
		return _mainNodeRoot;
	}

	public void setMainNodeRoot(BaseNode root)
	{
		_mainNodeRoot = root;
	}

	public String getUserName()
	{
		return System.getProperty("user.name");
	}

	public int getDependencyIncarnation()
	{
		return 0;
	}

	public boolean hasValidationWarnings()
	{
		return false;
	}
}
