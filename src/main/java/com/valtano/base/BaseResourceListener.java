package com.valtano.base;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Interface for base listener to resource changes
 */
public interface BaseResourceListener
{
	/**
	 * Notification that this element has been moved in the workspace
	 *
	 * @param oldPath
	 * @param newPath
	 */
	public void moved(IPath oldPath, IPath newPath);

	/**
	 * Notification that this element has been deleted from the workspace
	 *
	 * @param newPath
	 */
	public void deleted(IPath newPath);

	/**
	 * Notification that a project has been imported
	 *
	 * @param project
	 * @param paths
	 *            - the imported paths
	 */
	public void imported(IProject project, Set<IPath> paths);

	/**
	 * Notification that this element has been modified
	 *
	 * @param path
	 */
	public void modified(IPath path);

	/**
	 * Is anything referencing this file/folder, e.g. save down modified files
	 *
	 * @param filesBeingChanged
	 */
	public Set<IFile> findReferencingFiles(IFile[] filesBeingChanged);

}
