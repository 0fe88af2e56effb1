/*
 * Checks lookups on the runtime's NodeTypeManager by number, name, node class and old name, what
 * the example main and item types allow below them, and the nodes they create. It also checks that
 * a type with an auto-add type gives a node a child of that type. setUp builds a fresh
 * ExampleRuntime after Host.start for each test.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valtano.example.ExampleMainNode;
import com.valtano.example.ExampleRuntime;
import com.valtano.example.Host;

/**
 * J3: node types registered with the NodeTypeManager and the nodes they make.
 */
public class NodeTypeTest
{
	private ExampleRuntime _runtime;

	@BeforeEach
	public void setUp() throws Exception
	{
		Host.start();
		_runtime = new ExampleRuntime();
	}

	@Test
	public void typesAreFoundAndMakeTheirNodes()
	{
		NodeTypeManager manager = _runtime.getNodeTypeManager();
		BaseTypeNode main = _runtime.getType(ExampleRuntime.MAIN);
		BaseTypeNode item = _runtime.getType(ExampleRuntime.ITEM);
		assertSame(main, manager.getTypeByName("Example"));
		assertSame(item, manager.getTypeByName("Item"));
		assertSame(main, manager.getTypeByClass(ExampleMainNode.class));
		assertSame(manager.getType(NodeTypeManager.CHILD_DEP), _runtime.getOldType("childDep"));
		assertEquals("baseInvisible", manager.getOldTypeName(NodeTypeManager.BASE_INVISIBLE));
		// An unregistered type number and an unknown old name both give null.
		assertNull(manager.getType(999));
		assertNull(_runtime.getOldType("noSuchType"));
		// The type of a type node is the TYPE entry.
		assertSame(manager.getType(NodeTypeManager.TYPE), main.getBaseTypeNode());

		assertTrue(main.getAllowedSubordinateTypes().contains(item));
		assertTrue(main.getCreateSubordinateTypes().contains(item));
		assertSame(ExampleMainNode.class, main.getNodeClass());

		BaseNode node = item.createBaseNode();
		assertTrue(node instanceof ParentIsMainNodeImpl);
		assertSame(item, node.getBaseTypeNode());
		assertEquals(ExampleRuntime.ITEM, node.getTypeNumber());
		assertTrue(_runtime.getType(NodeTypeManager.BASE_INVISIBLE).isInvisible());
	}

	@Test
	public void autoAddTypesAddTheirChildren()
	{
		BaseTypeNode holder = new BaseTypeNode(_runtime, 150, "Holder");
		holder.setNodeClass(BaseNodeImpl.class);
		BaseTypeNode item = _runtime.getType(ExampleRuntime.ITEM);
		holder.addAutoAddType(item);
		BaseNode node = holder.createBaseNode();
		// Children are added by the explicit addAutoAddTypes call; after it the node has exactly
		// one child, of the item type.
		holder.addAutoAddTypes(node, null);
		assertEquals(1, node.getChildCount());
		assertSame(item, node.getChildAt(0).getBaseTypeNode());
	}
}
