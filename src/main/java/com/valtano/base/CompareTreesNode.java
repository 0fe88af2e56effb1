package com.valtano.base;

/**
 * Interface for nodes that want to be included in compare trees processing.
 *
 */
public interface CompareTreesNode
{
	/**
	 * Both are true, for readable boolean arguments. CompareTreesContext passes true as
	 * derivedSetOrigNode's added flag for a newly made node and false when pairing existing nodes.
	 */
	public static final boolean ALL_ADDED = true;
	/**
	 * subTreeFinished gets origRoot true from the addition path and false from the compare path.
	 * If checkOrigBeforeOpen returns null, the compare path still calls subTreeFinished and the
	 * addition path does not.
	 */
	public static final boolean NEW_NODE = true;

	/**
	 * For a root derived node, is the depth too large?
	 */
	public boolean checkDepth(CompareTreesContext context, int depth,
			int maxDepth);

	/**
	 * Before the processing starts on a node, make the final determination
	 * about the node. Could return null to NOT open the element.
	 */
	public BaseNode checkOrigBeforeOpen(CompareTreesContext context,
			BaseNode derivedBaseNode);

	/**
	 * Notification that all of the subtree elements have been processed.
	 *
	 * @param added
	 *            all of the sub elements were added, if this is false,
	 *            additional action may be needed.
	 * @param origRoot
	 *            indicates which of the trees we are currently working on
	 */
	public void subTreeFinished(CompareTreesContext context,
			BaseNode derivedBaseNode, int depth, boolean added, boolean origRoot);

	/**
	 * Make the given BaseNode node the derived from this
	 */
	public BaseNode origMakeDerived(BaseNode derivedRoot,
			CompareTreesContext context);

	/**
	 * Take an original node from the 'orig' namespace and make sure that our
	 * copy (this) is linked to it as the orig and any mirrored information this
	 * contains are set up correctly. If necessary, set the derived node up to
	 * match the orig.
	 *
	 * @param added
	 *            true if this node was added, because it wasn't in the
	 *            derived space
	 * @param depth
	 *            the depth of the derived node
	 * @return true if this node should be expanded (any needed children added)
	 */
	public boolean derivedSetOrigNode(BaseNode origNode, boolean added,
			int depth, CompareTreesContext context);

	/**
	 * A compare has been decided on, prepare for the compare.
	 *
	 * @param context
	 *            additional comparison context
	 * @param origNode
	 *            origNode which may be replaced with the new correspondence
	 *            between the orig and derived namespace.
	 */

	public BaseNode derivedBeforeCompare(CompareTreesContext context,
			BaseNode origNode);

	/**
	 * While traversing the derived: there is no orig that corresponds to this
	 * derived element.
	 *
	 * Return true if this entry is being deleted.
	 */
	public boolean derivedMissingOrig(CompareTreesContext context);

	/**
	 * While going through the orig, and this corresponding derived item is
	 * missing: there is not a derived element that corresponds to it, so add
	 * one.
	 *
	 * Return true if this was acceptable to do; false if it is not acceptable
	 * for some reason.
	 *
	 * @param derivedNode
	 *            the derived parent that is being examined
	 */
	public boolean origMissingDerived(BaseNode derivedNode,
			CompareTreesContext context);

}
