/*
 * Checks the in-memory tree API of BaseNode without any files: insertion order, moves, removal,
 * path strings with indices for duplicate names, tree paths, visits that skip subtrees, deep
 * clones, checksums, name rules and bean property access. node() makes an unattached named node of
 * a type, and add() appends an item child at the end, so names() reflects insertion order.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valtano.example.ExampleRuntime;
import com.valtano.example.Host;
import com.valtano.stub.StandInEditor;
import com.valtano.util.ImpossibleException;

/**
 * J4: trees of nodes: children, names, paths, visits, clones, checksums, user properties and bean
 * info.
 */
public class NodeTreeTest
{
	private ExampleRuntime _runtime;

	private BaseTypeNode _item;

	@BeforeEach
	public void setUp() throws Exception
	{
		_runtime = Host.runtime();
		_item = _runtime.getType(ExampleRuntime.ITEM);
	}

	private BaseNode node(BaseTypeNode type, String name)
	{
		BaseNode node = type.createBaseNode();
		node.setName(name);
		return node;
	}

	private BaseNode add(BaseNode parent, String name)
	{
		BaseNode child = node(_item, name);
		// Inserting at getChildCount appends the child after the existing ones.
		parent.insert(child, parent.getChildCount());
		return child;
	}

	private List<String> names(BaseNode parent)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < parent.getChildCount(); i++)
			names.add(parent.getChildNameAt(i));
		return names;
	}

	@Test
	public void treeOfNodes() throws Exception
	{
		BaseNode root = node(_runtime.getType(NodeTypeManager.BASE), "root");
		BaseNode a = add(root, "a");
		BaseNode b = add(root, "b");
		BaseNode c = add(root, "c");
		BaseNode a1 = add(a, "x");
		// Two siblings named x: the second is addressed as x[2] in paths, and the first has no
		// index.
		BaseNode a2 = add(a, "x");
		assertEquals(List.of("a", "b", "c"), names(root));
		assertFalse(((BaseNodeImpl) a).isLeaf());
		assertTrue(((BaseNodeImpl) b).isLeaf());

		// move(0) puts c first among its siblings.
		c.move(0);
		assertEquals(List.of("c", "a", "b"), names(root));
		root.remove(b);
		assertEquals(List.of("c", "a"), names(root));
		assertNull(b.getParentBaseNode());

		assertEquals("/root/a/x[2]", a2.getPathToRoot());
		assertSame(a2, root.findChildByPath(a2.getPathToRoot()));
		assertSame(a1, root.findChildByPath("root/a/x"));
		// x[3] does not exist and "other" does not match the root, so both give null; an unclosed
		// bracket throws instead of giving null.
		assertNull(root.findChildByPath("root/a/x[3]"));
		assertNull(root.findChildByPath("other/a"));
		assertThrows(IllegalArgumentException.class, () -> root.findChildByPath("root/a/x[2"));
		// With a separator character the index becomes a component of its own, as in
		// ".root.a.x.2.".
		assertEquals(".root.a.x.2.", a2.getPathToRoot('.'));

		TreePath path = a2.getTreePathToRoot();
		// The TreePath starts at root and holds three nodes; its path string leaves out the [2]
		// index, unlike getPathToRoot.
		assertEquals(3, path.getPathCount());
		assertSame(root, path.getPathComponent(0));
		assertSame(a2, path.getPathComponent(2));
		assertEquals("/root/a/x", path.getPathString());
		assertEquals("/root/a/x", PathUtils.pathToString(path));
		// The path to the ancestor root holds two components, one fewer than the full path from
		// the root.
		assertEquals(2, a2.getTreePathToAncestor(root).getPathCount());
		assertSame(a, root.getTreePathToNode(a2).getPathComponent(1));
		assertEquals(3, PathUtils.getPathComponentCount("/root/a/x"));
		assertEquals("x", PathUtils.getLastComponent("/root/a/x"));

		List<BaseNode> visited = new ArrayList<BaseNode>();
		new VisitNodes(root)
		{
			public boolean visit(BaseNode n)
			{
				visited.add(n);
				// Returning false for a stops the visit below a, so neither x is visited; the
				// order root, c, a is parent first, in the current child order, and b is already
				// removed.
				return n != a;
			}
		}.start();
		assertEquals(List.of(root, c, a), visited);

		a1.setUserProp("colour", "red");
		a1.setDescription("the first x");
		// cloneTree copies user properties and the description, and changing the copy's colour
		// leaves the original's unchanged.
		BaseNode copy = root.cloneTree(0);
		assertNotSame(a1, copy.findChildByPath("root/a/x"));
		assertEquals("red", copy.findChildByPath("root/a/x").getUserProp("colour"));
		assertEquals("the first x", copy.findChildByPath("root/a/x").getDescription());
		copy.findChildByPath("root/a/x").setUserProp("colour", "blue");
		assertEquals("red", a1.getUserProp("colour"));

		// Invalidating and recomputing without a change gives the same checksum; changing a
		// descendant's user property invalidates the root's checksum and changes the recomputed
		// value.
		String sum = root.getChecksum(new ImportExportByteStream(_runtime, null));
		root.setChecksumValid(false);
		assertEquals(sum, root.getChecksum(new ImportExportByteStream(_runtime, null)));
		a1.setUserProp("colour", "green");
		assertFalse(root.isChecksumValid());
		assertNotEquals(sum, root.getChecksum(new ImportExportByteStream(_runtime, null)));

		PropertyDescriptor[] pds = a1.getPropertyDescriptors();
		PropertyDescriptor description = null;
		for (PropertyDescriptor pd : pds)
			if (pd.getName().equals("description"))
				description = pd;
		// The description property has the localized display name and is bound; setProperty and
		// getProperty reach it by name.
		assertEquals(Messages.BaseNodeImplBeanInfo_Description, description.getDisplayName());
		assertTrue(description.isBound());
		a1.setProperty("description", "set by name");
		assertEquals("set by name", a1.getProperty("description"));
	}

	@Test
	public void nameRules()
	{
		BaseNode root = node(_runtime.getType(NodeTypeManager.BASE), "root");
		BaseNode a = add(root, "a");
		for (String bad : new String[] { null, "", "  " })
		{
			// null, empty and blank names all fail with the NameEmpty message, and the node keeps
			// the name a.
			InvalidNameException e = assertThrows(InvalidNameException.class, () -> a.setName(bad));
			assertEquals(Messages.BaseNodeImpl_NameEmpty, e.getMessage());
		}
		assertEquals("a", a.getName());

		// Duplicates are allowed unless the parent's type asks for unique children; then, with no
		// editor to ask for another name, the duplicate is refused.
		add(root, "a");
		// Uniqueness is switched on for the root's type only after a duplicate a already exists;
		// that duplicate stays in place.
		root.getBaseTypeNode().setChildrenMustBeUnique(true);
		BaseNode b = add(root, "b");
		assertThrows(ImpossibleException.class, () -> b.setName("a"));
		// An editor that cancels the new name: the refused name is not kept
		StandInEditor.open(_runtime);
		assertThrows(DuplicateNameException.class, () -> b.setName("a"));
		assertEquals(List.of("a", "a", "b"), names(root));
	}

	@Test
	public void cloneHasItsOwnListeners()
	{
		BaseNodeImpl original = (BaseNodeImpl) node(_item, "n");
		List<Object> heard = new ArrayList<Object>();
		original.addPropertyChangeListener(e -> heard.add(e.getSource()));
		BaseNodeImpl clone = (BaseNodeImpl) original.cloneNode(0);
		// A property change fired on the clone does not reach the listener added to the original.
		clone.firePropertyChange("name", "n", "m");
		assertEquals(List.of(), heard);
	}
}
