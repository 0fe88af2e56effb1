package com.valtano.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.osgi.framework.Bundle;

/**
 * Interface definition to allow plugin to work as an separate product - something will be implemented for GVE, Studio, etc.
 */
public interface AppRuntime extends AppCommon {
    /** Audit trail string is separated from the original version with underscore */
    public static final String PROJECT_VERSION_SEP = "_"; //$NON-NLS-1$

    /**
     * Entries are compared with equals, so matches are exact and case-sensitive. Arrays.asList
     * returns a fixed-size list, and calling add on it throws UnsupportedOperationException.
     */
    public static final List<String> INVALID_FILE_NAMES = Arrays.asList(".gitkeep",".svn");
    
    /** Used when saving in deferred save mode, indicates that save should occur if the object is not read only */
    public static final int SAVE_IF_NOT_READ_ONLY = 1;
    /** Used when saving in deferred mode, indicates that the object should be forgotten after saving */
    public static final int SAVE_FORGET_AFTER_SAVE = 2;
    /** Only save the resource if it exists */
    public static final int SAVE_ONLY_IF_RESOURCE_EXISTS = 4;
    /** Save in deferred mode only members that are valid */
    public static final int SAVE_MEMBERS_ARE_VALID = 8;
    /** Don't actually do the save, return a list of objects to save, e.g. all of the members if it's a project container */
    public static final int SAVE_ONLY_RETURN_LIST_OF_OBJECTS_TO_SAVE = 16;
    
    public static final boolean FORCE_RELOAD = true;
    /**
     * These are bit flags for the find and forget options arguments, using 1, 2, 4 and 8, and
     * NO_LOCK uses 256. Values 16 to 128 are unused in this group, and a new flag must not reuse a
     * taken bit.
     */
    public static final int ALLOW_NO_TYPE = 1;
    public static final int FOR_DEPENDENCY = 2;
    /** If an error occurs, don't display a dialog */
    public static final int SUPPRESS_ERROR_DIALOG = 4;
    /** Only operate on main nodes in memory - do not reload them 
        This is an optimization for getting things right before saving, making sure that things which are
        not loaded yet are not loaded at the wrong time, so they won't be saved using a new format, etc.
    */ 
    public static final int ONLY_FROM_MEMORY = 8;
    /** Don't lock this value, which is a so far needed optimization for hard disk access  . */
    public static final int NO_LOCK = 256;
    
    /**
     * This group belongs to forgetMainNode(mainNode, options). It shares the value 1 with
     * ALLOW_NO_TYPE, so flags from the two groups must not be mixed.
     */
    public static final int FORGET_NO_EDITOR_NOTIFY = 1;
    
    /** Indicates that the runtime is used on an embedded platform - as a separate process */
    boolean isRuntimeOnly();

    void setRuntimeOnly(boolean only);
    
    BaseExecutionStatus createExecutionStatus();

    /**
     * Obtains the project properties for use by BaseProjectNode.
     * 
     * @return The object or null if the default property handler will be used 
     */
    ProjectProperties getProjectProperties();

    /**
     * Locks the application for thread safety.
     */
    void lock();

    /**
     * Unlocks a previous lock.
     */
    void unlock();

    /**
     * lock() calls nest per thread, and every lock must be matched by unlock or the count from
     * holdsLockCount never returns to zero. An unlock in a finally block keeps them paired when an
     * exception is thrown.
     */
    boolean isHeldByCurrentThread();

    /**
     * Returns the lock count for the current thread or the total lock count for all threads if
     * the current thread does not hold a lock.
     */
    long holdsLockCount();

    /**
     * After this is called, checks to make sure that locks are in place when main node methods are called.
     */
    void enableLockCheck();

    /**
     * After this is called, checks to make sure that locks are in place when main node methods are called are no longer made.
     */
    void disableLockCheck();
    
    /**
     * Returns a the method used to obtain a value.
     * 
     * @param beanClass
     *            Class to be searched
     * @param propertyName
     *            Name of field
     * @return Method object or null if missing
     */
    Method getPropertyReadMethod(Class beanClass, String propertyName);
    
    /**
     * Returns the method for the setting a value
     * 
     * @param beanClass
     *            Class to be used
     * @param propertyName
     *            Name of field
     * @return Method object or null if missing
     */
    Method getPropertyWriteMethod(Class beanClass, String propertyName);

    /**
     * Saves and restores the current project. This will NOT set up the WorkspacePlugInData structures.
     */
    void setCurrentProject(String projectName);

    /**
     * This returns the name of the project set by either setCurrentProject overload. It is saved
     * and restored around work on another project.
     */
    String getCurrentProjectName();
    
