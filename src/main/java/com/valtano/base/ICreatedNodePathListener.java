/*
 * Records created node paths one at a time and returns them as a set.
 */
package com.valtano.base;

import java.util.Set;

public interface ICreatedNodePathListener {
	public abstract void addNewCreatedNodePath( String nodePath );
	public abstract Set<String> getNodePaths();
}
