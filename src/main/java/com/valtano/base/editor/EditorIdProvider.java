package com.valtano.base.editor;

import com.valtano.base.BaseNode;

import org.eclipse.core.resources.IFile;

/**
 * Registered through EditorIdProviderExtensionManager; null from either method means no editor id
 * for that node or file.
 */
public interface EditorIdProvider {
	
	/**
	 * Return the editor id for the specified node otherwise <code>null</code>.
	 * @param node
	 * @return return the editor id for the specified node otherwise <code>null</code>.
	 */
	public String getEditorId(BaseNode node);

	/**
	 * Returns the node editor id for the specified file otherwise <code>null</code>.
	 * @param file
	 * @return the node editor id for the specified file otherwise <code>null</code>.
	 */
	public String getEditorId(IFile file);

}