    /**
     * This project might be the real IProject, or a pseudo-project created to search precedence interesting 
     * places. Not to be get by itself, should be saved and restored.
     * 
     * @param newProject
     */
    void setCurrentProject(IProject newProject);

    /**
     * This project might be the real IProject, or a pseudo-project created to search precedence interesting 
     * places.
     */
    IProject getCurrentProject();

    /**
     * Returns a list of projects have have writable locations, should not be getting items for system static
     * repository
     */
    IProject[] getWritableProjects();

    /**
     * Tells if the specified project is writable.
     * 
     * @param project
     */
    boolean isProjectWritable(IProject project);

    /**
     * Tells if the specified project is deletable.
     * 
     * @param project
     */
    boolean isProjectDeletable(IProject project);

    /**
     * Returns the built-in project - will return null if there is not one.
     */
    IProject getBuiltinProject();

    /**
     * Returns if the specified projects is supported for general use.
     */
    boolean isProjectSupported(IProject project);

    public File getCurrentDir();

    /**
     * Directory in the user's home directory where certain things are stored, if not running in runtime mode. Otherwise,
     * returns the current directory.
     */
    public File getHomeDir();

    /**
     * Returns the id of the plugin.
     */
    public String getPluginId();

    /**
     * Returns the ID of the repository that gets opened.
     */
    URL getReposOpen();

    /**
     * Gets the resource that is packaged in the jar file and therefore is not accessible from the standard file system.
     * Useful for obtaining things like the help doc URL.
     * 
     * @param resourcePath
     * 
     * @return The URL of the resource.
     */
    URL getResource(String resourcePath);

    /**
     * pluginId selects where to look for the resource, unlike the one-argument form, which uses
     * this runtime's own plugin.
     */
    URL getResource(String pluginId, String path);

    /**
     * Returns the project name given the bundle.
     */
    String getProjectNameFromBundle(Bundle bundle);

    /**
     * This redeclares AppErrorHandler.getLog without changing its signature. BaseCommandLine
     * returns null here, so callers must handle null.
     */
    @Override
    public ILog getLog();

    /**
     * Creates an action for the tree with the specified name.
     * 
     * @param label
     * @param actionType
     * @return The action
     */
    TreeAction createTreeAction(String label, int actionType, IBaseTree tree);

    /**
     * This is the same as the three-argument form but without a tree widget, for actions created
     * before or apart from any tree.
     */
    TreeAction createTreeAction(String label, int actionType);

    AppEditor getEditor();

    void setEditor(AppEditor editor);

    AppEditorApi getEditorApi();

    void setEditorApi(AppEditorApi appEditorApi);

    /** 
     * Returns the capabilities of the different areas of the IDE,
     * e.g. the ability to use a database.
     * 
     */
    Cap getCapabilities();

    /**
     * Same as getCapabilites, but allows you to test for the presence of capabilities.
     * 
     * @param category
     */
    boolean hasCapability(int category, int function);

    /**
     * AppRuntime is itself an AppErrorHandler through AppCommon. The error handler stored here can
     * be a separate object, such as a BaseCommandLine.
     */
    AppErrorHandler getErrorHandler();

    void setErrorHandler(AppErrorHandler errorHandler);

    /** Returns TRUE if modifications of this model are allowed */
    boolean isAllowModifications();

    void setAllowModifications(boolean allow);

    /** Returns TRUE if locking or read-only checking should be performed */    
    boolean checkingAndUnlocked();
    
    /** Returns TRUE if there is a GUI present (vs. a non-GUI application like a
     * command line one or the use of PureModelMgr
     */    
    boolean hasGui();
    
    /**
     * Unlike hasGui, this fails instead of returning false. The msg overload supplies the text
     * used when it fails.
     */
    void assertHasGui();

    void assertHasGui(String msg);

    /**
     * Loads the class (special implementation for accessing the plugin classes).
     */
    Class loadClass(String className) throws ClassNotFoundException;

    /**
     * Defines a listener that will be invoked whenever any runtime element is changed. Normally this is only set in the
     * runtime mode, and the listener passes along the notification to the listeners in the IDE.
     * 
     * @param listener
     */
    void setDirtyListener(DirtyListener listener);

    /**
     * This returns the listener given to setDirtyListener, which may be unset when not in runtime
     * mode.
     */
    DirtyListener getDirtyListener();

    /**
     * Marks the currently loaded deferred save objects, so that main nodes found later can be blocked from being
     * saved, if needed.
     */
    void markDeferredSaveObjects();

    /**
     * Clear any deferred save objects that were loaded since the last mark
     */
    void discardAllButMarkedDeferredSaveObjects();
    
