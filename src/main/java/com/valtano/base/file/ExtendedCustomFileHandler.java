package com.valtano.base.file;

import org.eclipse.core.resources.IFile;

/**
 * Adds create, save and delete callbacks; found through
 * CustomFileHandlerExtensionManager.getExtendedHandler().
 */
public interface ExtendedCustomFileHandler extends CustomFileHandler {

	/**
	 * Handle creation of file
	 * @param iFile
	 */
	public void created(IFile iFile);
	
	/**
	 * Handle save on file 
	 * @param iFile
	 */
	public void saved(IFile iFile);
	
	
	/**
	 * Handle removed on file
	 * @param iFile
	 */
	public void deleted(IFile iFile);
}
