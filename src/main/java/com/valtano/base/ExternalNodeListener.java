/*
 * Callbacks for repository file operations: transitive reference lookups in both directions,
 * importing a map of referenced paths into a project, and logical delete and undelete of single
 * files, with requestLogicalDelete first saying whether deleting a list may continue.
 */
package com.valtano.base;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Generic listener for structs and services callbacks to the ReposModelProvider
 */
public interface ExternalNodeListener {

    public Set<IFile> findTransitivelyReferencedFiles(IFile fileToClean)
        throws CoreException;

    /**
     * Results for all input files come back in one set.
     */
    public Set<IFile> findTransitivelyReferencingFiles(IFile logicalFiles[])
        throws CoreException;

    public void processImportIntoProject(IProject projectNode,
        Map<IPath, Set<IPath>> allReferencedFiles) throws FileNotFoundException,
        CoreException;

    /**
     * Returns true if deleting can continue, false if not
     */
    public boolean requestLogicalDelete(List<IFile> files) throws CoreException;

    public void logicalDelete(IFile logicalFile) throws CoreException;

    public void logicalUndelete(IFile logicalFile) throws CoreException;
}
