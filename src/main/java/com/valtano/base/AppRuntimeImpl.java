/*
 * Keeps a runtime over the Eclipse workspace. It adds projects to the workspace from bundles, zip
 * archives and URIs, restores main nodes from project files on demand, and caches them in a
 * weak-keyed map whose values may sit behind soft or weak references. findMainNode is the central
 * path: it checks the cache, takes the counted reentrant lock, checks again, asks the subclass's
 * getResourceType for the file's type, then imports or creates the node and records why a lookup
 * missed. Deferred save mode collects dirtied main nodes per thread and saves them in rounds when
 * the outermost level ends. Without an editor, a scheduled task deletes registered projects that
 * no cached node refers to, and UI and error calls fall back to running inline or logging.
 */
package com.valtano.base;

import com.valtano.base.file.TransformFileHandlerExtensionManager;
import com.valtano.base.filesystem.classpath.ClasspathFileSystem;
import com.valtano.util.FileUtils;
import com.valtano.util.StringUtils;
import com.valtano.util.SystemUtils;
import com.valtano.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses must supply getResourceType, which decides whether and how findMainNode imports a
 * file. Much of the shared state is guarded by two mechanisms: the object monitor (map access,
 * project lookup, thread accounting) and _lock with its hold count (imports, project creation,
 * deferred-save bookkeeping).
 */
public abstract class AppRuntimeImpl implements AppRuntime {
    private static final Logger _log = LoggerFactory.getLogger(AppRuntimeImpl.class);
    public static final String TDM_PROJECT_COLLECTION_INTERVAL = "TDM_PROJECT_COLLECTION_INTERVAL";
    /**
     * Used as both the initial delay and the period of the project checker that init schedules, so
     * with the default the first check runs 60 seconds after init and then every 60 seconds.
     */
    protected static final int DEFAULT_PROJECT_COLLECTION_INTERVAL = 60; // seconds

    // The property names found in the plugin manifest
    protected static final String PLUGIN_BASE_NAME = "Valtano-BaseName";

    /**
     * getProjectNameFromManifestProperties appends this header's value to the base name with an
     * underscore, so a base name Core and a project version 3 give the project name Core_3.
     */
    protected static final String PLUGIN_PROJECT_VERSION = "Valtano-ProjectVersion";

    // Reload types for addProjectWithLocation()
    protected static final int RELOAD_NONE = 0;

    /**
     * Makes addProjectWithLocation refresh the whole project from its location (infinite depth)
     * after it exists and is open.
     */
    protected static final int RELOAD_FORCE = 1;

    /**
     * Makes addProjectWithLocation delete an existing project of the same name first, unless it
     * already points at the requested URI or uses the default location. An unreadable description
     * also leads to deletion.
     */
    protected static final int RELOAD_FORCE_IF_DIFFERENT_URL = 2;

    /**
     * Touches the project, drops the classpath file system's cache for the requested URI, and then
     * refreshes as RELOAD_FORCE does.
     */
    protected static final int CLEAR_AND_RELOAD = 3;

    /**
     * Starts from the Environment check in the constructor. setEditor clears it for a non-null
     * editor, but a later null editor does not set it back.
     */
    protected boolean _runtimeOnly;

    protected AppEditor _editor;

    protected AppEditorApi _editorApi;

    protected boolean _allowModifications;

    /**
     * During deferred save mode this holds the collecting listener installed by
     * startDeferredSaveMode. The listener it replaced waits in _deferredSaveFormerDirtyListener
     * until the last deferred save level in any thread ends.
     */
    protected DirtyListener _dirtyListener;

    /**
     * hasCapability calls through this field, so it must be set before that method is used.
     */
    protected Cap _productCapabilities;

    /**
     * Taken from the workspace in the constructor. saveWorkspace sets it to null, after which
     * findProject, getObjectStream, the project checker and getMemoryInformation cannot work.
     */
    protected IWorkspaceRoot _root;

    /**
     * Caches the read method for each property. The key is the class name followed directly by the
     * property name. Only getPropertyReadMethod touches it, under the object monitor.
     */
    protected Map<String, Method> _readPropertyMethods;

    /**
     * Holds the set-method counterpart of _readPropertyMethods, with the same key form and the
     * same locking.
     */
    protected Map<String, Method> _writePropertyMethods;

    // The current project of an editor using this.
    protected IProject _currentProject;

    // The project that holds builtin definitions
    protected IProject _builtinProject;

    // Map of project names to plugins which contain data types
    protected Map<String, DataPlugin> _dataPlugins;

    // The object that handles errors during execution
    protected AppErrorHandler _errorEditor;

    // Default null monitor used for background operations
    protected NullProgressMonitor _nullProgressMonitor;

    /**
     * The counted lock taken by lock() and released by unlock(). _lockCount and
     * _currentLockedThread track its depth and its owner, and _deferredSavesActive is bound to it.
     */
    protected ReentrantLock _lock;

    /**
     * The thread that took _lock when _lockCount went from 0 to 1. It is cleared only when unlock
     * brings the count back to 0.
     */
    protected Thread _currentLockedThread;

    /**
     * The listener that was active before the first deferred save level started.
     * endDeferredSaveMode puts it back when _deferredSaveCount returns to zero.
     */
    protected DirtyListener _deferredSaveFormerDirtyListener;

    /**
     * close() waits on this condition while deferred saves are outstanding, and
     * endDeferredSaveMode signals it. Awaiting or signalling requires holding _lock.
     */
    protected Condition _deferredSavesActive;

    /**
     * Counts outermost deferred save levels that are open across all threads. Each thread's first
     * startDeferredSaveMode raises it and its matching outermost endDeferredSaveMode lowers it,
     * both under _lock.
     */
    protected int _deferredSaveCount;

    /**
     * Depth of nested lock() calls by the owning thread, so two nested lock() calls leave it at 2
     * and only the second unlock() clears the owner.
     */
    protected int _lockCount;

    /**
     * checkingAndUnlocked reports an unlocked state only while this is positive.
     */
    protected int _checkLocks;

    /**
     * Set by close(). Most public entry points then throw IllegalStateException, and the checker
     * and deferred save calls return early.
     */
    protected boolean _closed;

    // Time stamp of the creation of this runtime
    protected String _startTimestamp = timeStamp();

    /**
     * Taken from the user.dir and user.home system properties at construction. Later changes to
     * those properties are not seen.
     */
    protected File _currentDir;

    protected File _homeDir;

    /**
     * Only returned by getReposOpen.
     */
    protected URL _reposOpen;

    // Main nodes by file; values may be held through soft or weak references
    protected Map _mainNodeMap;

    /**
     * Test switch read by mainNodeMapPut: when true, nodes are held by WeakReference, which the
     * collector clears at its next cycle, instead of SoftReference, which it clears only under
     * memory pressure. resetTest turns it off.
     */
    public static boolean _testUseWeakReference;

    // Map of project names to project descriptions, used when we don't
    // have an editor (for when we are using direct embedding)
    // The project should remain accessible after the description
    // is used to create the project.
    protected Map<String, IProjectDescription> _projectsMap;

    /**
     * When true, the project checker prints its deletions and memory summary to standard output.
     */
    protected boolean _memoryLogging;

    /** Interval for project checking/cleanup in seconds */
    protected int _projectCollectionInterval = DEFAULT_PROJECT_COLLECTION_INTERVAL;

    /**
     * Threads started by executeRunnable and not yet reported through threadFinished. It is
     * changed only under the object monitor.
     */
    protected int _threadCountCurrent;

    /**
     * Maximum number of concurrent runnable threads. The constructor sets -1, which
     * executeRunnable treats as no limit.
     */
    protected int _threadCountMax;

    /**
     * Highest value _threadCountCurrent has reached.
     */
    protected int _threadCountHighWater;

    /**
     * The state of the current import (only available during the actual import
     * call)
     */
    protected ImportExportState _currentImportState;

    protected NodeTypeManager _nodeTypeManager;

    /**
     * FIFO queue of runnables that executeRunnable could not start because the limit was reached.
     * threadFinished starts the head of the queue.
     */
    protected Queue _executionQueue;

    /**
     * Every runnable that is queued or running, mapped to itself. shutdownSource and
     * waitForShutdown scan it, and threadFinished removes entries.
     */
    protected Map _threadMap;

    protected ProjectProperties _projectProperties;

    // Scheduler for cleanup tasks like project collection
    ScheduledExecutorService _scheduler;

    // We want to know why a main node does not appear - so when the
    // restore happens, we record the reason here.
    protected Object _lastFindMainNodeReason;

    /**
     * Per-thread state kept as the value of _threadLocal. It holds the lock-check switch and all
     * deferred save bookkeeping, so deferred save modes on different threads do not see each
     * other's pending nodes.
     */
    static class ThreadContext extends ThreadLocal {

        /**
         * Nesting counter for disableLockCheck and enableLockCheck. Checking counts as disabled
         * while it is above zero, so the calls must be balanced.
         */
        public int _disableLockCheck;

        /**
         * Deferred save nesting depth for this thread. Only the step from 0 to 1 creates the sets
         * below, and only the level that started at depth 1 saves.
         */
        protected int _deferredSaveModeDepth;

        /**
         * Options of each open nesting level. startDeferredSaveMode pushes one and
         * endDeferredSaveMode pops one per call.
         */
        protected Stack<Integer> _deferredSaveModeOptions;

        /**
         * Nodes dirtied while deferred save mode is on, kept in insertion order. It is null
         * outside deferred save mode, which makes addDeferredSaveNode ignore nodes on this thread.
         */
        protected Set<BaseMainNode> _deferredSaveSet;

        /**
         * Nodes already handed to a save round. If saving dirties such a node again,
         * addDeferredSaveNode does not queue it a second time.
         */
        protected Set<BaseMainNode> _deferredCurrentSavingSet;

        /**
         * Snapshots of the pending set pushed by markDeferredSaveObjects and popped by
         * discardAllButMarkedDeferredSaveObjects, so marks can nest.
         */
        protected Stack<Set<BaseMainNode>> _markedObjectsStack;

    }

    /**
     * Restores the default of soft references for later tests.
     */
    public static void resetTest() {
        _testUseWeakReference = false;
    }

    /**
     * A subclass override of resetEnvironment runs inside this constructor, before the maps,
     * queues and lock below are created, so it must not use them.
     */
    public AppRuntimeImpl(BaseCounters counters) {
        _counters = counters;
        _runtimeOnly = !Environment.isTalendStudio();

        _currentDir = new File(SystemUtils.USER_DIR);
        _homeDir = new File(SystemUtils.USER_HOME);

        resetEnvironment();

        _nullProgressMonitor = new NullProgressMonitor();
        // Wrapped as a synchronized map so single calls are atomic. Walking its key set still
        // needs a block synchronized on the map itself, as in the project checker.
        _mainNodeMap = Collections.synchronizedMap(new WeakHashMap());
        _projectsMap = Collections.synchronizedMap(new HashMap<>());
        _threadMap = new HashMap();
        _executionQueue = new LinkedBlockingQueue();
        // -1 means unlimited, so every runnable starts immediately until setThreadCountMax sets a
        // limit.
        _threadCountMax = -1;
        _lock = new ReentrantLock();
        // The condition belongs to _lock, so close() and endDeferredSaveMode can only await or
        // signal it while holding _lock.
        _deferredSavesActive = _lock.newCondition();

        _readPropertyMethods = new HashMap<>();
        _writePropertyMethods = new HashMap<>();

        _projectProperties = new ProjectProperties(this);

        // Ensure the types are loaded
        new NodeTypeManager(this);

        // Resolved once here. saveWorkspace is the only code that changes it.
        _root = ResourcesPlugin.getWorkspace().getRoot();
    }

