package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valtano.example.ExampleRuntime;
import com.valtano.example.Host;
import com.valtano.stub.StandInEditor;

/**
 * J5: creating, deleting and pasting nodes as undoable actions in the editor's operation history.
 */
public class TreeActionTest
{
	private ExampleRuntime _runtime;

	private AppEditor _editor;

	private BaseTypeNode _item;

	@BeforeEach
	public void setUp() throws Exception
	{
		_runtime = Host.runtime();
		_editor = StandInEditor.open(_runtime);
		_item = _runtime.getType(ExampleRuntime.ITEM);
	}

	static String tree(BaseNode node)
	{
		// Renders name(child child ...) recursively, and a leaf as its bare name. For example,
		// root with a, b holding b1, and c gives "root(a b(b1) c)".
		StringBuilder sb = new StringBuilder(node.getName());
		if (node.getChildCount() > 0)
		{
			sb.append('(');
			for (int i = 0; i < node.getChildCount(); i++)
				sb.append(i == 0 ? "" : " ").append(tree(node.getChildAt(i)));
			sb.append(')');
		}
		return sb.toString();
	}

	private void undo() throws Exception
	{
		// Acts on the editor's current undo context, with no progress monitor and no UI info.
		_editor.getOperationHistory().undo(_editor.getCurrentUndoContext(), null, null);
	}

	private void redo() throws Exception
	{
		_editor.getOperationHistory().redo(_editor.getCurrentUndoContext(), null, null);
	}

	@Test
	public void createDeleteAndPasteUndoAndRedo() throws Exception
	{
		BaseNode root = _runtime.getType(ExampleRuntime.MAIN).createBaseNode();
		root.setName("root");
		_item.createNode(root, "a");
		BaseNode b = _item.createNode(root, "b");
		_item.createNode(b, "b1");
		_item.createNode(root, "c");
		IOperationHistory history = _editor.getOperationHistory();
		// Four entries: the creates of a, b, b1 and c. Making the root with createBaseNode adds
		// none.
		assertEquals(4, history.getUndoHistory(_editor.getCurrentUndoContext()).length);
		assertEquals("root(a b(b1) c)", tree(root));

		// Undo takes back the last create, c.
		undo();
		assertEquals("root(a b(b1))", tree(root));
		redo();
		assertEquals("root(a b(b1) c)", tree(root));

		b.uiDelete();
		assertEquals("root(a c)", tree(root));
		undo();
		assertEquals("root(a b(b1) c)", tree(root));
		redo();
		assertEquals("root(a c)", tree(root));
		// b is brought back so the paste below can copy it.
		undo();

		BaseNode a = root.getChildAt(0);
		// Pastes a copy of b under a, named "copy" and keeping the child b1; the original b stays
		// where it was.
		a.doPaste(null, b, 2, 0, "copy");
		assertEquals("root(a(copy(b1)) b(b1) c)", tree(root));
		undo();
		assertEquals("root(a b(b1) c)", tree(root));
		redo();
		assertEquals("root(a(copy(b1)) b(b1) c)", tree(root));
	}

	@Test
	public void undoOfADeleteReturnsTheNodeUnderAnInvisibleParent() throws Exception
	{
		BaseNode root = _runtime.getType(ExampleRuntime.MAIN).createBaseNode();
		root.setName("root");
		// An invisible group; undoing the delete must put x back inside it, at its old first
		// position.
		BaseNode group = _runtime.getType(NodeTypeManager.BASE_INVISIBLE).createBaseNode();
		group.setName("group");
		root.insert(group, 0);
		BaseNode x = _item.createNode(group, "x");
		_item.createNode(group, "y");
		x.uiDelete();
		assertEquals("root(group(y))", tree(root));
		undo();
		assertEquals("root(group(x y))", tree(root));
	}
}