    /**
     * Objects such as database dependencies can save themselves immediately upon finding an object to resolve it.
     * In some cases this is not desirable such as when there is a merge operation where the order that things are looked at
     * can have an effect on the structure. This puts the model in a state where only the user can say when to save it.
     * @param options - flags to control how saves operate when they are done while this mode is set
     */
    void startDeferredSaveMode(int options);
    /** 
     * Saves all of the objects that would have been saved if DEFERRED are IMMEDIATE_SAVE was in effect.
     * @return the list of tops saved
     */
    List<BaseMainNode> endDeferredSaveMode(IProgressMonitor monitor);

    /**
     * Same as {@link #endDeferredSaveMode(IProgressMonitor)} but with parameters
     * @param monitor
     */
    List<BaseMainNode> endDeferredSaveMode(IProgressMonitor monitor, int workedPerFile);
    
    /**
     * For debug purposes.
     */
    boolean isDeferredSaveMode();

    /**
     * This is true for a main node still pending in deferred save mode, until
     * removeDeferredSaveNode or endDeferredSaveMode takes it off the list.
     */
    boolean isDeferredSaveNode(BaseMainNode mainNode);
    
    /** 
     * For deferred save mode. If you have a main node that you know has a good reference then you 
     * can hunt down the pending main node the first time you see it in other areas (or special ; deal with nodes besides MainNode)
     * @param mainNode
     */
    void removeDeferredSaveNode(BaseMainNode mainNode);    
    
    /**
     * This special manager is used to get the type node corresponding to a type in this runtime.
     */
    NodeTypeManager getNodeTypeManager();

    void setNodeTypeManager(NodeTypeManager nodeTypeMgr);

    BaseTypeNode getOldType(String staticType);

    /**
     * This looks a type up by its int code, while getOldType takes the older string form.
     */
    BaseTypeNode getType(int nodeType);

    IWorkspaceRoot getWorkspaceRoot();

    IWorkspace getWorkspace();

    IProject findProject(String name);

    boolean isAllowedDataBundle(String bundleName);

    /**
     * Returns the DataPlugin that represents the specified IProject (except for built-in plugins)
     * @param projectName the IFolder or IProject or project name - can be null and null will be returned
     * @return DataPlugin is any
     */
    DataPlugin getDataPlugin(String projectName);

    /**
     * symName names the bundle; a null projectName takes the name from the bundle. forceReload
     * reloads the project even if present. The version part of such names is joined with
     * PROJECT_VERSION_SEP.
     */
    IProject addDataPlugin(String symName, String projectName, boolean forceReload)
            throws CoreException, IOException;

    /**
     * Add a plug-in that is an external file on disk - it is required to be configured as an Eclipse bundle.
     */
    IProject addProjectPlugin(String pluginName, String bundleVersion, String baseProjectName, boolean forceReload)
            throws IOException;

    /**
     * Adds all of the plug-ins in the specified archive. Returns the name of the current project.
     */
    String addProjectArchive(File file) throws IOException, ZipException;

    String getProjectNameFromFile(File file);

    String getProjectNameFromUrl(URL url);

    /**
     * Returns the object that maintains the state of the import.
     */
    ImportExportState getCurrentImportState();

    /**
     * Get the object kept from the last findMainNode call for debugging purposes
     */
    Object getLastFindMainNodeReason();

    /**
     * Print getLastFindMainNodeReason if it is an exception
     */
    String printLastFindMainNodeReason();

    /**
     * All findMainNode overloads may load the node from disk unless options include
     * ONLY_FROM_MEMORY. findMainNodeNoRestore never loads.
     */
    BaseMainNode findMainNode(IProject project, BaseTypeNode mainType, String path);

    /**
     * Finds the specified main node. Will only use the project of the file.
     * 
     * @param file
     */
    BaseMainNode findMainNode(IFile file);

    BaseMainNode findMainNode(IPath path);

    BaseMainNode findMainNode(String path);

    BaseMainNode findMainNode(IFile file, ImportExportContext context);

    /**
     * options takes the ALLOW_NO_TYPE, FOR_DEPENDENCY, SUPPRESS_ERROR_DIALOG, ONLY_FROM_MEMORY and
     * NO_LOCK bits ORed together. A value of 0 means none of them.
     */
    BaseMainNode findMainNode(IFile file, ImportExportContext context, IProgressMonitor progressMonitor, int options);

    BaseMainNode findMainNode(IFile file, ImportExportContext context, int options);

    /**
     * Finds the specified main node. Will only use the specified project.
     * 
     * @param project
     * @param path
     */
    BaseMainNode findMainNode(IProject project, IPath path);

