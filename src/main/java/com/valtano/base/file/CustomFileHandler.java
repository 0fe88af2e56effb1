package com.valtano.base.file;

import org.eclipse.core.resources.IFile;

/**
 * Custom file handler interface.
 * 
 */
public interface CustomFileHandler {
		
	/**
	 * Returns true on a custom file that is handle by this handler 
	 * otherwise false.
	 * 
	 * @param file
	 * @return true on a custom file that is handle by this handler 
	 * otherwise false.
	 */
	public abstract boolean isHandled(IFile file);
							
}
