package com.valtano.base;

public interface DirtyListener
{
	/**
	 * Purpose codes, read through getPurpose().
	 */
	int NORMAL = 0;

	/**
	 *  Deferred save is set when the state of an object has changed, but
	 *  the save shouldn't take place until later.
	 */
	int DEFERRED_SAVE = 1;

	void setDirty(BaseNode node, boolean becameDirty);

	int getPurpose();

}