    /**
     * The path is resolved only within the given project, like the IPath overload, not through the
     * current project.
     */
    BaseMainNode findMainNode(IProject project, String path);

    /**
     * Finds a main node using the full path name, which contains a project name.
     * 
     * @param fullPath
     */
    BaseMainNode findMainNodeFullPath(String fullPath);

    /**
     * options takes the same bit flags as findMainNode. The fullPath must start with the project
     * name.
     */
    BaseMainNode findMainNodeFullPath(String fullPath, int options);

    BaseMainNode findMainNodeFullPath(IPath fullPath);

    /**
     * Finds a main node using the full path name, and assuming the current project.
     * 
     * @param fullPath
     */
    BaseMainNode findMainNodeCurrentProject(IPath fullPath);

    /**
     * Finds the specified main node by key, not restoring it. Returns null if the main node cannot be found cheaply (not loaded
     * already).Useful for exist tests when the object does not need to be loaded otherwise
     * 
     * @param file
     */
    BaseMainNode findMainNodeNoRestore(IFile file);

    /**
     * name names the import in its status, and the stream is read in the context of the given
     * project.
     */
    BaseMainNode materializeMainNode(InputStream is, String name, IProject project) throws IOException;

    void forgetMainNode(BaseMainNode node);

    /**
     * Passing FORGET_NO_EDITOR_NOTIFY forgets the node without notifying the editor. A value of 0
     * means the editor is notified.
     */
    void forgetMainNode(BaseMainNode mainNode, int options);

    /**
     * This returns the main node that was forgotten for the resource.
     */
    BaseMainNode forgetResource(IResource resource);

    void mainNodeRenamed(BaseMainNode mainNode, IResource oldResource);

    void setupMainNode(IFile file, BaseMainNode mainNode, int order) throws CoreException;

    /**
     * Returns the BaseTypeNode that corresponds to this resource (and so not actually IFile)
     */
    BaseTypeNode getResourceType(IResource file);

    void close();

    boolean isClosed();

    /**
     * AppRuntimeRunnable.terminated calls threadFinished on the thread that ran the runnable, so
     * it must tolerate calls from non-GUI threads.
     */
    void executeRunnable(AppRuntimeRunnable runnable);

    void threadFinished(AppRuntimeRunnable runnable);

    /**
     * source matches AppRuntimeRunnable.getSource. Shutdown uses
     * AppRuntimeRunnable.requestShutdown, whose modes are SHUT_NORMAL and SHUT_NOW.
     */
    void shutdownSource(Object source, int mode);

    /**
     * Causes revalidation of all of the dependent objects within and referencing the container, which must be a project or
     * folder (but not a workspace root).
     * 
     * @param container
     *            container to be revalidated (based on the top level types found within), cannot be null
     * 
     * @param progressMonitor
     *            progress monitor, can be null
     */
    void validateContainer(IContainer container, IProgressMonitor progressMonitor);

    /**
     * If not already in dependency validation, the dependency validate mode is started. Main nodes encountered will be added
     * to the dependency manger object (which getDependencyManager() will then return) and the events will be queue up pending
     * the endDependencyValidation() call.
     */
    void startDependencyValidation();
    
    /**
     * If previously in the dependency validation mode, the mode is exited. The end of the dependency validation causes
     * revalidation of all of the dependent objects within and referencing the container, which must be a project
     * (but not a workspace root), and then the accumulated dependency manager is cleared.
     */
    void endDependencyValidation();

    /**
     * Assigns a default set of persistent properties to the project.
     */
    void assignDefaultPersistentProps(IProject project, IProgressMonitor progressMonitor) throws CoreException;

    QualifiedName[] getSavedPeristentProps();

    /**
     * checksumDir is where the calculated values are written. The progressMonitor reports progress
     * while the properties are computed.
     */
    void calculateAndSavePersistentProps(IProject currentProject, IProgressMonitor progressMonitor, String checksumDir);

    void resetEnvironment();

    /**
     * Indicate that a particular file is messed up and should not be done anything with
     */
    void handleMessedUpFile(IFile file, String reason) throws IOException;

    String getMemoryInformation();

    /**
     * Returns the list of search paths for the current project that are used for searching for classes.
     */
    List<String> getClasspathList();

    /**
     * Passes along the set of classes that should be copied if an action is initiated where a source resource is copied to a
     * target resource that is outside of the source classpaths/projects.
     */
    Set getCopyUtilitySet();

    /**
     * This returns the runtime's BaseCounters object, which getMemoryInformation complements for
     * diagnostics.
     */
    BaseCounters getCounters();
}
