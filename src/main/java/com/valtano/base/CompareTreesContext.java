package com.valtano.base;

import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of the comparison/updating of derived from orig.
 *
 */
public class CompareTreesContext
{
	private static final Logger _log = LoggerFactory
			.getLogger(CompareTreesContext.class);

	public int _userData;

	/**
	 * When set, derived children are walked with getAllChildCount/getAllChildAt, and new nodes
	 * also go through allInsert.
	 */
	public boolean _derivedUseAll;

	/**
	 * When set, nodes inserted before a match are revisited instead of skipped.
	 */
	public boolean _checkAddedNode;

	/**
	 * If this is on, stop the recursion at this depth.
	 */
	public int _maxDepth = -1;

	/**
	 * Chooses the read-only child accessors on the orig side for every search, count and fetch. It
	 * must not change during a compare, because indices from one view are used with the other.
	 */
	public boolean _origUseReadOnly;

	/**
	 * Orig nodes currently open up the recursion. The public compareSubTree replaces it with a new
	 * Stack.
	 */
	public Stack _origStack;

	/**
	 * If set during derivedSetOrigNode(), the orig position is not advanced
	 * for the next derived node
	 */
	public boolean _stayOnSameOrig;

	/**
	 * Options passed to nodeInsert() when new derived nodes are inserted
	 */
	public int _insertNewOptions;

	/**
	 * Determine if this orig node is already being processed further up the
	 * recursion, and stop the recursion if it is.
	 */
	protected boolean reenteredOrig(BaseNode origNode, BaseNode derivedRoot)
	{
		// Stack.contains uses equals(), so an orig node equal to an open one also stops the
		// recursion.
		if (_origStack.contains(origNode)) {
			_log.debug("compareTrees - recursed");
			return true;
		}

		return false;
	}

