/*
 * Defines the callbacks through which a contributed handler claims files, reports their deletion
 * state and reacts to lifecycle events.
 */
package com.valtano.base.file;

import org.eclipse.core.resources.IFile;

public interface TransformFileHandler
{
    public boolean isExternal(IFile file);

    default boolean isDefaultHandler(IFile file)
    {
        return false;
    }

    public boolean isDeleted(IFile file);

    public void created(IFile file);

    public void saved(IFile file);

    public void deleted(IFile file);

    public void postSaved(IFile file);
}
