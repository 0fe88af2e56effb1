package com.valtano.base;

import java.io.IOException;

import org.eclipse.core.resources.IFile;

/**
 * Checks files after import from an SCM
 */
public interface CheckAfterImport
{
	/**
	 * Check this file to make sure it is as expected. Report any error
	 * conditions if it is not
	 *
	 * @param file
	 *            the file to be checked
	 * @throws IOException
	 */
	public void checkAfterImport(IFile file) throws IOException;

}
