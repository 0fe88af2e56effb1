package com.valtano.base;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Interface that can be implemented on a subclass that provides GUI related operations that interact with things in
 * other plugins. For example, creating a project from the GUI, which has to do with the GVE Project Manager screens.
 */
public interface AppEditorApi {

    public void setCurrentProject(IProject currentProject);

    public IProject getCurrentProject();
    
    IProject createProject(String projectName);

    public IFolder createFolder(IContainer parent, String folderPath);

    public IFolder createFolder(IContainer parent, IPath folderPath);

    public IFolder createFolder(IContainer parent, IPath folderName, TreeActionComposite undoAction);

    public IFolder createFolder(IContainer parent, String folderPath, TreeActionComposite undoAction);

    public IFolder createFolder(IFolder parent, TreeActionComposite undoAction);

    /**
     * This returns an action instead of creating the folder, so the caller decides when it runs
     * and can place it in an undo composite.
     */
    public TreeAction createFolderAction(IFolder parent);
}