    /**
     * Pattern is year, month, day, an underscore, then hours, minutes, seconds and milliseconds.
     * The field initializer for _startTimestamp calls it during construction.
     */
    protected String timeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss.SSS").format(Calendar.getInstance()
                .getTime());
    }

    /**
     * Builds the project checker and schedules it only when no editor is given. One thread then
     * runs it at a fixed rate, with _projectCollectionInterval as both the initial delay and the
     * period. Only the null test reads the editor argument.
     */
    protected void init(AppEditor editor, int options) {
        final Runnable projectChecker = new Runnable() {
            @Override
            public void run() {
                // Holds the runtime's monitor for the whole pass, the same monitor findProject,
                // mainNodeMapGet and mainNodeMapPut use. Those calls and a checker pass therefore
                // never interleave.
                synchronized (AppRuntimeImpl.this) {
                    try {
                        // A pass that starts after close() does nothing. close() also shuts the
                        // scheduler down.
                        if (isClosed()) {
                            return;
                        }

                        // Create a set of the projects that are referenced
                        // from the main node map

                        Set<IProject> refedProjects = new HashSet<>();
                        // _mainNodeMap has weak keys, so files no longer referenced elsewhere drop
                        // out and no longer keep their project alive. It is walked under its own
                        // monitor, which forgetMainNode's remove takes too.
                        Set<IFile> keys = _mainNodeMap.keySet();
                        synchronized (_mainNodeMap) {
                            for (IFile key : keys) {
                                refedProjects.add(key.getProject());
                            }
                        }

                        // Projects that no cached file refers to remain after the removeAll below.
                        // For example, workspace {A, B, C} with cached files only in A leaves {B,
                        // C} as candidates.
                        IProject[] projects = _root.getProjects();
                        Set<IProject> resourceProjects = new HashSet<>();
                        for (IProject project : projects) {
                            resourceProjects.add(project);
                        }
                        resourceProjects.removeAll(refedProjects);

                        for (IProject project : resourceProjects) {
                            // Do not delete plugin projects, the builtin
                            // project or the current project
                            if (project.getLocationURI().toString().startsWith("platform:/plugin")
                                    || (_builtinProject != null && project.getName().equals(
                                            _builtinProject.getName()))
                                    || (_currentProject != null && _currentProject.getName().equals(
                                            project.getName()))) {
                                continue;
                            }

                            // Only projects registered by addProjectWithLocation without an editor
                            // are deleted. delete(false, false, ...) keeps the content on disk and
                            // does not force. The description stays in _projectsMap, so
                            // findProject can recreate the project on the next access.
                            if (_projectsMap.containsKey(project.getName())) {
                                try {
                                    project.delete(false, false, new NullProgressMonitor());

                                    if (_memoryLogging) {
                                        System.out.println(timeStamp() + " Removing project: "
                                                + project);
                                    }
                                } catch (Exception e) {
                                    Util.impossible(e);
                                }
                            }
                        }
                        // Summarises the map sizes, heap status and counters. It is printed only
                        // when _memoryLogging is set.
                        String logString = " Ending project check: " + getMemoryInformation()
                                + "  " + BaseCounters.javaHeapStatus() + "\n"
                                + getCounters().toString();
                        if (_memoryLogging) {
                            System.out.println(timeStamp() + " " + logString);
                        }
                        return;
                    } catch (Exception e) {
                        Util.impossible(e);
                    }
                }
            }
        };

        if (editor == null) {
            // With no editor, clean up the unused projects periodically here
            _scheduler = Executors.newScheduledThreadPool(1);
            _scheduler.scheduleAtFixedRate(projectChecker, _projectCollectionInterval,
                    _projectCollectionInterval, TimeUnit.SECONDS);
        }
    }

    /**
     * Creates the shared ThreadLocal lazily under the class lock. close() sets _threadLocal to
     * null, so the next call builds a new ThreadLocal and every thread then starts from an empty
     * ThreadContext.
     */
    private static ThreadContext getThreadContext() {
        synchronized (ThreadContext.class) {
            if (_threadLocal == null) {
                _threadLocal = new ThreadLocal() {
                    @Override
                    protected synchronized Object initialValue() {
                        return new ThreadContext();
                    }
                };
            }
            return (ThreadContext) _threadLocal.get();
        }
    }

    /**
     * Clears only the calling thread's context. Other threads keep theirs until the ThreadLocal
     * itself is dropped.
     */
    private static void removeThreadContext() {
        if (_threadLocal != null) {
            _threadLocal.remove();
        }
    }

    // Holds the ThreadContext of each thread
    private static ThreadLocal _threadLocal;

    @Override
    public boolean isRuntimeOnly() {
        return _runtimeOnly;
    }

    @Override
    public void setRuntimeOnly(boolean only) {
        _runtimeOnly = only;
    }

    @Override
    public ProjectProperties getProjectProperties() {
        return _projectProperties;
    }

    @Override
    protected void finalize() {
    }

    @Override
    public String getPluginId() {
        return BasePlugin.ID;
    }

    @Override
    public IProject getBuiltinProject() {
        // Returns null here. The project checker reads the _builtinProject field directly instead.
        return null;
    }

    @Override
    public URL getReposOpen() {
        return _reposOpen;
    }

    public static AppRuntime getRuntimeDuringStartup() {
        Util.implementmeDie();
        return null;
    }

    /**
     * Counted lock. When an editor exists, a thread is recorded as holder, and the editor's
     * isParentThread accepts that holder, the call returns without acquiring or counting. unlock()
     * makes the same test so the two stay paired.
     */
    @Override
    public void lock() {
        AppEditor editor = getEditor();

        if ((editor != null) && (_currentLockedThread != null)) {
            if (editor.isParentThread(_currentLockedThread)) {
                return;
            }
        }

        _lock.lock();

        // Only the outermost acquisition records the owner. A non-null owner at depth zero means
        // the bookkeeping is inconsistent and is reported as impossible.
        if (_lockCount == 0) {
            if (_currentLockedThread != null) {
                Util.impossible("Current locked thread is: " + _currentLockedThread);
            }
            _currentLockedThread = Thread.currentThread();
        }
        _lockCount++;
        return;
    }

    /**
     * Mirrors lock(): it skips the release under the same editor test. Otherwise it lowers the
     * depth and clears the owner at zero while still holding _lock, so the fields are never
     * changed by a thread that does not hold it.
     */
    @Override
    public void unlock() {
        AppEditor editor = getEditor();

        if ((editor != null) && editor.isParentThread(_currentLockedThread)) {
            return;
        }
        _lockCount--;
        if (_lockCount == 0) {
            _currentLockedThread = null;
        }
        _lock.unlock();
    }

    @Override
    public boolean isHeldByCurrentThread() {
        return _lock.isHeldByCurrentThread();
    }

    /**
     * Returns the shared depth, not the caller's own holds. Any thread sees the owner's count, for
     * example 2 after two nested lock() calls.
     */
    @Override
    public long holdsLockCount() {
        return _lockCount;
    }

    @Override
    public void disableLockCheck() {
        ThreadContext threadContext = getThreadContext();
        threadContext._disableLockCheck++;
    }

    @Override
    public void enableLockCheck() {
        ThreadContext threadContext = getThreadContext();
        threadContext._disableLockCheck--;
    }

    protected boolean isDisableLockCheck() {
        ThreadContext threadContext = getThreadContext();
        if (threadContext._disableLockCheck > 0) {
            return true;
        }
        return false;
    }

    /**
     * True only when lock checking is switched on, the calling thread has not disabled it, and no
     * thread holds the counted lock. A positive count held by any thread gives false.
     */
    @Override
    public boolean checkingAndUnlocked() {
        if ((_checkLocks > 0) && !isDisableLockCheck()) {
            // Determine if we hold the lock
            if (holdsLockCount() == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public TreeAction createTreeAction(String label, int actionType, IBaseTree tree) {
        // Binds the action to the current editor, which may be null for a runtime without an
        // editor.
        return new TreeAction(label, actionType, tree, getEditor());
    }

    @Override
    public TreeAction createTreeAction(String label, int actionType) {
        return createTreeAction(label, actionType, null);
    }

    @Override
    public IWorkspaceRoot getWorkspaceRoot() {
        return _root;
    }

    @Override
    public IWorkspace getWorkspace() {
        return ResourcesPlugin.getWorkspace();
    }

    /**
     * Looks in the cache first, keyed by class name plus property name. On a miss it scans the
     * public methods, inherited ones included, for a no-argument method named get or is followed
     * by the capitalized property name. The first match in getMethods order is cached and
     * returned.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Method getPropertyReadMethod(Class cls, String propName) {
        synchronized (this) {
            // Determine if we have a particular getter/setter for this property

            String classProp = cls.getName() + propName;
            Method retProp = _readPropertyMethods.get(classProp);
            if (retProp != null) {
                return retProp;
            }

            String methPropName = PropertySupport.capitalize(propName);
            String methGetName = "get" + methPropName;
            String methIsName = "is" + methPropName;

            Method readMethod = null;
            // getMethods returns public methods only, in no guaranteed order, so a class that
            // declares both getX() and isX() may yield either one.
            Method methodCopy[] = cls.getMethods();
            for (Method method : methodCopy) {
                if (method.getParameterTypes().length == 0) {
                    if ((method.getName().equals(methGetName))
                            || (method.getName().equals(methIsName))) {
                        readMethod = method;
                        break;
                    }
                }
            }

            if (readMethod == null) {
                Util.impossible("get/is method for property " + propName + " not found");
            }

            _readPropertyMethods.put(classProp, readMethod);
            return readMethod;
        }
    }

    /**
     * Uses the same cache key and scan as getPropertyReadMethod, but accepts only a method with
     * exactly one parameter named set plus the capitalized property name. With overloaded setters
     * the one found first in getMethods order is used.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Method getPropertyWriteMethod(Class cls, String propName) {
        synchronized (this) {
            // Determine if we have a particular getter/setter for this property

            String classProp = cls.getName() + propName;
            Method retProp = _writePropertyMethods.get(classProp);
            if (retProp != null) {
                return retProp;
            }

            String methPropName = PropertySupport.capitalize(propName);
            String methName = "set" + methPropName;

            Method writeMethod = null;
            Method methodCopy[] = cls.getMethods();
            for (Method method : methodCopy) {
                if (method.getParameterTypes().length == 1) {
                    if (method.getName().equals(methName)) {
                        writeMethod = method;
                        break;
                    }
                }
            }

            if (writeMethod == null) {
                Util.impossible("set method for property " + propName + " not found");
            }

            _writePropertyMethods.put(classProp, writeMethod);
            return writeMethod;
        }
    }

    /**
     * A null name clears the current project. Otherwise findProject must resolve the name,
     * recreating a collected project if needed, to an accessible project, or an
     * IllegalArgumentException is thrown.
     */
    @Override
    public void setCurrentProject(String projectName) {
        if (projectName == null) {
            setCurrentProject((IProject) null);
        } else {
            IProject project = findProject(projectName);
            if ((project == null) || !project.isAccessible()) {
                throw new IllegalArgumentException(NLS.bind(
                        Messages.AppRuntimeImpl_ProjectNotFound,
                        projectName));
            }
            setCurrentProject(project);
        }
    }

    @Override
    public void setCurrentProject(IProject project) {
        // Once closed, the current project can neither be set nor read.
        if (_closed) {
            throw new IllegalStateException(Messages.AppRuntimeImpl_RuntimeClosed);
        }
        _currentProject = project;
    }

    /**
     * Requires a current project: with none set, the getName call fails with a
     * NullPointerException.
     */
    @Override
    public String getCurrentProjectName() {
        if (_closed) {
            throw new IllegalStateException(Messages.AppRuntimeImpl_RuntimeClosed);
        }
        return _currentProject.getName();
    }

    @Override
    public IProject getCurrentProject() {
        if (_closed) {
            throw new IllegalStateException(Messages.AppRuntimeImpl_RuntimeClosed);
        }

        return _currentProject;
    }

    /**
     * Writable means not marked read-only by ResourceHelper and accepted by isProjectSupported.
     */
    @Override
    public boolean isProjectWritable(IProject project) {
        if (!ResourceHelper.isReadOnly(project) && isProjectSupported(project)) {
            return true;
        }
        return false;
    }

    /**
     * Get all projects that are writable.
     */

    @Override
    public IProject[] getWritableProjects() {
        // Get all the projects
        List<IProject> retProjects = new ArrayList<>();
        // Scans every project in the workspace, open or not, and keeps those isProjectWritable
        // accepts, in workspace order.
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        for (IProject project : projects) {
            if (isProjectWritable(project)) {
                retProjects.add(project);
            }
        }

        return retProjects.toArray(new IProject[0]);
    }

    /**
     * uri is a standard URI that can be converted into a URL.
     * 
     * @throws IOException
     */

    protected IProject addProjectWithLocation(final String projectName, final String uri,
            final String bundleVersion, final int reloadType) throws IOException {
        // Builds a description pointing at the URI, then, under the counted lock, applies
        // reloadType: optional delete, create if missing, open, optional cache clear and refresh,
        // and property restore when an editor exists. Any failure in those steps becomes an
        // IOException. Without an editor the description is then registered for the project
        // checker.
        if (_log.isDebugEnabled()) {
            _log.debug("addProjectWithLocation: projectName: " + projectName + " URL: " + uri
                    + " version: " + bundleVersion + " force: " + reloadType);
        }

        IProjectDescription pd = getWorkspace().newProjectDescription(projectName);
        URI requestedUri = null;
        try {
            requestedUri = new java.net.URI(uri);
            pd.setLocationURI(requestedUri);
        } catch (URISyntaxException e) {
            Util.impossible(e);
        }

        // Done before locking. findProject may already recreate a project collected by the
        // checker, which the reload decision below then sees.
        IProject project = findProject(projectName);

        try {
            lock();

            // If a project of the same name exists at a different
            // location, it is deleted first
            boolean deleteFirst = false;
            boolean clearFirst = false;
            boolean forceReload = false;

            switch (reloadType) {
                case RELOAD_NONE:
                    break;

                case RELOAD_FORCE:
                    forceReload = true;
                    break;

                // Reads the existing description only for an accessible project. A missing project
                // also reaches deleteFirst, which is harmless because the delete below runs only
                // when the project exists.
                case RELOAD_FORCE_IF_DIFFERENT_URL:
                    // Check if we need to force reload
                    IProjectDescription existingDescription = null;

                    try {
                        if ((project != null) && project.isAccessible()) {
                            existingDescription = project.getDescription();
                        }
                    } catch (CoreException descriptionEx) {
                        // The description can't be read, so we just
                        // delete the project
                        _log.error(
                                "Exception getting project description for: " + uri,
                                descriptionEx);
                        // break leaves the switch here, skipping the URI comparison, because there
                        // is no description to compare.
                        deleteFirst = true;
                        break;
                    }

                    if (existingDescription != null) {
                        // We have an existing project, check the URI
                        if ((existingDescription.getLocationURI() != null)
                                && existingDescription.getLocationURI().equals(
                                        requestedUri)) {
                            // They are the same, no deletion required
                            break;
                        } else if (existingDescription.getLocationURI() == null) {
                            // The default location
                            break;
                        }
                    }

                    // No existing description or a different location
                    deleteFirst = true;
                    break;

                case CLEAR_AND_RELOAD:
                    clearFirst = true;
                    forceReload = true;
                    break;
            }

            try {
                if (project == null) {
                    // getProject returns a handle even when no such project exists yet; exists()
                    // tells the two cases apart below.
                    project = _root.getProject(projectName);
                }
                if (deleteFirst && project.exists()) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("addProjectWithLocation: deleting (delete first)");
                    }
                    // Keeps the old content on disk (deleteContent false) and forces the delete,
                    // so only the workspace entry is replaced by one at the requested location.
                    project.delete(false, true, null);
                }

                if (!project.exists()) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("addProjectWithLocation: creating");
                    }

                    // In batch test mode the creation is retried a few times
                    // before giving up
                    int tryCount = Environment.isBatchTestMode() ? 3 : 1;
                    while (true) {
                        try {
                            project.create(pd, null);
                            break;
                        } catch (CoreException io) {
                            System.out.println("failed to create project: " + project + "pd: "
                                    + pd.getLocationURI());
                            if (Environment.isBatchTestMode()) {
                                io.printStackTrace(System.out);
                                // Retry on Resource Exception up to 3 times
                                if (tryCount > 1
                                        && io.getClass().getName().indexOf("ResourceException") >= 0) {
                                    tryCount--;
                                    // An InterruptedException from this sleep reaches the outer
                                    // catch below and is rethrown wrapped in an IOException.
                                    Thread.sleep(100);
                                    System.out.println("Retrying... ");
                                    continue;
                                }
                            }
                            break;
                        }
                    }
                }

                if (!project.isOpen()) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("addProjectWithLocation: not open - opening");
                    }
                    project.open(null);
                    if (_log.isDebugEnabled()) {
                        _log.debug("addProjectWithLocation: opened");
                    }
                }

                if (clearFirst) {
                    // Touching marks the project as changed. The classpath file system is then
                    // cleared only if it holds cached content for the requested URI, so the
                    // refresh below reads current data.
                    project.touch(null);
                    // Be sure the file system cache does not contain anything
                    // from the previous version of the project
                    ClasspathFileSystem classpathFileSystem = (ClasspathFileSystem) EFS.getFileSystem("classpath");
                    if (classpathFileSystem.isCached(requestedUri)) {
                        classpathFileSystem.cleanCache(requestedUri);
                    }
                }

                if (forceReload) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("addProjectWithLocation: refresh (force reload)");
                    }
                    // Brings the workspace tree in line with whatever is now at the location, for
                    // both RELOAD_FORCE and CLEAR_AND_RELOAD.
                    project.refreshLocal(IResource.DEPTH_INFINITE, null);
                }

                // A project with exactly one member is rejected. The catch below turns this into
                // an IOException with the message as its cause.
                if (project.members().length == 1) {
                    throw new IllegalArgumentException(NLS.bind(
                            Messages.AppRuntimeImpl_CantAccessProject,
                            uri));
                }

                // Restore the project properties when running with an editor
                if (_editor != null) {
                    getProjectProperties().restoreProperties(project, this, true);
                }
            } catch (Exception e) {
                // Every failure in the block, including the IllegalArgumentException above and
                // interrupted retries, is logged and rethrown as an IOException carrying the
                // original exception.
                _log.error(Messages.AppRuntimeImpl_CantAccessProject, e);
                throw new IOException(e);
            }
        } finally {
            unlock();
        }

        // Keep track of known projects (for cleanup)
        // If there is an editor involved, don't do this
        if (_editor == null) {
            // Runs after the lock is released, and only on success, since a failure has already
            // thrown. Re-adding a name replaces the stored description.
            _projectsMap.put(projectName, pd);
        }

        return project;
    }

    /*
     * Build the project name from the project name property of the bundle
     */

    @SuppressWarnings("rawtypes")
    public String getProjectNameFromManifestProperties(Dictionary headers) {
        // Prefers the Valtano-BaseName header and falls back to Bundle-Name. The project version
        // header, when present, is appended after an underscore.
        String projectName = (String) headers.get(PLUGIN_BASE_NAME);
        if (projectName == null) {
            projectName = (String) headers.get("Bundle-Name");
        }
        if (headers.get(PLUGIN_PROJECT_VERSION) != null) {
            projectName += "_" + headers.get(PLUGIN_PROJECT_VERSION);
        }
        return projectName;
    }

    /**
     * Get the base project name for the bundle.
     * 
     * @param bundle the bundle to interrogate
     * @return the project name
     */
    @Override
    public String getProjectNameFromBundle(Bundle bundle) {
        return getProjectNameFromManifestProperties(bundle.getHeaders());
    }

    /**
     * The .doc test runs first, so a documentation bundle is excluded even when it starts with one
     * of the four accepted prefixes: a name under com.valtano.data.standard that ends in .doc
     * gives false.
     */
    @Override
    public boolean isAllowedDataBundle(String symbolicName) {
        // Exclude documentation plugins...
        if (symbolicName.endsWith(".doc")) {
            return false;
        }

        if (symbolicName.startsWith("org.talend.transform.standard")) {
            return true;
        }
        if (symbolicName.startsWith("com.valtano.data.transform")) {
            return true;
        }
        if (symbolicName.startsWith("com.valtano.data.standard")) {
            return true;
        }
        if (symbolicName.startsWith("org.talend.transform.data")) {
            return true;
        }

        return false;
    }

    @Override
    public DataPlugin getDataPlugin(String projectName) {
        // The map is created lazily by addDataPlugin, so this returns null for every name before
        // the first data plugin is added.
        if (_dataPlugins == null) {
            return null;
        }
        return _dataPlugins.get(projectName);
    }

    /**
     * A missing bundle is logged and gives null without touching any state. The DataPlugin record
     * is stored before the project is added, so it stays registered even if addProjectPlugin
     * throws. The bundle's last-modified time is passed on as the version string.
     */
    @Override
    public IProject addDataPlugin(String symName, String projectName, boolean forceReload)
            throws CoreException, IOException {
        Bundle bundle = Platform.getBundle(symName);
        if (bundle == null) {
            _log.warn("Missing data plugin: " + symName);
            return null;
        }

        if (projectName == null) {
            projectName = getProjectNameFromBundle(bundle);
        }

        if (_dataPlugins == null) {
            _dataPlugins = new HashMap<>();
        }

        DataPlugin dp = new DataPlugin();
        dp._projectName = projectName;
        dp._symbolicName = bundle.getSymbolicName();
        dp._url = bundle.getLocation();
        _dataPlugins.put(projectName, dp);

        IProject project = addProjectPlugin(symName, Long.toString(bundle.getLastModified()),
                projectName, forceReload);

        return project;
    }

    @Override
    public IProject addProjectPlugin(
            String pluginName,
            String bundleVersion,
            String baseProjectName,
            boolean forceReload) throws IOException {
        // Builds platform:/plugin/<plugin>/<project>/ with spaces in the project name written as
        // %20. Plugin a.b with project My Proj gives platform:/plugin/a.b/My%20Proj/. The project
        // checker never deletes projects at such locations.
        URL reposOpen = null;
        try {
            reposOpen = new URL("platform:/plugin/"
                    + pluginName
                    + "/"
                    + StringUtils.replace(baseProjectName, " ", "%20")
                    + "/");
        } catch (MalformedURLException e) {
            Util.impossible(e);
        }

        // forceReload chooses RELOAD_FORCE. Otherwise an existing project is used as it is.
        IProject project = addProjectWithLocation(baseProjectName, reposOpen.toString(),
                bundleVersion, forceReload ? RELOAD_FORCE : RELOAD_NONE);

        return project;
    }

    /*
     * Get the project name from the first segment of the zip entry name (a
     * leading / is ignored). Entries of different projects are an error.
     */
    protected String projectNameFromZipEntry(ZipEntry entry, String projectName) throws IOException {
        // Takes the first path segment after dropping one leading slash: /Proj/a/b.xml and
        // Proj/a/b.xml both give Proj, and an entry without a slash is its own name. The first
        // name found is kept, and a later entry with a different first segment raises an
        // IOException.
        String name = entry.getName();
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        int firstSlash = name.indexOf('/');

        String localProjectName;
        if (firstSlash != -1) {
            localProjectName = name.substring(0, firstSlash);
        } else {
            localProjectName = name;
        }

        // Tolerate the META-INF directory, it has no project name: the name found so far stays.

        if (localProjectName.equalsIgnoreCase("META-INF")) {
            return projectName;
        }

        if (projectName == null) {
            return localProjectName;
        } else {
            if (!projectName.equals(localProjectName)) {
                throw new IOException(Messages.AppRuntimeImpl_MultipleProjects);
            }
        }

        return projectName;
    }

    /*
     * Add project an uri that points to an archive
     */
    public String addProjectUri(URI projectArchiveUri) throws IOException, ZipException,
            URISyntaxException {
        return addProjectUri(projectArchiveUri, false);
    }

    /*
     * Add project an uri that points to an archive
     */
    public String addProjectUri(URI projectArchiveUri, boolean clear)
            throws IOException, ZipException, URISyntaxException {
        if (_closed) {
            throw new IllegalStateException(Messages.AppRuntimeImpl_RuntimeClosed);
        }

        if (projectArchiveUri.getScheme() == null) {
            throw new IOException(Messages.AppRuntimeImpl_UnsupportedUrlScheme);
        }

        // Open an input stream to the archive

        if (projectArchiveUri.getScheme().equalsIgnoreCase("file")) {
            return addProjectArchive(new File(projectArchiveUri));
        }

        InputStream is;
        if (projectArchiveUri.getScheme().equalsIgnoreCase("classpath")) {
            // A classpath URI is resolved against this class's class loader through the path
            // ClasspathFileSystem extracts.
            String path = ClasspathFileSystem.getClasspathPath(projectArchiveUri);
            is = Util.getInputStreamFromClassPath(this.getClass(), path);
        } else if (projectArchiveUri.getScheme().equalsIgnoreCase("platform")) {
            // FileLocator.find resolves a platform URI to a URL that can be opened. A null result
            // means the URI names nothing and is reported as an IOException.
            URL url = FileLocator.find(projectArchiveUri.toURL());
            if (url == null) {
                throw new IOException(NLS.bind(
                        Messages.AppRuntimeImpl_CantResolvePlatformURI,
                        projectArchiveUri.toString()));
            }
            is = url.openStream();
        } else {
            is = projectArchiveUri.toURL().openStream();
        }

        String projectName = null;
        // Only entry headers are read to find the project name. Closing the ZipInputStream also
        // closes the underlying stream.
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry entry = null;
        try {
            while ((entry = zis.getNextEntry()) != null) {
                projectName = projectNameFromZipEntry(entry, projectName);
            }
        } finally {
            zis.close();
        }

        // No project found
        if ((projectName == null) || (projectName.length() == 0)) {
            throw new IOException(NLS.bind(
                    Messages.AppRuntimeImpl_UnableToFindProjectName,
                    projectArchiveUri.toString()));
        }

        // Removes the existing project and forgets the cached nodes of its files before re-adding.
        // Its description stays in _projectsMap, so the findProject inside addProjectWithLocation
        // may briefly recreate it, and RELOAD_FORCE_IF_DIFFERENT_URL then deletes it again when
        // its URI differs.
        deleteProject(projectName);

        if (_log.isDebugEnabled()) {
            _log.debug("addProjectUri: project name: " + projectName);
        }

        String uriStr = projectArchiveUri.toString();
        // The same space escaping as the zip: location built for local files.
        uriStr = uriStr.replace(" ", "%20");

        if (_log.isDebugEnabled()) {
            _log.debug("addProjectArchive: project URI: " + uriStr);
        }

        addProjectWithLocation(projectName, uriStr, null, clear ? CLEAR_AND_RELOAD
                : RELOAD_FORCE_IF_DIFFERENT_URL);

        return projectName;
    }

    /*
     * Get the project name from the archive
     */
    protected String projectNameFromArchive(File projectArchive) throws IOException {
        // Any failure to open the archive, not only an IOException, is rethrown as an IOException
        // that names the file and keeps the cause.
        ZipFile zipFile = null;
        String projectName = null;

        try {
            zipFile = new ZipFile(projectArchive);
        } catch (Exception ex) {
            IOException ioe = new IOException(NLS.bind(
                    Messages.AppRuntimeImpl_ErrorOpening,
                    projectArchive));
            ioe.initCause(ex);
            throw ioe;
        }

        try {
            // Visits every entry, so one entry from a second project anywhere in the archive fails
            // the whole call.
            Enumeration en = zipFile.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) en.nextElement();
                projectName = projectNameFromZipEntry(entry, projectName);
            }
        } finally {
            zipFile.close();
        }
        return projectName;
    }

    /*
     * Add a project as an archive. The first segment of the path in the entries
     * should be the project name.
     */
    @Override
    public String addProjectArchive(File projectArchive) throws ZipException, IOException {
        if (_log.isDebugEnabled()) {
            _log.debug("addProjectArchive: " + projectArchive);
        }

        if (_closed) {
            throw new IllegalStateException(Messages.AppRuntimeImpl_RuntimeClosed);
        }

        String projectName = projectNameFromArchive(projectArchive);
        if ((projectName == null) || (projectName.length() == 0)) {
            throw new IOException(NLS.bind(
                    Messages.AppRuntimeImpl_UnableToFindProjectName,
                    projectArchive));
        }

        if (_log.isDebugEnabled()) {
            _log.debug("addProjectArchive: project name: " + projectName);
        }

        String uriStr = makeZipUriFromFile(projectArchive, projectName);

        if (_log.isDebugEnabled()) {
            _log.debug("addProjectArchive: project URI: " + uriStr);
        }

        addProjectWithLocation(projectName, uriStr, null, RELOAD_FORCE_IF_DIFFERENT_URL);

        return projectName;
    }

    /*
     * Make the "zip:/name?uri" form of the URI for the project file
     */
    protected String makeZipUriFromFile(File projectArchive, String projectName) {
        URI projectUri = projectArchive.toURI();

        String uriStr = "zip:/" + projectName + "?" + projectUri.toString();
        uriStr = uriStr.replace(" ", "%20");

        return uriStr;
    }

    /*
     * Get the project name from the filename
     */
    @Override
    public String getProjectNameFromFile(File file) {
        // Cuts at the first dot, but only when the dot is not the first character. orders.v2.zip
        // gives orders, and .hidden stays .hidden.
        String projectName = file.getName();
        int dotInd = projectName.indexOf(".");

        if (dotInd > 0) {
            projectName = projectName.substring(0, dotInd);
        }

        return projectName;
    }

    /*
     * Get the project name from the last component of the URL path
     */
    @Override
    public String getProjectNameFromUrl(URL url) {
        // Applies the same first-dot rule as getProjectNameFromFile to the last path component
        // that PathUtils returns.
        String urlPath = url.getPath();

        String projectName = PathUtils.getLastComponent(urlPath);

        int dotInd = projectName.indexOf(".");

        if (dotInd > 0) {
            projectName = projectName.substring(0, dotInd);
        }

        return projectName;
    }

    /*
     * Locate a project that has already been added with addProject()
     */
    @Override
    public IProject findProject(String projectName) {
        // Null gives null. Under the runtime monitor it tries three things in order: the existing
        // workspace member, then a recreation from a stored description (for a project the checker
        // deleted), and then, if the root is out of sync, a refresh one level deep followed by a
        // second lookup.
        if (projectName == null) {
            return null;
        }

        synchronized (this) {
            IProject node = (IProject) _root.findMember(projectName);
            if (node == null) {
                IProjectDescription pd = _projectsMap.get(projectName);
                if (pd != null) {
                    // Recreate a known project from its saved description
                    node = _root.getProject(projectName);
                    try {
                        _log.debug("Reloading project: " + projectName);
                        node.create(pd, null);
                        node.open(null);
                        return node;
                    } catch (CoreException e) {
                        Util.impossible(e);
                    }
                }

                // Refresh the workspace root if it is out of sync, so that
                // projects added on disk are found
                try {
                    // In sync means the project really is absent, and node is still null here.
                    if (_root.isSynchronized(IResource.DEPTH_ONE)) {
                        return node;
                    } else {
                        _root.refreshLocal(IResource.DEPTH_ONE, null);
                        return (IProject) _root.findMember(projectName);
                    }
                } catch (CoreException e) {
                    Util.impossible(e);
                }
            }
            return node;
        }
    }

    /**
     * Because findProject recreates registered projects, this also returns true for a project the
     * checker has deleted but whose description is still stored.
     */
    public boolean isProjectLoaded(String projectName) {
        if (_closed) {
            throw new IllegalStateException(Messages.AppRuntimeImpl_RuntimeClosed);
        }
        if (findProject(projectName) != null) {
            return true;
        }
        return false;
    }

    /**
     * path is workspace-relative with the project as first segment, for example
     * /Proj/folder/x.xml. The caller owns the returned stream and must close it. A CoreException
     * from reading is rethrown as an IllegalArgumentException with the cause attached.
     */
    public InputStream getObjectStream(String path) {
        if (_closed) {
            throw new IllegalStateException(Messages.AppRuntimeImpl_RuntimeClosed);
        }

        IResource res = _root.findMember(path);
        if (res == null) {
            throw new IllegalArgumentException(NLS.bind(Messages.AppRuntimeImpl_NoResourceFound, path));
        }

        if (!res.isAccessible()) {
            throw new IllegalArgumentException(NLS.bind(
                    Messages.AppRuntimeImpl_ResourceNotAccessible,
                    path));
        }

        if (!(res instanceof IFile)) {
            throw new IllegalArgumentException(NLS.bind(Messages.AppRuntimeImpl_ResourceNotFile, path));
        }

        IFile file = (IFile) res;
        try {
            return file.getContents();
        } catch (CoreException e) {
            IllegalArgumentException ex = new IllegalArgumentException(NLS.bind(
                    Messages.AppRuntimeImpl_ProblemAccessing,
                    path));
            ex.initCause(e);
            throw ex;
        }
    }

    /*
     * Must be overridden in subclass
     */
    @Override
    public abstract BaseTypeNode getResourceType(IResource res);

    /*
     * Get the main node of the file from the map, following a soft or weak
     * reference if the node is held through one
     */
    private BaseMainNode mainNodeMapGet(IFile file) {
        // Calls findProject first so that a project the checker deleted is recreated before its
        // node is used. A Reference value is unwrapped, and a cleared reference gives null exactly
        // like a missing entry, which makes findMainNode import the file again.
        synchronized (this) {
            // When we access an object, we need to ensure the project
            // is reloaded (if it has been collected)
            findProject(file.getProject().getName());

            Object obj = _mainNodeMap.get(file);
            if (_log.isDebugEnabled()) {
                _log.debug("mainNodeMapGet - found: " + file + " obj: " + obj);
            }
            if (obj instanceof Reference) {
                Reference ref = (Reference) obj;
                if (_log.isDebugEnabled()) {
                    _log.debug("mainNodeMapGet: obj (from ref):" + ref.get());
                }
                if (ref.get() == null) {
                    _log.debug("Reference is null for: " + file);
                }
                return (BaseMainNode) ref.get();
            }
            return (BaseMainNode) obj;
        }
    }

    /**
     * Replaces any existing entry for the file. Nodes whose allowWeakReference is false are stored
     * directly and stay until forgotten or until the file key is collected.
     */
    void mainNodeMapPut(IFile file, BaseMainNode node) {
        synchronized (this) {
            // Nodes that allow it are held through a soft reference (a weak
            // one when testing), so they can be collected

            if (node.allowWeakReference()) {
                Reference ref;
                if (_testUseWeakReference) {
                    ref = new WeakReference(node);
                } else {
                    ref = new SoftReference(node);
                }
                _mainNodeMap.put(file, ref);
            } else {
                _mainNodeMap.put(file, node);
            }

            if (_log.isDebugEnabled()) {
                _log.debug("mainNodeMapPut - added:" + file + " node: " + node);
            }
        }
    }

    /**
     * Drops every cached node, including those held directly, so later lookups import again.
     */
    public void clearMainNodeMap() {
        synchronized (this) {
            _mainNodeMap.clear();
        }
    }

    @Override
    public BaseMainNode findMainNode(IFile file) {
        // Uses no import context and no options: a full lookup that takes the lock and may import.
        return findMainNode(file, null, 0);
    }

    @Override
    public BaseMainNode findMainNode(IFile file, ImportExportContext context) {
        return findMainNode(file, context, 0);
    }

    @Override
    public ImportExportState getCurrentImportState() {
        return _currentImportState;
    }

    @Override
    public Object getLastFindMainNodeReason() {
        return _lastFindMainNodeReason;
    }

    /**
     * Appended to the unknown-project message in findMainNodeFullPath. It is empty here, and a
     * subclass can add detail.
     */
    protected String getAdditionalNotFoundInfo() {
        return "";
    }

    @Override
    public String printLastFindMainNodeReason() {
        return printLastFindMainNodeReason(_lastFindMainNodeReason);
    }

    /**
     * A Throwable is rendered through Util.getExceptionString, a status or string through
     * toString.
     */
    private String printLastFindMainNodeReason(Object reason) {
        if (reason == null) {
            return "<no reason>";
        }

        if (reason instanceof Throwable) {
            return Util.getExceptionString((Throwable) reason);
        }
        return reason.toString();
    }

    /**
     * context may be null
     */

    @Override
    public BaseMainNode findMainNode(IFile file,
            ImportExportContext context,
            int options) {
        // A fresh NullProgressMonitor means the caller sees no progress reports.
        return findMainNode(file, context, new NullProgressMonitor(), options);
    }

    /**
     * This does all the work of the import.
     */

    @Override
    public BaseMainNode findMainNode(IFile file,
            ImportExportContext context,
            IProgressMonitor pm,
            int options) {
        // Files claimed by an external file handler give null before any other check, and no miss
        // reason is recorded for them.
        if (TransformFileHandlerExtensionManager.getInstance().isExternal(file)) {
            // Do nothing
            return null;
        }

        BaseMainNode node = null;
        boolean resourceExists = false;
        Object lastFindMainNodeReason = null;
        try {
            // The reason is set before throwing so that the outer finally still records it.
            if (_closed) {
                lastFindMainNodeReason = "Runtime closed";
                throw new IllegalStateException(Messages.AppRuntimeImpl_RuntimeClosed);
            }

            if (file == null) {
                lastFindMainNodeReason = "Null file";
                return node;
            }

            if (_log.isDebugEnabled()) {
                _log.debug("findMainNode: " + file);
            }

            // From the map?
            node = mainNodeMapGet(file);

            if (node != null) {
                return node;
            }

            // Only from memory
            if ((options & ONLY_FROM_MEMORY) != 0) {
                if (!BaseTypeNode.hasExtension(file.getName())) {
                    file = addExtension(file);
                    // The three-argument overload is used, so a fresh NullProgressMonitor replaces
                    // pm for the retry.
                    return findMainNode(file, context, options);
                }
                lastFindMainNodeReason = "ONLY_FROM_MEMORY required and missed";
                return null;
            }

            // Only create the state object at the top level
            boolean topLevel = false;
            ImportExportState state = null;
            InputStream is = null;
            try {
                // NO_LOCK means the caller handles locking. The matching unlock in the finally
                // block below uses the same test, so the two stay paired.
                if ((options & NO_LOCK) == 0) {
                    lock();
                }
                // Check the map again inside the lock, another thread may
                // have restored the node meanwhile
                node = mainNodeMapGet(file);
                if (node == null) {
                    // An inaccessible or missing file leaves node null and resourceExists false,
                    // which enables the extension retry after the lock is released.
                    if (!file.isAccessible()) {
                        if (!file.exists()) {
                            if (_log.isDebugEnabled()) {
                                _log.debug("findMainNode: FILE NOT EXISTS " + file);
                            }
                        }
                    } else {

                        resourceExists = true;

                        // It exists and it is accessible, import it
                        try {
                            // Notify the listener before the object is fetched
                            MainNodeListener l = BaseTypeNode.getMainNodeListener();
                            // The listener hears about fetches only from projects that are not
                            // read-only.
                            if ((l != null)
                                    && !ResourceHelper.isReadOnly(file.getProject())) {
                                l.beforeObjectFetch(file);
                                if (_log.isDebugEnabled()) {
                                    _log.debug("findMainNode: called MainNodeListener");
                                }
                            }

                            // Resync the file with the file system if needed
                            if (!file.isSynchronized(IResource.DEPTH_ZERO)) {
                                file.refreshLocal(IResource.DEPTH_ZERO, null);
                            }

                            // Get the type of the object
                            BaseTypeNode type = getResourceType(file);
                            // Without type information and without ALLOW_NO_TYPE, the file is not
                            // imported and node stays null.
                            if ((type == null)
                                    && ((options & ALLOW_NO_TYPE) == 0)) {
                                if (_log.isDebugEnabled()) {
                                    _log.debug("findMainNode: NO TYPE INFO: " + file);
                                }
                                lastFindMainNodeReason = "No type information for file: "
                                        + file;
                            } else {
                                if (_log.isDebugEnabled()) {
                                    _log.debug("findMainNode: found type: " + type);
                                }

                                // The file is imported when ALLOW_NO_TYPE is set or the type is
                                // stored in the repository or directly importable. Otherwise the
                                // else branch creates an empty base node bound to the file without
                                // reading it.
                                if (((options & ALLOW_NO_TYPE) != 0)
                                        || (type.isStoredInRepository())
                                        || (type.isDirectImport())) {
                                    // Import it
                                    if (context != null) {
                                        state = context.getState();
                                    } else {
                                        topLevel = true;
                                        state = new ImportExportState(file.getFullPath()
                                                .toString(), options, pm);
                                        _currentImportState = state;
                                    }

                                    if (topLevel == true) {
                                        _log.debug("Reading start: " + file);
                                    }
                                    is = file.getContents();
                                    // A direct import lets the node read its own stream after its
                                    // name (the file name without extension) and resource are set.
                                    // Other types are parsed as XML through a new ImportExportXml
                                    // context.
                                    if (type.isDirectImport()) {
                                        node = (BaseMainNode) type.createNode();
                                        // Name must be set
                                        String name = BaseTypeNode.removeExtensionStatic(file.getName());
                                        node.setName(name);
                                        node.getReposDelegate().setResource(file);
                                        node.directImport(is);
                                    } else {
                                        // The context variable is replaced by the XML context, so
                                        // the caller's context is not used past this point.
                                        // FOR_DEPENDENCY is passed on to it.
                                        context = new ImportExportXml(this, file.getProject());
                                        if ((options & FOR_DEPENDENCY) != 0) {
                                            context.setForDependency(true);
                                        }
                                        context.setInputStream(is);
                                        try {
                                            // Lock checking is turned off for this thread during
                                            // the parse and turned back on in the finally block
                                            // even if the import throws.
                                            disableLockCheck();
                                            node = (BaseMainNode) context.importRootObject(
                                                    file,
                                                    state);
                                        } finally {
                                            enableLockCheck();
                                        }
                                    }

                                    if (topLevel == true) {
                                        // beginTask with -1 reports unknown total work and runs
                                        // after the read, labelled with the project-relative path
                                        // without its extension.
                                        pm.beginTask(
                                                NLS.bind(
                                                        Messages.AppRuntimeImpl_Reading,
                                                        // No extension for "Reading" displayed in UI
                                                        BaseTypeNode.removeExtensionStatic(file.getProjectRelativePath())),
                                                -1);
                                        _log.debug("Reading end: " + file);
                                    }

                                    // Counts every import that completes without an exception,
                                    // successful or not, including nested ones.
                                    getCounters()._readMainObject += 1;

                                    // Error import
                                    if (!state._status.isOK()) {
                                        lastFindMainNodeReason = state._status;
                                        // Errors are only reported at the top
                                        // level
                                        if (((options & SUPPRESS_ERROR_DIALOG) == 0)
                                                && (topLevel == true)) {
                                            findMainNodeErrors(state._status, file);
                                        }
                                    }

                                    // Arrange to have the node do certain
                                    // operations after import
                                    if (node instanceof CheckAfterImport) {
                                        ((CheckAfterImport) node).checkAfterImport(file);
                                    }

                                    if (_log.isDebugEnabled()) {
                                        _log.debug("findMainNode: RESTORED " + file
                                                + " node: " + node);
                                    }
                                } else {
                                    // Not stored, just create it
                                    node = (BaseMainNode) type.createBaseNode();
                                    node.getReposDelegate().setResource(file);
                                    mainNodeMapPut(file, node);
                                    if (_log.isDebugEnabled()) {
                                        _log.debug("findMainNode: CREATED (not restored) " + file
                                                + " node: " + node);
                                    }
                                }
                            }
                        } catch (IOException io) {
                            // Don't print the exception if something is thrown
                            // around us
                            if (((state == null) || (!state._canceled))
                                    && ((options & SUPPRESS_ERROR_DIALOG) == 0)
                                    && isValidFileName(file)) {
                                // No error is shown for a canceled import, under
                                // SUPPRESS_ERROR_DIALOG, or for names in
                                // AppRuntime.INVALID_FILE_NAMES. The exception is still kept as
                                // the miss reason.
                                showError(
                                        NLS.bind(
                                                Messages.AppRuntimeImpl_ErrorRestoring,
                                                file.getProjectRelativePath()),
                                        io);
                            }
                            // The node is dropped and the exception itself becomes the miss
                            // reason, whether or not an error was shown.
                            node = null;
                            lastFindMainNodeReason = io;
                        } catch (CoreException cex) {
                            // Don't print the exception if something is thrown
                            // around us
                            if (((state == null) || (!state._canceled))
                                    && ((options & SUPPRESS_ERROR_DIALOG) == 0)
                                    && isValidFileName(file)) {
                                showError(
                                        NLS.bind(
                                                Messages.AppRuntimeImpl_ErrorRestoring,
                                                file.getProjectRelativePath()),
                                        cex);
                            }
                            node = null;
                            lastFindMainNodeReason = cex;
                        } finally {
                            // A canceled import replaces any earlier reason. The stream is closed
                            // in every case, and a close failure is only logged.
                            if ((state != null) && (state._canceled)) {
                                lastFindMainNodeReason = "Import canceled";
                            }
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } catch (IOException e) {
                                _log.error("Error when closing: " + file, e);
                            }
                        }
                        if (node == null) {
                            if (lastFindMainNodeReason == null) {
                                lastFindMainNodeReason = "Node null at the end";
                            }
                        } else {

                            if (_log.isDebugEnabled()) {
                                _log.debug("findMainNode: ADD TO  nodeMap " + file
                                        + " node: " + node);
                            }
                            // The node goes into the map while the lock is still held, so a thread
                            // that was waiting on the lock finds it in its second lookup.
                            mainNodeMapPut(file, node);
                        }
                    }
                }
            } finally {
                // Progress is finished and _currentImportState cleared before the unlock, so no
                // other thread can see this import's state after the lock is released.
                if (topLevel) {
                    pm.done();
                    _currentImportState = null;
                }

                if ((options & NO_LOCK) == 0) {
                    unlock();
                }
            }

            // Runs after the unlock, and only for a successful top-level import.
            if (topLevel && (node != null)) {
                state.finishTopLevelImport(this);
            }

            // A miss on a file that does not exist and has no extension is retried once with the
            // extension added. The retried name has an extension, so the recursion stops there.
            // For example, maps/m1 is looked up again as the same name with the extension that
            // BaseTypeNode adds.
            if ((node == null) && !resourceExists && !BaseTypeNode.hasExtension(file.getName())) {
                // The first time through if we could not find the object, add
                // an extension
                file = addExtension(file);
                return findMainNode(file, context, options);
            }

            if (node != null) {
                // A cached node must belong to this runtime. A node from another runtime is
                // reported as impossible.
                if (node.getRuntime() != this) {
                    Util.impossible("Found node: " + node + " but is in runtime: "
                            + node.getRuntime() + ", not: " + this);
                }
            }
        } finally {
            // The shared field is written only when this call recorded a reason, so hits leave the
            // previous reason in place.
            if (lastFindMainNodeReason != null) {
                _lastFindMainNodeReason = lastFindMainNodeReason;
                if (_log.isDebugEnabled()) {
                    if (lastFindMainNodeReason instanceof Throwable) {
                        _log.debug("Miss for file: " + file,
                                (Throwable) lastFindMainNodeReason);
                    } else {
                        _log.debug("Miss for file: " + file + ": "
                                + lastFindMainNodeReason);
                    }
                }
            }
        }
        return node;
    }

    /**
     * Builds the sibling handle in the same parent, using the name BaseTypeNode.addExtension
     * produces. It only creates a handle and checks nothing on disk.
     */
    private IFile addExtension(IFile file) {
        IContainer parent = file.getParent();
        // Add extension here
        IFile fileWithExtension = parent.getFile(new Path(
                BaseTypeNode.addExtension(file.getName())));
        if (_log.isDebugEnabled()) {
            _log.debug("findMainNode: retry adding extension: " + file);
        }
        return fileWithExtension;
    }

    public static boolean isValidFileName(IFile file) {
        // Names listed in AppRuntime.INVALID_FILE_NAMES are invalid. findMainNode shows no restore
        // error dialog for them.
        return (AppRuntime.INVALID_FILE_NAMES.contains(file.getName()) == false);
    }

    @Override
    public BaseMainNode materializeMainNode(InputStream is, String name, IProject project)
            throws IOException {
        // Requires an editor, since the runtime comes from _editor.getRuntime(). The node is
        // parsed with options 0, no resource path and no progress monitor, and is not put into the
        // main node map.
        ImportExportContext context = new ImportExportXml(_editor.getRuntime(), project);
        ImportExportState state = new ImportExportState(name, 0, null);
        context.setInputStream(is);
        return (BaseMainNode) context.importRootObject((IPath) null, state);
    }

    /**
     * Always ends by throwing an IOException whose message names the file and the reason. The
     * contents are copied to a temporary .txt file on a best-effort basis: read and write failures
     * are swallowed, and the message then leaves out the copy's location.
     */
    @Override
    public void handleMessedUpFile(IFile file, String reason) throws IOException {
        // Save the file as text
        String fileContents = null;
        File tempFile = null;
        try {
            fileContents = Util.getStringFromInputStream(file.getContents());
            if (fileContents != null) {
                tempFile = File.createTempFile(file.getName(), ".txt");
                // The copy is written as US-ASCII, so characters outside that set do not survive
                // in the saved text.
                FileUtils.putStringToFile(tempFile, fileContents, "US-ASCII");
            }
        } catch (IOException io) {
        } catch (CoreException e) {
        }

        // The source file is corrupted, tell the user about it and where
        // a copy of its contents was saved
        String message = NLS.bind(
                Messages.AppRuntimeImpl_1_A,
                file
                        .getFullPath().toString(),
                reason);
        // Each NLS.bind wraps the previous message, so the final text nests the base message
        // inside the location text and then inside the outer message.
        if (tempFile != null) {
            message = NLS.bind(
                    Messages.AppRuntimeImpl_3_A,
                    message,
                    tempFile.getAbsolutePath());
        }
        message = NLS.bind(Messages.AppRuntimeImpl_6, message);

        throw new IOException(message);
    }

    /**
     * Report the errors found while restoring a main node.
     * 
     * @param status
     * @param file the file being imported
     */
    protected void findMainNodeErrors(MultiStatus status, IFile file) {
        // Shows the whole multi-status. The file argument lets an override tailor the report per
        // file.
        showError(status);
    }

    @Override
    public BaseMainNode findMainNodeFullPath(String nodePath) {
        return findMainNodeFullPath(nodePath, 0);
    }

    @Override
    public BaseMainNode findMainNodeFullPath(String nodePath, int options) {
        // Use the full path to locate the object

        return findMainNodeFullPath(new Path(StringUtils.trim(nodePath)), options);
    }

    /**
     * nodePath must have at least two segments, the project name and the
     * nodepath.
     */

    @Override
    public BaseMainNode findMainNodeFullPath(IPath nodePath) {
        return findMainNodeFullPath(nodePath, 0);
    }

    /**
     * The first segment names the project and the rest is project-relative: /Proj/maps/m1 looks up
     * maps/m1 in Proj. An unknown project throws. A path with only the project segment leaves no
     * segments, so the lookup gives null.
     */
    public BaseMainNode findMainNodeFullPath(IPath nodePath, int options) {
        String projectName = nodePath.segment(0);

        IProject project = findProject(projectName);
        if (project == null) {
            throw new IllegalArgumentException(NLS.bind(
                    Messages.AppRuntimeImpl_7,
                    new String[] { projectName, nodePath.toString() })
                    + getAdditionalNotFoundInfo());
        }

        return findMainNode(project, nodePath.removeFirstSegments(1), options);
    }

    /**
     * nodePath is relative to the current project.
     */

    @Override
    public BaseMainNode findMainNodeCurrentProject(IPath nodePath) {
        // A null project selects the current project downstream.
        return findMainNode(null, nodePath);
    }

    @Override
    public BaseMainNode findMainNode(IProject project, BaseTypeNode type, String path) {
        if (project == null) {
            project = getCurrentProject();
        }
        if (project == null) {
            return null;
        }
        // ResourceHelper maps the type and path to a file handle. A null handle ends the lookup
        // with null.
        IFile file = ResourceHelper.getProjectFile(project, type, path, this);
        if (file == null) {
            return null;
        }

        return findMainNode(file);
    }

    @Override
    public BaseMainNode findMainNode(IProject project, String path) {
        return findMainNode(project, new Path(StringUtils.trim(path)));
    }

    /**
     * path - this must be a relative path, without the extension if project is
     * null it will be the current project.
     */
    @Override
    public BaseMainNode findMainNode(IProject project, IPath path) {
        return findMainNode(project, path, 0);
    }

    /**
     * Falls back to the current project, which throws after close. No project or an empty path
     * gives null before any file handle is built.
     */
    public BaseMainNode findMainNode(IProject project, IPath path, int options) {
        if (project == null) {
            project = getCurrentProject();
        }
        if (project == null) {
            return null;
        }
        if ((path == null) || (path.segmentCount() == 0)) {
            return null;
        }

        IFile file = project.getFile(path);

        return findMainNode(file, null, options);
    }

    /**
     * fullPath - this can be absolute or relative. Doesn't have the extension,
     * for a relative path it is in the current project (no reference to the
     * parent).
     */

    @Override
    public BaseMainNode findMainNode(IPath path) {
        // /Proj/x resolves through the first segment as a project name, while x is taken relative
        // to the current project.
        if (path.isAbsolute()) {
            return findMainNodeFullPath(path);
        }

        // Relative to current project
        return findMainNode(null, path);
    }

    @Override
    public BaseMainNode findMainNode(String path) {
        return findMainNode(new Path(path));
    }

    /**
     * Get a main node, but don't restore it if it is not in memory.
     */
    @Override
    public BaseMainNode findMainNodeNoRestore(IFile file) {
        // Reads only the cache, but mainNodeMapGet still calls findProject, which may recreate a
        // collected project.
        if (file == null) {
            return null;
        }

        synchronized (this) {
            BaseMainNode node;
            node = mainNodeMapGet(file);
            return node;
        }
    }

    /**
     * This sets the resource in the node as well.
     */

    @Override
    public void setupMainNode(IFile file, BaseMainNode node, int order) throws CoreException {
        // The map entry comes first, so lookups during folder creation find the node. modified(0)
        // then marks it changed, with 0 as its argument.
        synchronized (this) {
            mainNodeMapPut(file, node);
        }

        ResourceHelper.createRequiredFolders(file, node.getBaseTypeNode(), order);

        if (node.getReposDelegate() != null) {
            node.getReposDelegate().setResource(file);
        }
        node.modified(0);
    }

    /**
     * Delete a project, forgetting the main nodes of its files.
     * 
     * @param projectName the name of the project to delete
     */
    public boolean deleteProject(String projectName) {
        if (_closed) {
            throw new IllegalStateException(Messages.AppRuntimeImpl_RuntimeClosed);
        }
        IProject project = findProject(projectName);
        if (project != null) {
            try {
                if (project.isOpen()) {
                    List<IResource> members = new ArrayList<>();
                    ResourceHelper.getMembers(project, members);
                    for (IResource member : members) {
                        if (member instanceof IFile) {
                            forgetMainNode((IFile) member, 0);
                        }
                    }
                }
                ResourceHelper.forgetProjectAttributes(project);

                // Read-only projects are deleted without deleting
                // their contents
                if (ResourceHelper.isReadOnly(project)) {
                    // delete(false, true, null) keeps the content on disk and forces the delete.
                    project.delete(false, true, null);
                } else {
                    project.delete(true, null);
                }
                return true;
            } catch (CoreException e) {
                _log.error("Failed to delete project: " + projectName, e);
                return false;
            }
        }
        return true;
    }

    /**
     * A project is not searched for nodes. Forgetting it only clears the current project when the
     * names match.
     */
    @Override
    public BaseMainNode forgetResource(IResource resource) {
        // Is it a project?
        if (resource instanceof IProject) {
            if ((getCurrentProject() != null)
                    && getCurrentProject().getName().equals(resource.getName())) {
                setCurrentProject((IProject) null);
            }

            // The main nodes of the project are not forgotten here
            return null;
        }
        // A single file
        if (resource instanceof IFile) {
            // ONLY_FROM_MEMORY looks in memory only, so forgetting a file never triggers an import.
            BaseMainNode node = findMainNode((IFile) resource, null, ONLY_FROM_MEMORY);
            // The editor is notified here, since forgetMainNode(node) passes options 0.
            if (node != null) {
                forgetMainNode(node);
                return node;
            }
        }

        return null;
    }

    @Override
    public void forgetMainNode(BaseMainNode node) {
        forgetMainNode(node, 0);
    }

    @Override
    public void forgetMainNode(BaseMainNode node, int options) {
        // FORGET_NO_EDITOR_NOTIFY skips the editor notification. The map entry is dropped either
        // way.
        forgetMainNode(node.getResource(), options);
        // Remove from listener
        if ((_editor != null)
                && ((options & FORGET_NO_EDITOR_NOTIFY) == 0)) {
            _editor.forgetMainNode(node);
        }
    }

    /**
     * Runs under the counted lock so it cannot remove an entry in the middle of an import. The
     * map's own synchronization also covers the remove.
     */
    public void forgetMainNode(IFile file, int options) {
        try {
            lock();
            if (_log.isDebugEnabled()) {
                _log.debug("forgetMainNode (remove from mainNodeMap): " + file);
            }
            _mainNodeMap.remove(file);

        } finally {
            unlock();
        }
    }

    /**
     * Moves the cache entry from the old resource to the node's current one. mainNodeMapPut
     * applies the soft or weak wrapping again for the new key.
     */
    @Override
    public void mainNodeRenamed(BaseMainNode node, IResource oldResource) {
        try {
            lock();
            if (_log.isDebugEnabled()) {
                _log.debug("mainNodeRenamed: " + node.getResource() + " "
                        + node + " old: " + oldResource);
            }
            _mainNodeMap.remove(oldResource);
            mainNodeMapPut(node.getResource(), node);
        } finally {
            unlock();
        }
    }

    /**
     * Empty here. The constructor calls it before most fields are created.
     */
    @Override
    public void resetEnvironment() {
    }

    /**
     * Get a resource from a bundle (jar). It is assumed you are using this from
     * the default bundle.
     */

    @Override
    public URL getResource(String path) {
        // Looks in the bundle named by getPluginId.
        return getResource(getPluginId(), path);
    }

    /**
     * Get a resource from a bundle (jar).
     */

    @Override
    public URL getResource(String pluginId, String path) {
        return getResourceStatic(pluginId, path);
    }

    /**
     * First looks inside the bundle. When that fails, the path itself is tried as a URL, so a
     * string with a URL scheme still resolves. A malformed URL gives null.
     */
    public static URL getResourceStatic(String pluginId, String path) {
        URL fullPathString = FileLocator.find(Platform.getBundle(pluginId), new Path(path),
                null);

        if (fullPathString == null) {
            // Try interpreting as URL
            try {
                fullPathString = new URL(path);
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return fullPathString;
    }

    @Override
    public AppErrorHandler getErrorHandler() {
        return _errorEditor;
    }

    @Override
    public void setErrorHandler(AppErrorHandler editor) {
        _errorEditor = editor;
    }

    @Override
    public Cap getCapabilities() {
        return _productCapabilities;
    }

    /**
     * Determine if there is a property capability for the given capability ID.
     */

    @Override
    public boolean hasCapability(int category, int function) {
        // Requires _productCapabilities to be set. Otherwise the call fails with a
        // NullPointerException.
        return _productCapabilities.hasCapability(category, function);
    }

    /**
     * Load a class with the context class loader of the current thread.
     * 
     * @throws ClassNotFoundException
     */

    @Override
    public Class loadClass(String className) throws ClassNotFoundException {
        // Uses the calling thread's context class loader, so the result depends on which thread
        // calls it.
        return Thread.currentThread().getContextClassLoader().loadClass(className);
    }

    @Override
    public boolean isAllowModifications() {
        return _allowModifications;
    }

    @Override
    public void setAllowModifications(boolean allowModifications) {
        _allowModifications = allowModifications;
    }

    @Override
    public File getCurrentDir() {
        return _currentDir;
    }

    @Override
    public File getHomeDir() {
        return _homeDir;
    }

    @Override
    public boolean hasGui() {
        // Without an editor there is no GUI.
        if (getEditor() != null) {
            return getEditor().hasGui();
        }
        return false;
    }

    @Override
    public void assertHasGui() {
        assertHasGui("<no message>");
    }

    @Override
    public void assertHasGui(String message) {
        // Reports as impossible, with the given message, when no editor exists or the editor has
        // no GUI.
        boolean hasGui = false;
        if (getEditor() != null) {
            hasGui = getEditor().hasGui();
        }
        if (!hasGui) {
            Util.impossible("Must have a GUI editor for this operation: " + message);
        }
    }

    @Override
    public BaseTypeNode getType(int type) {
        // Delegates to the manager, which close() sets to null, so it can no longer be used after
        // close.
        return _nodeTypeManager.getType(type);
    }

    /**
     * Temporary for legacy types that are not yet covered by TYPE_XXX
     */
    @Override
    public BaseTypeNode getOldType(String type) {
        return _nodeTypeManager.getOldType(type);
    }

    /**
     * A non-null editor means this runtime is not runtime-only. The editor
     * also becomes the error handler.
     */

    @Override
    public void setEditor(AppEditor editor) {
        // The editor also becomes the error handler, including when null is passed, which clears
        // the handler.
        if (editor != null) {
            _runtimeOnly = false;
        }
        setErrorHandler(editor);
        _editor = editor;
    }

    @Override
    public AppEditor getEditor() {
        return _editor;
    }

    @Override
    public void setEditorApi(AppEditorApi editor) {
        _editorApi = editor;
    }

    @Override
    public AppEditorApi getEditorApi() {
        return _editorApi;
    }

    @Override
    public NodeTypeManager getNodeTypeManager() {
        return _nodeTypeManager;
    }

    @Override
    public void setNodeTypeManager(NodeTypeManager nodeTypeManager) {
        _nodeTypeManager = nodeTypeManager;
    }

    /**
     * These accessors share the object monitor with executeRunnable and threadFinished, so they
     * see consistent counts.
     */
    public synchronized int getThreadCountMax() {
        return _threadCountMax;
    }

    public synchronized void setThreadCountMax(int countMax) {
        _threadCountMax = countMax;
    }

    public synchronized int getThreadCountCurrent() {
        return _threadCountCurrent;
    }

    public synchronized int getThreadCountHighWater() {
        return _threadCountHighWater;
    }

    /**
     * Called when a thread ends, we'll execute another one if necessary.
     */

    @Override
    public synchronized void threadFinished(AppRuntimeRunnable run) {
        if (_log.isDebugEnabled()) {
            _log.debug("threadFinished: " + run);
        }
        _threadMap.remove(run);
        _threadCountCurrent--;
        notifyAll();
        if (!_executionQueue.isEmpty()) {
            run = (AppRuntimeRunnable) _executionQueue.remove();
            executeRunnable(run);
        }
        _log.debug("terminate finished");
    }

    /**
     * If the number of running threads is >= maxThreads, queue the runnable.
     * Otherwise run it.
     */

    @Override
    public void executeRunnable(AppRuntimeRunnable runnable) {
        if (_log.isDebugEnabled()) {
            _log.debug("executeRunnable: " + runnable);
        }
        synchronized (this) {
            // Submitting the same runnable again does not add a second map entry.
            if (_threadMap.get(runnable) == null) {
                _threadMap.put(runnable, runnable);
            }

            // With a limit, a runnable waits when the running count has reached it. A limit of 0
            // queues everything, and -1 never queues.
            if ((_threadCountMax != -1) && (_threadCountCurrent >= _threadCountMax)) {
                // Queued
                runnable._state = AppRuntimeRunnable.STATE_QUEUED;
                if (_log.isDebugEnabled()) {
                    _log.debug("executeThread: queuing: " + runnable + " threadCount: "
                            + _threadCountCurrent);
                }
                _executionQueue.add(runnable);
            } else {
                if (_log.isDebugEnabled()) {
                    _log.debug("executeThread: running: " + runnable + " threadCount: "
                            + _threadCountCurrent);
                }
                _threadCountCurrent++;
                if (_threadCountHighWater < _threadCountCurrent) {
                    _threadCountHighWater = _threadCountCurrent;
                }
                // Running
                runnable._state = AppRuntimeRunnable.STATE_RUNNING;
                // Each runnable gets a new thread. No pool is reused.
                runnable._thread = new Thread(runnable);
                runnable._thread.start();
            }
        }
    }

    /**
     * Shut down all threads queued to this source
     */

    @Override
    public void shutdownSource(Object source, int options) {
        // Sources are compared by identity. Queued runnables of the source are dropped at once and
        // marked terminated, while running ones are asked to stop with the given options. The wait
        // afterwards happens after this block has released the monitor.
        synchronized (this) {
            if (_log.isDebugEnabled()) {
                _log.debug("shutdownSource: " + source + " options: " + options);
            }

            Iterator<AppRuntimeRunnable> runnables = _threadMap.keySet().iterator();
            while (runnables.hasNext()) {
                AppRuntimeRunnable run = runnables.next();
                if (run._source == source) {
                    if (run._state == AppRuntimeRunnable.STATE_QUEUED) {
                        // Still queued, just drop it
                        _executionQueue.remove(run);
                        run._state = AppRuntimeRunnable.STATE_TERMINATED;
                        // Removing through the iterator keeps the scan valid while entries are
                        // deleted.
                        runnables.remove();
                    } else {
                        run.requestShutdown(options);
                    }
                }
            }
        }

        waitForShutdown(source);
    }

    /**
     * Block until all the threads from a given source are shut down
     */
    public void waitForShutdown(Object source) {
        // wait() releases the monitor, and notifyAll in threadFinished wakes it. After each
        // wake-up the scan starts over, so the method returns only once no runnable of the source
        // remains. An interrupt ends the wait early.
        synchronized (this) {
            waitLoop: while (true) {
                Iterator<AppRuntimeRunnable> runnables = _threadMap.keySet().iterator();
                while (runnables.hasNext()) {
                    AppRuntimeRunnable run = runnables.next();
                    if (run._source == source) {
                        try {
                            if (_log.isDebugEnabled()) {
                                _log.debug("waitForShutdown - waiting because:  " + run);
                            }
                            wait();
                            if (_log.isDebugEnabled()) {
                                _log.debug("waitForShutdown - DONE waiting because:  "
                                        + run);
                            }
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue waitLoop;
                    }
                }
                return;
            }
        }
    }

    /**
     * Save the workspace and stop the resources bundle
     */
    protected void saveWorkspace() {
        // Saves the full workspace and then stops the resources bundle. _root becomes null
        // afterwards. Failures are only logged.
        try {
            getWorkspace().save(true, null);
            Bundle b = Platform.getBundle("org.eclipse.core.resources");
            b.stop();
            _root = null;
        } catch (Exception e) {
            _log.error("Problem shutting down workspace", e);
        }
    }

    /**
     * Marks the runtime closed first so that new deferred saves and most entry points stop. It
     * then stops the checker (waiting up to one second), waits for outstanding deferred saves,
     * drops the thread-local state, and closes the type manager.
     */
    @Override
    public void close() {
        try {
            lock();

            _closed = true;

            if (_scheduler != null) {
                _scheduler.shutdownNow();
                try {
                    _scheduler.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Do nothing
                }
                _scheduler = null;
            }

            try {
                while (_deferredSaveCount > 0) {
                    long start = System.currentTimeMillis();
                    getCounters()._closeWaitForDeferredSaves++;
                    // await releases _lock entirely while waiting, so other threads can take it at
                    // the end of endDeferredSaveMode and signal. The wait time is added to the
                    // counters.
                    _deferredSavesActive.await();
                    getCounters()._closeWaitTimeForDeferredSaves += System.currentTimeMillis()
                            - start;
                }
            } catch (InterruptedException ex) {
                Util.impossible("Runtime close interrupted when waiting for deferred saves", ex);
            }

            // Discard the thread context of this thread
            removeThreadContext();

            // Forget the thread local itself
            _threadLocal = null;

            _nodeTypeManager.close();
            _editor = null;
            _nodeTypeManager = null;
            _dirtyListener = null;
            _log.debug("runtime closed: " + this);
        } finally {
            unlock();
        }
    }

    @Override
    public boolean isClosed() {
        return _closed;
    }

    @Override
    public void setDirtyListener(DirtyListener dl) {
        if (_log.isDebugEnabled()) {
            _log.debug("setDirtyListener: " + dl);
        }

        // Only one deferred save listener may be set at a time
        if ((dl != null)
                && (dl.getPurpose() == DirtyListener.DEFERRED_SAVE)
                && (_dirtyListener != null)
                &&
                (_dirtyListener.getPurpose() == DirtyListener.DEFERRED_SAVE)) {
            Util.impossible();
        }

        _dirtyListener = dl;
    }

    @Override
    public DirtyListener getDirtyListener() {
        return _dirtyListener;
    }

    /**
     * Start collecting dirty main nodes to be saved by endDeferredSaveMode().
     */

    @Override
    public void startDeferredSaveMode(final int options) {
        ThreadContext tc = getThreadContext();
        if (isClosed()) {
            return;
        }

        // Only do this if this is the first level of deferred
        // save (if this is nested)
        if (tc._deferredSaveModeDepth++ == 0) {

            tc._deferredSaveModeOptions = new Stack();
            tc._deferredSaveSet = new LinkedHashSet();
            tc._deferredCurrentSavingSet = new LinkedHashSet();
            try {
                lock();
                // If the listener has already been set by another thread
                // no need to change it
                if (_deferredSaveCount == 0) {
                    _deferredSaveFormerDirtyListener = getDirtyListener();
                    // One listener serves all threads, but addDeferredSaveNode files each node
                    // under the calling thread's context. A node dirtied on a thread outside
                    // deferred save mode is therefore not collected.
                    DirtyListener dl = new DirtyListener() {
                        @Override
                        public int getPurpose() {
                            return DEFERRED_SAVE;
                        }

                        @Override
                        public void setDirty(BaseNode node, boolean isDirty) {
                            if (isClosed()) {
                                return;
                            }

                            // Only the transition to dirty is recorded. Clearing the dirty flag
                            // does not remove a pending node.
                            if (isDirty) {
                                // If the resource is read only, then do not
                                // set it dirty. This prevents saves for read
                                // only objects.
                                if (((options & SAVE_IF_NOT_READ_ONLY) != 0)
                                        && ResourceHelper.isReadOnly(node.getResource())) {
                                    return;
                                }
                                if (_log.isDebugEnabled()) {
                                    _log.debug("deferred save: dirty: " + node);
                                }
                                addDeferredSaveNode((BaseMainNode) node);
                            }
                        }
                    };
                    setDirtyListener(dl);
                }
                _deferredSaveCount++;
            } finally {
                unlock();
            }

            if (_log.isDebugEnabled()) {
                _log.debug("startDeferredSaveMode");
            }
        }
        tc._deferredSaveModeOptions.push(new Integer(options));
    }

    @Override
    public boolean isDeferredSaveMode() {
        ThreadContext tc = getThreadContext();
        if (tc._deferredSaveModeDepth > 0) {
            return true;
        }
        return false;
    }

    /**
     * Pushes a copy of the current pending set, so later additions can be discarded back to this
     * point. An empty snapshot is pushed when no set exists.
     */
    @Override
    public void markDeferredSaveObjects() {
        if (isClosed()) {
            return;
        }
        ThreadContext tc = getThreadContext();
        Set<BaseMainNode> markedObjects = new HashSet<>();
        if (tc._deferredSaveSet != null) {
            markedObjects.addAll(tc._deferredSaveSet);
        }
        if (tc._markedObjectsStack == null) {
            tc._markedObjectsStack = new Stack();
        }
        tc._markedObjectsStack.push(markedObjects);
    }

    /**
     * Discard any objects that are scheduled for deferred save, and were added
     * since the last call to markDeferredSaveObjects();
     */
    @Override
    public void discardAllButMarkedDeferredSaveObjects() {
        if (isClosed()) {
            return;
        }

        ThreadContext tc = getThreadContext();
        Set<BaseMainNode> markedObjects = tc._markedObjectsStack.pop();

        if (tc._deferredSaveSet != null) {
            Iterator<BaseMainNode> it = tc._deferredSaveSet.iterator();
            while (it.hasNext()) {
                BaseMainNode node = it.next();
                if (markedObjects.contains(node) == false) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public List<BaseMainNode> endDeferredSaveMode(IProgressMonitor monitor) {
        return endDeferredSaveMode(monitor, 1);
    }

    @Override
    public List<BaseMainNode> endDeferredSaveMode(IProgressMonitor monitor, int workedPerFile) {
        // Ends one nesting level. A nested level returns a copy of the pending nodes and leaves
        // them for the outer level. The outermost level saves them in rounds: saving can dirty
        // further nodes, which the listener collects into the emptied pending set and the next
        // round saves, until a round adds nothing new. Returns null after an actual save. A list
        // is returned only when nested, when nothing was pending, or when
        // SAVE_ONLY_RETURN_LIST_OF_OBJECTS_TO_SAVE leaves the save to the caller.
        ThreadContext tc = getThreadContext();
        List<BaseMainNode> localList = new ArrayList();
        // An end without a matching start is reported as impossible.
        if (tc._deferredSaveModeDepth == 0) {
            Util.impossible("_deferredSaveModeDepth underflow: " + tc._deferredSaveModeDepth);
        }

        // The options are those pushed by the start of this same level.
        int localOptions = tc._deferredSaveModeOptions.pop().intValue();

        localList = new ArrayList();
        localList.addAll(tc._deferredSaveSet);

        // Only do save when the depth goes back to zero
        if (tc._deferredSaveModeDepth > 1) {
            tc._deferredSaveModeDepth--;
            return localList;
        }

        try {
            if (_log.isDebugEnabled()) {
                _log.debug("endDeferredSaveMode: # objects: " + tc._deferredSaveSet.size());
            }
            // Nothing pending: returns the empty copy, while the finally block still closes the
            // level and may restore the listener.
            if (tc._deferredSaveSet.size() == 0) {
                // Nothing to do
                return localList;
            }

            // Moving the nodes into the saving set before the save stops a node that is dirtied
            // again during its own save from being queued a second time. len counts only this
            // first round and appears as the total in the progress text.
            tc._deferredCurrentSavingSet.addAll(tc._deferredSaveSet);
            tc._deferredSaveSet.clear();
            int len = localList.size();

            // The save is left to the caller, there is nothing to do in this
            // method
            if ((localOptions & SAVE_ONLY_RETURN_LIST_OF_OBJECTS_TO_SAVE) != 0) {
                return localList;
            }

            getCounters()._deferredSaves++;

            // The set of all resources being saved is passed to each save
            Set<IFile> nodesToSave = null;
            // SAVE_MEMBERS_ARE_VALID passes every save the set of files being saved. The set is built
            // from the first round's nodes only.
            if ((localOptions & SAVE_MEMBERS_ARE_VALID) != 0) {
                nodesToSave = new LinkedHashSet();
                for (BaseMainNode node : localList) {
                    nodesToSave.add(node.getResource());
                }
            }

            ArrayList savedList = new ArrayList();
            // Optimization where we only need to save properties once for
            // the project
            Set<IProject> projectsToSave = new HashSet<>();
            // Multiple loops for multi layer nodes
            int i = 0;
            try {
                while (localList.size() > 0) {
                    for (BaseMainNode node : localList) {
                        try {
                            i++;
                            // Deleted nodes are skipped, and so are nodes whose resource is gone
                            // when SAVE_ONLY_IF_RESOURCE_EXISTS is set.
                            boolean doSave = (!node.isDeleted());
                            if ((localOptions & SAVE_ONLY_IF_RESOURCE_EXISTS) != 0) {
                                // Skip the node if its resource does not exist
                                doSave &= node.getResource().exists();
                            }
                            if (doSave) {
                                if (monitor != null) {
                                    monitor.subTask(NLS.bind(
                                            Messages.AppRuntimeImpl_SavingResource,
                                            new String[] {
                                                    String.valueOf(i),
                                                    String.valueOf(len),
                                                    node.getResource().getFullPath()
                                                            .toString() }));
                                    monitor.worked(workedPerFile);
                                    // Cancellation ends the current round only. The forget and
                                    // collect steps below still run, and a later round starts only
                                    // if saving added nodes.
                                    if (monitor.isCanceled()) {
                                        break;
                                    }
                                }
                                // Per-node property saving is suppressed. Each touched project is
                                // saved once after all rounds, so ten nodes in two projects give
                                // two property saves.
                                node.doSave(
                                        BaseMainNode.SAVE_DOING_DEFERRED_SAVE
                                                | BaseMainNode.SAVE_NO_PROPERTIES_SAVE,
                                        nodesToSave,
                                        monitor);
                                projectsToSave.add(node.getResource().getProject());
                            }
                        } catch (Exception ex) {
                            Util.impossible(ex);
                        }
                    }
                    // Forget the main node so that we don't have to carry them
                    // around in memory
                    if ((localOptions & SAVE_FORGET_AFTER_SAVE) != 0) {
                        // FORGET_NO_EDITOR_NOTIFY skips the editor notification, so only the map
                        // entry is dropped.
                        for (BaseMainNode node : localList) {
                            forgetMainNode(node, FORGET_NO_EDITOR_NOTIFY);
                        }
                    }

                    // The final list
                    savedList.addAll(localList);

                    localList.clear();
                    // Nodes dirtied during this round become the next round, and the loop stops
                    // when a round adds none.
                    localList.addAll(tc._deferredSaveSet);
                    tc._deferredCurrentSavingSet.addAll(tc._deferredSaveSet);
                    tc._deferredSaveSet.clear();
                }
                for (IProject project : projectsToSave) {
                    getProjectProperties().saveProperties(project);
                }

                MainNodeListener l = BaseTypeNode.getMainNodeListener();
                if (l != null) {
                    // Notify the MainNodeListener that the save was successful.
                    l.save(monitor, BaseMainNodeWrapper.fromBaseMainNodeList(savedList));
                }
                return null;
            } catch (CoreException e) {
                Util.impossible(e);
            }
        } finally {
            // The level always closes, even after an exception. Nulling the sets makes later
            // addDeferredSaveNode calls on this thread do nothing. The last level overall restores
            // the former listener and signals a close() that may be waiting.
            tc._deferredSaveModeDepth--;
            tc._deferredSaveSet = null;
            tc._deferredCurrentSavingSet = null;

            try {
                lock();
                _deferredSaveCount--;
                // Take out the special dirty listener
                if (_deferredSaveCount == 0) {
                    setDirtyListener(_deferredSaveFormerDirtyListener);
                }
                // lock() may return without acquiring under the editor's parent-thread test, and
                // signalAll is only allowed while holding _lock.
                if (isHeldByCurrentThread()) {
                    _deferredSavesActive.signalAll();
                }
            } finally {
                unlock();
            }
        }
        return null;
    }

    /**
     * Check to see if the node is currently in deferred save mode.
     */

    @Override
    public boolean isDeferredSaveNode(BaseMainNode node) {
        // A node counts as deferred while it is pending or in a save round on the calling thread.
        // Other threads' sets are not consulted.
        ThreadContext tc = getThreadContext();
        if (tc._deferredSaveSet == null) {
            return false;
        }

        if ((tc._deferredSaveSet.contains(node) == false)
                && (tc._deferredCurrentSavingSet.contains(node) == false)) {
            return false;
        }
        return true;
    }

    /**
     * Add to the deferred save node set.
     */

    protected void addDeferredSaveNode(BaseMainNode node) {
        // Outside deferred save mode on this thread the node is ignored.
        ThreadContext tc = getThreadContext();
        if (tc._deferredSaveSet == null) {
            return;
        }

        // We can be called while saving if the save changes the node,
        // nodes already being saved are not added again
        if (tc._deferredSaveSet.contains(node) || tc._deferredCurrentSavingSet.contains(node)) {
            return;
        }
        tc._deferredSaveSet.add(node);
    }

    /**
     * Remove this node from the set of nodes needing to be saved
     */
    @Override
    public void removeDeferredSaveNode(BaseMainNode node) {
        // Only the pending set is affected. A node already in a save round stays there.
        ThreadContext tc = getThreadContext();
        if (tc._deferredSaveSet == null) {
            return;
        }
        if (_log.isDebugEnabled()) {
            _log.debug("removedDeferredSaveNode: " + node);
        }
        if (tc._deferredSaveSet.contains(node) == false) {
            return;
        }
        tc._deferredSaveSet.remove(node);
    }

    /**
     * Walks the container recursively, skipping source-control folders. For each file with a type,
     * it restores the node, validates it and then forgets it, even if it was cached before. A
     * CoreException is caught at the level where it occurs, so sibling folders are still
     * processed.
     */
    @Override
    public void validateContainer(final IContainer cont, IProgressMonitor pm) {
        try {
            IResource[] memberCopy;
            IResource[] members = cont.members();
            memberCopy = members;
            for (IResource member : memberCopy) {
                if (member instanceof IContainer) {
                    // Skip source-control directories
                    if (!Util.isSourceControlDir(member.getName())) {
                        validateContainer((IContainer) member, pm);
                    }
                } else if (member instanceof IFile) {
                    BaseTypeNode type = getResourceType(member);
                    if (type != null) {
                        BaseMainNode node = findMainNode((IFile) member);
                        if (node != null) {
                            pm.subTask(node.getIdentifyingPathSansExt());
                            node.uiValidate(BaseNode.VAL_FROM_NAVIGATOR);
                            forgetMainNode(node);
                        }
                    }
                }
            }
        } catch (CoreException ex) {
            showError(NLS.bind(Messages.AppRuntimeImpl_0, cont), ex);
        }
    }

    @Override
    public boolean isSuppressGuiUpdate() {
        // If there is no editor, then always be in suppress mode
        if (getEditor() != null) {
            return getEditor().isSuppressGuiUpdate();
        }
        return true;
    }

    @Override
    public boolean isSuppressMainNodeRefresh() {
        // If there is no editor, then always be in suppress mode
        if (getEditor() != null) {
            return getEditor().isSuppressMainNodeRefresh();
        }
        return true;
    }

    @Override
    public boolean isSuppressMarkingDirty() {
        if (getEditor() != null) {
            return getEditor().isSuppressMarkingDirty();
        }
        return false;
    }

    @Override
    public boolean isIgnoreUndoRedo() {
        if (getEditor() != null) {
            return getEditor().isIgnoreUndoRedo();
        }
        return false;
    }

    @Override
    public IProgressMonitor getModalProgressMonitor() {
        if (getEditor() != null) {
            return getEditor().getModalProgressMonitor();
        }
        // Without an editor, the shared NullProgressMonitor created in the constructor is
        // returned.
        return _nullProgressMonitor;
    }

    @Override
    public void showWaitCursorWhile(Runnable runnable) {
        // If there is a GUI editor, then show the wait cursor while
        // performing the operation
        if ((getEditor() != null) && getEditor().hasGui()) {
            getEditor().showWaitCursorWhile(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void showWaitCursorWhile(Runnable runnable, int options) {
        // If there is a GUI editor, then show the wait cursor while
        // performing the operation
        if ((getEditor() != null) && getEditor().hasGui()) {
            getEditor().showWaitCursorWhile(runnable, options);
        } else {
            runnable.run();
        }
    }

    @Override
    public void doWaitOptions(Runnable runnable, int options) {
        // If there is a GUI editor, then show the wait cursor while
        // performing the operation
        if ((getEditor() != null) && getEditor().hasGui()) {
            getEditor().doWaitOptions(runnable, options);
        } else {
            runnable.run();
        }
    }

    /*
     * Display a wait cursor with a progress bar
     */
    @Override
    public void showWaitCursorWhileProgress(Runnable runnable, String taskName) {
        // If there is a GUI editor, then show the wait cursor while
        // performing the operation
        if ((getEditor() != null) && getEditor().hasGui()) {
            getEditor().showWaitCursorWhileProgress(runnable, taskName);
        } else {
            runnable.run();
        }
    }

    @Override
    public void showWaitCursorWhileProgress(Runnable runnable, String taskName, int options) {
        // If there is a GUI editor, then show the wait cursor while
        // performing the operation
        if ((getEditor() != null) && getEditor().hasGui()) {
            getEditor().showWaitCursorWhileProgress(runnable, taskName, options);
        } else {
            runnable.run();
        }
    }

    @Override
    public void showHelpContext(String helpContext) {
        // Without a GUI nothing happens.
        if ((getEditor() != null) && getEditor().hasGui()) {
            getEditor().showHelpContext(helpContext);
        }
    }

    /**
     * Show a question dialog box
     * 
     * @return true if the Yes button was pressed
     */

    @Override
    public boolean showQuestion(String title, String question) {
        // Without a GUI the answer is false, the same as declining.
        if ((getEditor() != null) && getEditor().hasGui()) {
            return getEditor().showQuestion(title, question);
        }
        return false;
    }

    @Override
    public int showQuestion(String title, String question, String[] choices, int initialChoice) {
        // Without a GUI the result is -1, an index no choice can have.
        if ((getEditor() != null) && getEditor().hasGui()) {
            return getEditor().showQuestion(title, question, choices, initialChoice);
        }
        return -1;
    }

    /**
     * Get the appropriate plugin log.
     */

    @Override
    public ILog getLog() {
        // The log of the bundle that getPluginId() names (this bundle unless a product overrides it).
        Bundle b = Platform.getBundle(getPluginId());
        return Platform.getLog(b);
    }

    /**
     * Return the current editor (or the error shower) set via
     * setErrorHandler(). Returns null if there is no editor available.
     */

    protected AppErrorHandler getErrorShower() {
        // An editor without a GUI gives null, even if an error handler was set. setEditor also
        // makes the editor the handler, so the separate handler is used only when no editor
        // exists.
        if (getEditor() != null) {
            if (getEditor().hasGui()) {
                return getEditor();
            }
            return null;
        }

        if (getErrorHandler() != null) {
            return getErrorHandler();
        }
        return null;
    }

    @Override
    public void showMessage(String title, String output) {
        // Without a shower the message is dropped without logging.
        AppErrorHandler eh = getErrorShower();
        if (eh != null) {
            eh.showMessage(title, output);
        }
    }

    /**
     * Open the error editor to show the error and stack track
     */

    @Override
    public void showErrorInView(String title, Throwable ex) {
        // Falls back to an error-level log entry with the stack trace.
        AppErrorHandler eh = getErrorShower();
        if (eh != null) {
            eh.showErrorInView(title, ex);
        } else {
            _log.error("show error with no editor: " + title, ex);
        }
    }

    // Without an error shower the errors go to the log

    @Override
    public void showError(Throwable ex, boolean showRequestBugButton) {
        // The request-bug flag only matters when there is a shower.
        AppErrorHandler eh = getErrorShower();
        if (eh != null) {
            eh.showError(ex, showRequestBugButton);
        } else {
            _log.error("show error with no editor: ", ex);
        }
    }

    @Override
    public void showError(Throwable ex) {
        // Shows the request-bug button by default.
        showError(ex, true);
    }

    @Override
    public void showError(String message, Throwable ex) {
        AppErrorHandler eh = getErrorShower();
        if (eh != null) {
            eh.showError(message, ex);
        } else {
            _log.error("show error with no editor: " + message, ex);
        }
    }

    @Override
    public void showError(IStatus status) {
        AppErrorHandler eh = getErrorShower();
        if (eh != null) {
            eh.showError(status);
        } else {
            // Without a shower only the status's string form is logged, at error level.
            _log.error("show error with no editor: " + status);
        }
    }

    @Override
    public void showError(String message) {
        AppErrorHandler eh = getErrorShower();
        if (eh != null) {
            eh.showError(message);
        } else {
            _log.error("show error with no editor: " + message);
        }
    }

    @Override
    public void showError(String message, int messageType) {
        AppErrorHandler eh = getErrorShower();
        if (eh != null) {
            eh.showError(message, messageType);
        } else {
            // The message type is only appended to the log text when there is no shower.
            _log.error("show error with no editor: " + message + " type: "
                    + messageType);
        }
    }

    @Override
    public void showWarning(String message) {
        AppErrorHandler eh = getErrorShower();
        if (eh != null) {
            eh.showWarning(message);
        } else {
            // Warnings are logged at error level when there is no shower.
            _log.error("show warning with no editor: " + message);
        }
    }

    @Override
    public void showInfo(String title, String message) {
        AppErrorHandler eh = getErrorShower();
        if (eh != null) {
            eh.showInfo(title, message);
        } else {
            // Info messages are logged at error level when there is no shower, and the title is
            // not logged.
            _log.error("show info with no editor: " + message);
        }
    }

    @Override
    public String getMemoryInformation() {
        StringBuffer sb = new StringBuffer();
        // Counts are taken under the runtime monitor so they match the state the checker sees, for
        // example Main node map: 12, Resource projects: 3, Known projects: 2.
        synchronized (this) {
            sb.append("Main node map: " + _mainNodeMap.size() + "  ");
            sb.append("Resource projects: " + _root.getProjects().length + "  ");
            sb.append("Known projects: " + _projectsMap.size() + "  ");
        }

        return sb.toString();
    }

    // A general purpose Set that can be used to check for duplicates
    // when deleting or copying objects.
    private HashSet deletedNodeCopyUtilitySet;

    @Override
    public Set getCopyUtilitySet() {
        if (deletedNodeCopyUtilitySet == null) {
            deletedNodeCopyUtilitySet = new HashSet();
        }
        return deletedNodeCopyUtilitySet;
    }
    /**
     * Assigned first in the constructor and read through getCounters by findMainNode,
     * endDeferredSaveMode, close and the project checker.
     */
    private final BaseCounters _counters;

    @Override
    public BaseCounters getCounters() {
        return _counters;
    }

}
