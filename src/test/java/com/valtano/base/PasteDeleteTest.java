/*
 * Exercises paste, delete and selection delete on the tree root(a b(b1) c), built fresh before
 * every test with no editor, and compares shapes through TreeActionTest.tree strings. It also
 * covers refused pastes, a node type whose beforeDelete throws, and the save flag that a deletion
 * sets on the saved main node above it.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valtano.example.ExampleRuntime;
import com.valtano.example.Host;

/**
 * J6: copy, move, paste and delete of nodes with no editor, and the pastes that are refused.
 */
public class PasteDeleteTest
{
	private ExampleRuntime _runtime;

	private BaseTypeNode _item;

	private BaseNode _root;

	@BeforeEach
	public void setUp() throws Exception
	{
		_runtime = Host.runtime();
		_item = _runtime.getType(ExampleRuntime.ITEM);
		_root = _runtime.getType(ExampleRuntime.MAIN).createBaseNode();
		_root.setName("root");
		for (String name : new String[] { "a", "b", "c" })
			_item.createNode(_root, name);
		_item.createNode(_root.getChildAt(1), "b1");
	}

	/**
	 * A product node whose deletion is refused.
	 */
	public static class Undeletable extends ParentIsMainNodeImpl
	{
		public Undeletable(BaseTypeNode type)
		{
			super(type);
		}

		@Override
		public void beforeDelete(TreeActionCommon action)
		{
			// Throwing here refuses the delete; aRefusedDeleteRollsBackTheOthers uses this to
			// check that the other nodes in a selection come back.
			throw new RefusedDeleteException();
		}
	}

	private BaseNode child(String path)
	{
		return _root.findChildByPath(path);
	}

	@Test
	public void copyMoveAndDelete()
	{
		// Pasting b into a with these arguments adds a copy of b and its child b1 as a's first
		// child; the original b stays, and the copy is a distinct node.
		child("root/a").doPaste(null, child("root/b"), 2, 0, null);
		assertEquals("root(a(b(b1)) b(b1) c)", TreeActionTest.tree(_root));
		assertNotSame(child("root/b"), child("root/a/b"));

		// A move pastes what a cut took away: a clone of the subtree taken before its delete
		BaseNode b = child("root/b");
		// The clone is taken before the delete, because after the delete b is no longer in the
		// tree.
		BaseNode cut = b.cloneTree(2);
		b.doDelete((IBaseTree) null);
		// The subtree is pasted below c under the new name "moved", and b1 comes with it.
		child("root/c").doPaste(null, cut, 1, -1, "moved");
		assertEquals("root(a(b(b1)) c(moved(b1)))", TreeActionTest.tree(_root));

		child("root/a/b").uiDelete();
		assertEquals("root(a c(moved(b1)))", TreeActionTest.tree(_root));
		child("root/a").doDelete((IBaseTree) null);
		assertEquals("root(c(moved(b1)))", TreeActionTest.tree(_root));
	}

	@Test
	public void deleteASelection()
	{
		BaseNode a = child("root/a");
		// Both listed nodes, a and c, are deleted.
		a.doSelectionDelete(null, List.of(a, child("root/c")), true);
		assertEquals("root(b(b1))", TreeActionTest.tree(_root));

		_item.createNode(_root, "d");
		_item.createNode(_root, "e");
		BaseNode d = child("root/d");
		// With false the listed node d stays, and its siblings b and e are deleted instead.
		d.doSelectionDelete(null, List.of(d), false);
		assertEquals("root(d)", TreeActionTest.tree(_root));
	}

	@Test
	public void refusedPastes()
	{
		BaseNode a = child("root/a");
		BaseNode b = child("root/b");
		PasteException e = assertThrows(PasteException.class,
				() -> child("root/b/b1").doPaste(null, b, 1, -1, null));
		assertEquals(Messages.BaseNodeImpl_CantCutPasteFromAncestor, e.getCause().getMessage());

		BaseNode other = _runtime.getType(NodeTypeManager.BASE).createBaseNode();
		other.setName("other");
		// A node of the base type is not allowed below a's type, so the paste is refused.
		e = assertThrows(PasteException.class, () -> a.doPaste(null, other, 2, -1, null));
		assertTrue(e.getCause().getMessage().endsWith("is not allowed below " + a.getBaseTypeNode()),
				e.getCause().getMessage());

		// With pasting turned off for the item type the paste is refused, and the tree is
		// unchanged after the flag is restored.
		_item.setAllowPaste(false);
		assertThrows(PasteException.class, () -> a.doPaste(null, b, 2, -1, null));
		_item.setAllowPaste(true);
		assertEquals("root(a b(b1) c)", TreeActionTest.tree(_root));
	}

	@Test
	public void aRefusedDeleteRollsBackTheOthers()
	{
		// Registers type 160 with Undeletable as its node class, then allows it below the root's
		// type.
		BaseTypeNode undeletable = new BaseTypeNode(_runtime, 160, "Undeletable");
		undeletable.setNodeClass(Undeletable.class);
		_root.getBaseTypeNode().addCreateSubordinateType(undeletable);
		BaseNode u = undeletable.createNode(_root, "u");
		BaseNode a = child("root/a");
		assertThrows(RefusedDeleteException.class,
				() -> a.doSelectionDelete(null, List.of(a, u), true));
		assertEquals("root(a b(b1) c u)", TreeActionTest.tree(_root));
	}

	@Test
	public void deletingAChildMarksItsMainNodeForSaving() throws Exception
	{
		IProject project = ResourceHelper.addProject(_runtime, "pasteDelete");
		BaseMainNode main = _runtime.getType(ExampleRuntime.MAIN).createMainNode(project,
				new Path("m"));
		_item.createNode(main, "a");
		main.doSave(0);
		// After the save nothing needs saving; deleting the child marks the main node as needing a
		// save again.
		assertFalse(main.needsSave());
		main.getChildAt(0).doDelete((IBaseTree) null);
		assertTrue(main.needsSave());
	}
}
