package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valtano.example.ExampleRuntime;
import com.valtano.example.Host;

/**
 * J13: a derived tree brought up to date with its original.
 */
public class CompareTreesTest
{
	/**
	 * The context's user data: 1 removes derived nodes with no original, 0 keeps them.
	 */
	static final int REMOVE_UNMATCHED = 1;

	private ExampleRuntime _runtime;

	private BaseTypeNode _derivable;

	/**
	 * A product node that makes its derived copies and removes a derived node that lost its
	 * original when asked to.
	 */
	public static class Derivable extends ParentIsMainNodeImpl
	{
		public Derivable(BaseTypeNode type)
		{
			super(type);
		}

		@Override
		public BaseNode origMakeDerived(BaseNode derivedParent, CompareTreesContext context)
		{
			BaseNode derived = getBaseTypeNode().createBaseNode();
			derived.setName(getName());
			return derived;
		}

		/**
		 * In a context that names another orig parent, the children are compared with that one.
		 */
		@Override
		public BaseNode derivedBeforeCompare(CompareTreesContext context, BaseNode origParent)
		{
			if (context instanceof Swapping)
				return ((Swapping) context)._origParent;
			return origParent;
		}

		@Override
		public boolean derivedMissingOrig(CompareTreesContext context)
		{
			if (context._userData != REMOVE_UNMATCHED)
				return false;
			removeFromParent();
			return true;
		}
	}

	static class Swapping extends CompareTreesContext
	{
		BaseNode _origParent;
	}

	@BeforeEach
	public void setUp() throws Exception
	{
		_runtime = Host.runtime();
		_derivable = new BaseTypeNode(_runtime, 200, "Derivable");
		_derivable.setNodeClass(Derivable.class);
	}

	/**
	 * A tree from a spec such as "root(a b(b1))".
	 */
	private BaseNode build(String spec)
	{
		BaseNode root = null;
		BaseNode current = null;
		BaseNode last = null;
		for (String token : spec.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+"))
		{
			if (token.equals("("))
				current = last;
			else if (token.equals(")"))
				current = current.getParentBaseNode();
			else
			{
				last = node(token);
				if (root == null)
					root = last;
				else
					current.insert(last, current.getChildCount());
			}
		}
		return root;
	}

	private BaseNode node(String name)
	{
		BaseNode node = _derivable.createBaseNode();
		node.setName(name);
		return node;
	}

	private String update(String orig, String derived, int userData)
	{
		BaseNode derivedRoot = build(derived);
		CompareTreesContext context = new CompareTreesContext();
		context._userData = userData;
		context.compareSubTree(build(orig), derivedRoot);
		return TreeActionTest.tree(derivedRoot);
	}

	@Test
	public void derivedTreeFollowsItsOriginal()
	{
		assertEquals("r(a b c(c1))", update("r(a b c(c1))", "r(a x c)", REMOVE_UNMATCHED));
		assertEquals("r(a x b c(c1))", update("r(a b c(c1))", "r(a x c)", 0));
		assertEquals("r(a(a1 a2) b)", update("r(a(a1 a2) b)", "r", 0));
		assertEquals("r(a b)", update("r(a b)", "r(a b)", REMOVE_UNMATCHED));

		// The orig parent swapped in by a derived child gives all the trailing additions
		BaseNode derivedRoot = build("r(a)");
		Swapping context = new Swapping();
		context._origParent = build("s(a b c d)");
		context.compareSubTree(build("r(a b)"), derivedRoot);
		assertEquals("r(a b c d)", TreeActionTest.tree(derivedRoot));
	}

	@Test
	public void depthLimitAndBaseNodesMakeNothing()
	{
		BaseNode derivedRoot = build("r(a)");
		CompareTreesContext context = new CompareTreesContext();
		context._maxDepth = 0;
		context.compareSubTree(build("r(a(a1) b)"), derivedRoot);
		assertEquals("r(a b)", TreeActionTest.tree(derivedRoot));

		BaseNode plain = _runtime.getType(NodeTypeManager.BASE).createBaseNode();
		plain.setName("p");
		BaseNode origin = _runtime.getType(NodeTypeManager.BASE).createBaseNode();
		origin.setName("o");
		plain.insert(origin, 0);
		assertNull(origin.origMakeDerived(plain, context));
	}
}