	/**
	 * Find the element corresponding to the given derived node in the children
	 * of the given orig node.
	 *
	 * @param origRoot
	 *            the root for the search
	 * @param origStartInd
	 *            the position to start
	 * @param derivedNode
	 *            the element to find orig for
	 * @return the index of the element found or -1 if not found
	 */
	protected int searchElems(BaseNode origRoot, int origStartInd,
			BaseNode derivedNode)
	{
		if (_origUseReadOnly) {
			int elemLen = origRoot.getReadOnlyChildCount();
			// Scans forward only, from origStartInd, and returns the first match. Earlier orig
			// children are never matched again, which keeps pairings in order.
			for (int i = origStartInd; i < elemLen; i++) {
				BaseNode origNode = origRoot.getReadOnlyChildAt(i);

				if (origNode.isIdEqualToDerived(derivedNode, this)) {
					return i;
				}
			}
		}
		else {
			int elemLen = origRoot.getChildCount();
			for (int i = origStartInd; i < elemLen; i++) {
				BaseNode origNode = origRoot.getChildAt(i);

				if (origNode.isIdEqualToDerived(derivedNode, this)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Add a BaseNode (and its children) that is missing from the derived.
	 *
	 * @param origNode
	 * @param derivedRoot
	 * @param position
	 *            where to insert the node
	 * @param depth
	 *            current depth
	 * @return true if this node was added
	 */
	protected boolean addOrigNodesToDerived(BaseNode origNode,
			BaseNode derivedRoot, int position, int depth)
	{
		if (_log.isDebugEnabled()) {
			_log.debug("origMakeDerived orig: " + origNode);
		}

		if (!origNode.checkDepth(this, depth, _maxDepth)) {
			_log.debug("compareSubTree - reached max depth");
			return false;
		}

		if (reenteredOrig(origNode, derivedRoot)) {
			return false;
		}
		// Pushed only after both checks pass; the finally pops exactly this push.
		_origStack.push(origNode);

		BaseNode newNode;

		try {
			newNode = origNode.origMakeDerived(derivedRoot, this);

			// If this is an all options type, insert it at the right place
			if (_derivedUseAll) {
				derivedRoot.allInsert(newNode, position);
				// With _derivedUseAll, position is first used for allInsert and then reduced by
				// getDeletedOffset before nodeInsert uses it.
				position -= derivedRoot.getDeletedOffset(position, true);
			}

			newNode.nodeInsert(derivedRoot, null, position, _insertNewOptions);

			// This needs to be set before we process the children
			newNode.derivedSetOrigNode(origNode, true, depth + 1, this);

			origNode = origNode.checkOrigBeforeOpen(this, newNode);
			// A null still counts as added, but the children are not processed and subTreeFinished
			// is not called.
			if (origNode == null) {
				return true;
			}
			boolean allAdded = true;
			// Advances only on success, so each added child lands right after the previous one and
			// a refused child takes no slot.
			int addPosition = 0;
			if (_origUseReadOnly) {
				int len = origNode.getReadOnlyChildCount();
				for (int i = 0; i < len; i++) {
					BaseNode origChild = origNode.getReadOnlyChildAt(i);
					if (origChild.origMissingDerived(newNode, this)) {
						if (addOrigNodesToDerived(origChild, newNode,
								addPosition, depth + 1)) {
							addPosition++;
						}
						else {
							allAdded = false;
						}
					}
				}
			}
			else {
				int len = origNode.getChildCount();
				for (int i = 0; i < len; i++) {
					BaseNode origChild = origNode.getChildAt(i);
					if (origChild.origMissingDerived(newNode, this)) {
						if (addOrigNodesToDerived(origChild, newNode,
								addPosition, depth + 1)) {
							addPosition++;
						}
						else {
							allAdded = false;
						}
					}
				}
			}
			// origRoot is true here on the addition path. compareSubTree passes false.
			origNode.subTreeFinished(this, newNode, depth, allAdded, true);
		}
		finally {
			_origStack.pop();
		}

		return true;
	}

	/**
	 *
	 * @param origRoot
	 *            the orig parent to add under
	 * @param derivedRoot
	 *            the derived parent to add under
	 * @param origStartInd
	 * @param origEndInd
	 * @param derivedStartInd
	 *            the derived start position to add new nodes to (NOT THE SAME
	 *            AS ORIG)
	 * @param depth
	 * @return the number of nodes added
	 */
	protected int addOrigToDerived(BaseNode origRoot, BaseNode derivedRoot,
			int origStartInd, int origEndInd, int derivedStartInd, int depth)
	{
		int delta = 0;
		for (int i = origStartInd; i < origEndInd; i++) {
			BaseNode origNode;
			if (_origUseReadOnly) {
				origNode = origRoot.getReadOnlyChildAt(i);
			}
			else {
				origNode = origRoot.getChildAt(i);
			}
			// Only children that agree to be added are passed on.
			boolean doAdd = origNode.origMissingDerived(derivedRoot, this);
			if (_log.isDebugEnabled()) {
				_log.debug("origMissingDerived: orig: " + origNode
						+ " struct: " + origNode.getMainNode()
						+ " derivedParent: " + derivedRoot + " struct: "
						+ derivedRoot.getMainNode() + " add? " + doAdd);
			}
			if (doAdd) {
				boolean added = addOrigNodesToDerived(origNode, derivedRoot,
						derivedStartInd, depth);
				if (added) {
					// Both counters move together so added nodes keep orig order. Example: orig
					// 2..5 with 3 refused gives three nodes at derivedStartInd, +1 and +2, and
					// returns 3.
					delta++;
					derivedStartInd++;
				}
			}
		}

		return delta;
	}

	/**
	 * Partially update the derived namespace from the orig namespace. This node
	 * must be from the derived namespace
	 */
	public void compareSubTree(BaseNode origRoot, BaseNode derivedRoot)
	{
		// The root pairing decides whether any comparing happens. The stack is renewed on each
		// run, then initOrigStack() can seed it.
		if (derivedRoot.derivedSetOrigNode(origRoot, false, 0, this)) {
			_origStack = new Stack();
			initOrigStack();
			compareSubTree(origRoot, derivedRoot, 0);
		}
	}

	/**
	 * Internal version of the compare tree, called recursively to go through
	 * the tree.
	 *
	 * @param origRoot
	 * @param derivedRoot
	 * @param depth
	 */
	protected void compareSubTree(BaseNode origRoot, BaseNode derivedRoot,
			int depth)
	{
		// Returns before the try, so subTreeFinished is not called for depth or reentry stops.
		if (!origRoot.checkDepth(this, depth, _maxDepth)) {
			_log.debug("compareSubTree - reached max depth");
			return;
		}

		if (reenteredOrig(origRoot, derivedRoot)) {
			return;
		}

		boolean pushed = false;
		boolean allAdded = true;
		try {
			// Give the root a chance to set extra options if necessary
			BaseNode origRootToUse = origRoot.checkOrigBeforeOpen(this,
					derivedRoot);
			if (origRootToUse == null) {
				return;
			}
			// The stack holds origRootToUse, which may differ from origRoot; the reentry check
			// above used origRoot.
			_origStack.push(origRootToUse);
			pushed = true;

			int derivedLen;
			if (_derivedUseAll) {
				derivedLen = derivedRoot.getAllChildCount();
			}
			else {
				derivedLen = derivedRoot.getChildCount();
			}

			if (_log.isDebugEnabled()) {
				_log.debug("compareSubTree - orig: " + origRootToUse + " ("
						+ origRootToUse.getClass().getName() + ") derived: "
						+ derivedRoot + " (" + derivedRoot.getClass().getName()
						+ ") context: " + this + " derivedLen: " + derivedLen
						+ " depth: " + depth + " maxDepth: " + _maxDepth);
			}

			int origLen;
			if (_origUseReadOnly) {
				origLen = origRootToUse.getReadOnlyChildCount();
			}
			else {
				origLen = origRootToUse.getChildCount();
			}

			// Go though elements of the derived list to see that they exist
			// in the orig list and are either added or deleted
			int origInd = 0;
			int derivedInd = 0;
			for (; derivedInd < derivedLen; derivedInd++) {
				BaseNode derivedBaseNode;
				if (_derivedUseAll) {
					derivedBaseNode = derivedRoot.getAllChildAt(derivedInd);
				}
				else {
					derivedBaseNode = derivedRoot.getChildAt(derivedInd);
				}

				if (_log.isDebugEnabled()) {
					_log.debug("derivedNode: " + derivedBaseNode + " derInd: "
							+ derivedInd + " origInd: " + origInd);
				}
				// The orig parent can be swapped per derived child. Later searches, fetches and
				// additions use the swapped node.
				origRootToUse = derivedBaseNode.derivedBeforeCompare(this,
						origRootToUse);

				int searchResult = searchElems(origRootToUse, origInd,
						derivedBaseNode);

				if (_log.isDebugEnabled()) {
					_log.debug("compareSubTree: searchResult: " + searchResult);
				}
				if (searchResult == -1) {
					if (_log.isDebugEnabled()) {
						_log.debug("derivedMissingOrig: der: "
								+ derivedBaseNode);
					}

					if (derivedBaseNode.derivedMissingOrig(this) &&
						(!_derivedUseAll || !derivedBaseNode
								.isRetainDeletedNodes())) {
						// If this was deleted, then
						// take the child out of the tree, otherwise
						// leave it alone so the user knows about the fact it
						// is missing.
						derivedInd--;
						derivedLen--;
					}
				}
				else {
					// Need to add any orig missing in derived, before this one
					if (searchResult > origInd) {
						// Orig children from origInd up to the match have no derived counterpart,
						// so they are inserted before the current derived node.
						int numberOfNodesAdded = addOrigToDerived(origRootToUse,
								derivedRoot, origInd, searchResult, derivedInd,
								depth);

						if (_checkAddedNode && numberOfNodesAdded > 0) {
							// Since we may have added more than one node here
							// we need to revisit all of them, so go back to
							// the same spot and repeat the loop again
							derivedInd--;
							continue;
						}

						// Skips past the inserted nodes. Example: derivedInd 2 with 3 added
						// becomes 5, the matched derived node again.
						derivedInd += numberOfNodesAdded;
					}

					// Set the origNode
					BaseNode origNode;
					if (_origUseReadOnly) {
						origNode = origRootToUse.getReadOnlyChildAt(searchResult);
					}
					else {
						origNode = origRootToUse.getChildAt(searchResult);
					}
					if (_log.isDebugEnabled()) {
						_log.debug("derivedSetOrigNode: der: "
								+ derivedBaseNode + " orig: "
								+ origNode.getName());
					}
					boolean doChildren;

					// Cleared before each call so only a request made during this
					// derivedSetOrigNode is seen. It is copied to a local before recursion, which
					// may overwrite the field.
					_stayOnSameOrig = false;
					doChildren = derivedBaseNode.derivedSetOrigNode(origNode,
							false, depth + 1, this);
					// Refetch the length in case the orig did something to
					// our parent
					if (_derivedUseAll) {
						derivedLen = derivedRoot.getAllChildCount();
					}
					else {
						derivedLen = derivedRoot.getChildCount();
					}

					boolean stayOnSameOrig = _stayOnSameOrig;
					if (doChildren) {
						compareSubTree(origNode, derivedBaseNode, depth + 1);
					}

					if (stayOnSameOrig) {
						_log.debug("derivedSetOrigNode: stay on same orig ");
					}
					else {
						// The next search starts after the match. With stayOnSameOrig, the same
						// orig child can pair with the next derived node.
						origInd = searchResult + 1;
					}
				}
			}

			if (_log.isDebugEnabled()) {
				_log.debug("done with derived: origInd: " + origInd + " len: "
						+ origLen);
			}

			// Leftover orig children are appended after the last derived node. Only these trailing
			// additions affect allAdded. The count is that of the orig parent in use now, which
			// derivedBeforeCompare may have swapped.
			origLen = _origUseReadOnly ? origRootToUse.getReadOnlyChildCount()
					: origRootToUse.getChildCount();
			if (origInd < origLen) {
				int added = addOrigToDerived(origRootToUse, derivedRoot,
						origInd, origLen, derivedInd, depth);
				if (added != origLen - origInd) {
					allAdded = false;
				}
			}
		}
		finally {
			// Runs on every exit after the try starts, including a null from checkOrigBeforeOpen
			// and exceptions. It pops only if a push happened.
			origRoot.subTreeFinished(this, derivedRoot, depth, allAdded, false);
			if (pushed) {
				_origStack.pop();
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug("compareSubTree - DONE orig: " + origRoot + " ("
					+ origRoot.getClass().getName() + ") derived: "
					+ derivedRoot + " (" + derivedRoot.getClass().getName()
					+ ") context: " + this);
		}
	}

	public Stack getOrigStack()
	{
		return _origStack;
	}

	/**
	 * Hook called right after a fresh stack is made; empty here.
	 */
	public void initOrigStack()
	{

	}

	@Override
	public String toString()
	{
		// Hex without padding, for example 255 gives "userData: 0xff" and -1 gives "userData:
		// 0x-1".
		return "userData: 0x" + Integer.toString(_userData, 16);
	}

}
