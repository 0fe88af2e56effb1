package com.valtano.base;

import com.valtano.util.Queue;
import com.valtano.util.Util;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.internal.events.ResourceDelta;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages dependencies among resources. When used with an editor, registers
 * itself with the Eclipse workspace as a resource change listener in order to
 * receive notifications when a resource is moved, deleted, etc.
 * 
 * Performs actions such as flushing a resource and its referencers to reflect
 * changes when they are moved or deleted.
 * 
 * Allows for inspection of references between resources.
 */
public class DependencyManager implements IResourceChangeListener,
        ExternalNodeListener {

    private static final Logger _log = LoggerFactory.getLogger(DependencyManager.class);

    protected static final int ONE_JOB_THRESHOLD = 20;

    public static final int SAVE_PROPERTIES_DELAY = 500;

    protected boolean _disposed;

    // Used if we are interfacing with the editor, otherwise it remains
    // null, and _runtime will be set to the app runtime
    // (e.g. command line compiler).
    protected AppEditor _editor;
    protected AppRuntime _runtime;

    protected Visitor _visitor;

    protected Set<IProject> _projectsToRestoreProps;
    protected Set<IProject> _closedProjects;
    protected List<IFile> _filesToDelete;
    protected List<Change> _changes;

    /**
     * _lock guards _ignoreFileAdd and both in-memory reference structures. It is reentrant, and
     * helpers that lock are called while it is held.
     */
    protected ReentrantLock _lock;

    // If the current thread should wait for properties to be
    // restored prior to running the main notification code
    protected boolean _waitForRestore;

    // When we do deletions we see additions real soon after,
    // so ignore them - set of files.
    protected Set<IFile> _ignoreFileAdd;

    // Keyed by the referenced file, the set of infos referencing it
    protected Map<IResource, Set<NodeReferenceInfo>> _inMemoryReferencingNodesHash;

    // This is a list of all the nodes that are currently in memory that
    // reference other nodes.
    // This is also used as a map for the nodes - i.e. we give a
    // NodeReferenceInfo to this and it will give
    // back the exact same instance if it exists (preventing multiple
    // instances of the same thing).
    protected Map<NodeReferenceInfo, NodeReferenceInfo> _inMemoryNodeMap;

    protected ProjectProperties _projectProperties;

    // Used for debugging - calls received at a particular level
    protected int _notificationIncarnation;

    // Use this in code that generates events to cause
    // notifications to be ignored
    protected boolean _ignoreNotifications;

    protected String _projectNature;

    private List<BaseResourceListener> _resourceListeners;

    protected static final int KIND_SAVE_PROPS = 10000;
    protected static final int KIND_RESTORE_PROPS = 10001;

    // For tests
    public static final int TEST_NO_SAVE = 1;
    public static final int TEST_SAVE = 2;
    public static int _testDeleteDependencySave;

    public static void resetTest() {
        _testDeleteDependencySave = 0;
        _testNotifyReferencingResources = null;
    }

    public static List _testNotifyReferencingResources;

    public static final boolean NEEDS_ATTENTION = true;
    protected static final boolean REFERENCING = true;
    private static final boolean REFERENCED_ONLY = true;

    public DependencyManager(AppRuntime runtime, AppEditor editor) {

        if (_log.isDebugEnabled()) {
            _log.debug("started: " + this);
        }

        // A runtime is kept only when there is no editor. With an editor, getRuntime always asks
        // the editor, so a runtime the editor changes is picked up.
        if (editor == null) {
            // If there is no editor, we are being run from the command
            // line (and probably others)
            _runtime = runtime;
        }

        _editor = editor;

        _visitor = new Visitor();
        int events = IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_CLOSE;
        // Only the editor case listens to the workspace. Without an editor, no resource events
        // arrive.
        if (_editor != null) {
            getRuntime().getWorkspace().addResourceChangeListener(this, events);
        }

        _projectProperties = getRuntime().getProjectProperties();
        // The properties object gets a back reference to this manager before any other state here
        // is initialised.
        _projectProperties.setDependencyManager(this);

        _closedProjects = new HashSet<IProject>();
        // The LinkedHashMap keeps insertion order when the in-memory infos are iterated.
        _inMemoryNodeMap = new LinkedHashMap<NodeReferenceInfo, NodeReferenceInfo>();
        _inMemoryReferencingNodesHash = new HashMap<IResource, Set<NodeReferenceInfo>>();
        _ignoreFileAdd = new HashSet<IFile>();
        _lock = new ReentrantLock();

        // The listener used for main node notifications
        // may not be the same class as the AppEditor
        MainNodeListener l = BaseTypeNode.getMainNodeListener();
        if (l != null) {
            l.init(this);
        }

    }

    public void dispose() {
        if (_log.isDebugEnabled()) {
            _log.debug("disposed: " + this);
        }
        // Setting _disposed makes an already scheduled change job return without doing any work.
        _disposed = true;

        getRuntime().getWorkspace().removeResourceChangeListener(this);
    }

    protected AppRuntime getRuntime() {
        if (_editor != null) {
            return _editor.getRuntime();
        }
        return _runtime;
    }

    public void setProjectNature(String nature) {
        _projectNature = nature;
    }

    public ProjectProperties getProjectProperties() {
        return _projectProperties;
    }

    /**
     * Records one REMOVED file delta captured during a POST_CHANGE visit, which processChanges
     * applies later.
     */
    static class Change {
        boolean CLOSED_PROJECT = true;

        int _kind;
        int _flags;

        // Resource we received change notification for
        IFile _file;

        // If this was a move, the resource we moved to, otherwise null
        // This can be a directory
        IPath _movedTo;
        IPath _movedFrom;

        // If this resource was for a currently closed project
        boolean _closedProject;

        Change(int kind, int flags, IFile file, IPath movedTo,
                IPath movedFrom, boolean closedProject) {
            _kind = kind;
            _flags = flags;
            _file = file;
            _movedTo = movedTo;
            _movedFrom = movedFrom;
            _closedProject = closedProject;

        }

        /**
         * For debug.
         */
        @Override
        public String toString() {
            return _file.toString() + " kind: "
                    + _kind
                    + (_movedTo != null ? " movedTo: " + _movedTo : "")
                    + (_movedFrom != null ? " movedFrom: " + _movedFrom : "")
                    + (_closedProject ? " CLOSED_PROJECT" : "");
        }
    }

    /**
     * Collects file deltas into _changes, _projectsToRestoreProps and _filesToDelete. The work is
     * done after the visit, outside the delta traversal.
     */
    class Visitor implements IResourceDeltaVisitor {
        // This variable is used to keep track of when we should be
        // actually doing something upon a visit - when we are inline
        // during a delta visit or are we just visiting and doing nothing.
        boolean _postChange;

        boolean _seenProjectOpen;

        public boolean visit(IResourceDelta delta) {

            IResource res = delta.getResource();

            AppRuntime runtime = getRuntime();
            if (runtime == null) {
                // Returning false stops descent into the children of this delta.
                return false;
            }

            if ((res instanceof IProject) && _postChange) {

                // Reset on every project delta. The visitor reaches a project before its files, so
                // the flag applies only to files of the project just visited.
                _seenProjectOpen = false;

                if ((delta.getFlags() & IResourceDelta.OPEN) != 0) {
                    _seenProjectOpen = true;
                }

                switch (delta.getKind()) {
                    case IResourceDelta.CHANGED:
                        break;

                    case IResourceDelta.ADDED:
                        break;

                    case IResourceDelta.REMOVED:
                        if ((runtime.getCurrentProject() != null)
                                && runtime.getCurrentProject().equals(res)) {
                            // The current project is gone, so clear it
                            runtime.setCurrentProject((IProject) null);
                        }
                        break;
                }

                return true;
            }

            if (!(res instanceof IFile)) {
                // Not a file - we are not interested
                return true;
            }

            IFile file = (IFile) res;

            if (_postChange) {
                IPath movedTo = delta.getMovedToPath();
                IPath movedFrom = delta.getMovedFromPath();

                try {
                    _lock.lock();

                    // The ignore entry is consumed by the first delta of any kind for that file,
                    // not only an addition.
                    if (_ignoreFileAdd.contains(file)) {
                        if (_log.isDebugEnabled()) {
                            _log.debug("ignoreFileAdd - ignored/removed: "
                                    + file);
                        }
                        _ignoreFileAdd.remove(file);

                        return true;
                    }
                } finally {
                    _lock.unlock();
                }

                switch (delta.getKind()) {
                    case IResourceDelta.ADDED:
                        if (_seenProjectOpen) {
                            if (_log.isDebugEnabled()) {
                                _log.debug("removing: "
                                        + res
                                        + " from closed projects");
                            }
                            // Only the first ADDED file under an opened project removes that
                            // project from _closedProjects. The flag is reset afterwards.
                            _closedProjects.remove(res.getProject());
                            _seenProjectOpen = false;
                        }

                        IProject project = file.getProject();
                        if (file.getProjectRelativePath()
                                .equals(ProjectProperties.PROPS_PATH)) {
                            // Add this to the list of projects for which we
                            // need properties to be restored - do this outside
                            // the visitor loop.
                            _projectsToRestoreProps.add(project);
                        }

                        break;

                    case IResourceDelta.REMOVED:
                        project = file.getProject();
                        if (res.getProjectRelativePath().equals(
                                ProjectProperties.PROPS_PATH)) {
                            // Ignore removal of the properties file
                            break;
                        }

                        // Both move paths are recorded. processChanges treats a REMOVED change
                        // with movedTo as a move, and one without it as a deletion.
                        Change change = new Change(delta.getKind(),
                                delta.getFlags(), file, movedTo, movedFrom,
                                _closedProjects.contains(project));
                        if (_log.isDebugEnabled()) {
                            _log.debug("adding removed. Change: " + change);
                        }

                        _changes.add(change);
                        break;

                    case IResourceDelta.CHANGED:
                        project = file.getProject();
                        if (res.getProjectRelativePath().equals(
                                ProjectProperties.PROPS_PATH)) {
                            // Add this to the list of projects for which we
                            // need properties to be restored - do this outside
                            // the visitor loop.
                            _projectsToRestoreProps.add(project);
                        }

                        break;
                }
            } else {

                // In this pass, removed files are only collected as proposed deletions. Additions
                // and content changes are ignored.
                if ((res.getProjectRelativePath())
                        .equals(ProjectProperties.PROPS_PATH)) {
                    // We ignore property file changes here
                    return true;
                }

                switch (delta.getKind()) {
                    case IResourceDelta.CHANGED:
                        break;

                    case IResourceDelta.ADDED:
                        break;

                    case IResourceDelta.REMOVED:

                        if (_log.isDebugEnabled()) {
                            _log.debug("visitor (proposed delete): " + file);
                        }
                        _filesToDelete.add(file);

                        break;
                }
            }

            return true;
        }
    }

    /**
     * Ignore the next post-change notification for this file.
     */
    public void ignoreFileAdd(IFile file) {
        // Taken under _lock because the visitor reads and removes entries under the same lock.
        try {
            _lock.lock();
            if (_log.isDebugEnabled()) {
                _log.debug("ignoreFileAdd - start ignoring: " + file);
            }
            _ignoreFileAdd.add(file);
        } finally {
            _lock.unlock();
        }

    }

    public String getDeleteMessage(IFile file) {

        String message = NLS.bind(Messages.DependencyManager_ObjectsReference,
                getTypeName(file), file.getName());
        return message;
    }

    public String getDeleteReferencingFilesMessage(Set<IFile> referencingFiles) {

        // Show incoming references
        StringBuffer sb = new StringBuffer();
        // Produces one line per file: two spaces, the type name, a space, then the full path, as
        // in "  Table /proj/Tables/a".
        for (Iterator refIt = referencingFiles.iterator(); refIt.hasNext();) {
            IFile refFile = (IFile) refIt.next();

            String typeName = getTypeName(refFile);
            sb.append("  ")
                    .append(typeName)
                    .append(" ")
                    .append(refFile.getFullPath())
                    .append("\n");
        }

        return sb.toString();
    }

    private String getTypeName(IFile file) {
        if (file == null) {
            return Messages.DependencyManager_TypeNotFound;
        }

        // Segment 0 is the project. Segment 1, the top folder, names the type, with a trailing s
        // dropped: /proj/Tables/a gives Table. A null file or a path with fewer than two segments
        // gives the not-found text.
        IPath path = file.getFullPath();
        if (path.segmentCount() < 2) {
            return Messages.DependencyManager_TypeNotFound;
        }
        String type = path.segment(1);
        if (type.endsWith("s")) {
            return type.substring(0, type.length() - 1);
        }
        return type;
    }

    public void resourceChanged(IResourceChangeEvent event) {

        // This is counted for every event, including ignored ones. Jobs capture the value so their
        // log lines can be matched to the event that caused them.
        _notificationIncarnation++;

        if (_log.isDebugEnabled()) {
            _log.debug("resourceChanged: inc: "
                    + _notificationIncarnation
                    + "\n"
                    + DependencyManager.eventToString(event)
                    + "\n");
        }

        AppRuntime runtime = getRuntime();
        if (runtime == null) {
            _log.debug("resourceChanged: no runtime - ignored");
            return;
        }

        // List of projects for which we need properties to be restored
        _projectsToRestoreProps = new LinkedHashSet();

        // List of incoming changes as they come in (these can be processed
        // in bulk at a later time) to improve performance.
        _changes = new ArrayList();

        // Both collections were replaced for this event before the delta is visited, so the
        // visitor always appends to the current event's lists.
        try {

            int eventType = event.getType();
            switch (eventType) {
                case IResourceChangeEvent.PRE_BUILD:

                    break;

                case IResourceChangeEvent.PRE_CLOSE:
                    if (_log.isDebugEnabled()) {
                        _log.debug("resourceChanged: PRE_CLOSE: "
                                + event.getResource()
                                + " adding to closed projects");
                    }
                    // Marking the project closed lets the visitor flag REMOVED changes for its
                    // files, and processChanges then skips referencer notifications for them. The
                    // first ADDED file seen under a project delta carrying the OPEN flag removes
                    // the mark again.
                    _closedProjects.add((IProject) event.getResource());
                    break;

                case IResourceChangeEvent.PRE_DELETE:
                    // This is handled during the POST_CHANGE step
                    break;

                case IResourceChangeEvent.PRE_REFRESH:
                    break;

                case IResourceChangeEvent.POST_CHANGE:

                    _visitor._postChange = true;
                    event.getDelta().accept(_visitor);

                    // Properties are restored before the ignore check, so they are reloaded even
                    // while notifications are being ignored.
                    startRestorePropertiesJob();

                    if (_ignoreNotifications) {
                        _log.debug("resourceChanged: IGNORED");
                        break;
                    }

                    // Only REMOVED file deltas become changes, so a batch of additions and edits
                    // never schedules a job.
                    if (_changes.size() > 0) {
                        // This handles all the typical actions to do when a
                        // change occurs such as flushing a resource or notifying
                        // any
                        // referencers.
                        processChanges(runtime);
                    }

                    break;
            }
        } catch (CoreException ce) {
            // CoreException from the visit is routed to Util.impossible rather than thrown to the
            // workspace.
            Util.impossible(ce);
        }
    }

    /**
     * Returns the transitive closure of the files referenced by the given
     * file.
     */
    @Override
    public Set<IFile> findTransitivelyReferencedFiles(IFile file)
            throws CoreException {

        // retSet is both the result and the visited set, which ends the walk on cycles. The start
        // file appears in the result only if a cycle leads back to it.
        Set<IFile> retSet = new HashSet<IFile>();

        Queue nodesToProcess = new Queue();
        nodesToProcess.enqueue(file);

        while (!nodesToProcess.isEmpty()) {
            IFile fileToProcess = (IFile) nodesToProcess.dequeue();

            Collection<NodeReferenceInfo> needsValList = _projectProperties
                    .getReferencedFileInfo(fileToProcess,
                            BaseResourceProperties.REFERENCES);
            Iterator it = needsValList.iterator();
            while (it.hasNext()) {
                NodeReferenceInfo nrInfo = (NodeReferenceInfo) it.next();

                if (retSet.contains(nrInfo._referencedFile)) {
                    // We have already seen this one - don't process it again.
                    continue;
                }

                retSet.add(nrInfo._referencedFile);
                nodesToProcess.enqueue(nrInfo._referencedFile);
            }
        }

        return retSet;
    }

    /**
     * Run me to get the transitive closure of files referencing the files
     * you pass in, i.e. what other files are interested in deletions to one
     * of these files.
     */
    @Override
    public Set<IFile> findTransitivelyReferencingFiles(IFile[] files)
            throws CoreException {

        Set<IFile> outFiles = new HashSet<IFile>();

        // The nodes referencing the files we start with
        Set<NodeReferenceInfo> referencingFiles = findAllReferencingNodeReferenceInfos(files);

        if (referencingFiles.size() > 0) {
            Iterator<NodeReferenceInfo> refIt = referencingFiles.iterator();
            while (refIt.hasNext()) {
                NodeReferenceInfo nrInfo = refIt.next();
                outFiles.add(nrInfo._referencingFile);
            }
        }

        // Listener results are merged into the same set, so a file reported by both sources
        // appears once.
        if (_resourceListeners != null) {
            for (BaseResourceListener listener : _resourceListeners) {
                outFiles.addAll(listener.findReferencingFiles(files));

            }
            return outFiles;
        }
        return outFiles;
    }

    @Override
    public void processImportIntoProject(IProject project,
            Map<IPath, Set<IPath>> projectPropAndItemMap)
            throws FileNotFoundException, CoreException {
        _log.debug("processImportIntoProject");
        _projectProperties.addReferencesToProject(project, getRuntime(),
                projectPropAndItemMap);
        for (Set<IPath> s : projectPropAndItemMap.values()) {
            notifyListenersResourcesImported(project, s);
        }
    }

    @Override
    public boolean requestLogicalDelete(List<IFile> files)
            throws CoreException {

        Set<IFile> referencingFiles = findTransitivelyReferencingFiles(files
                .toArray(new IFile[files.size()]));
        // With no referencers, deletion proceeds without asking. Otherwise the user's answer is
        // returned.
        if (referencingFiles.size() == 0) {
            // If no one references it, then it is OK to delete.
            return true;
        }

        String message;
        // A single file gets a message naming its type and name. Several files share one generic
        // message.
        if (files.size() == 1) {
            message = getDeleteMessage(files.get(0));
        } else {
            message = Messages.DependencyManager_ObjectsBelowReference;
        }

        String contextStr = getDeleteReferencingFilesMessage(referencingFiles);

        String question = Messages.DependencyManager_DeleteAnyway;

        return getRuntime().showQuestion(
                Messages.DependencyManager_ObjectsReferencedByOtherObjects,
                message + ":\n\n" + contextStr + "\n" + question);

    }

    @Override
    public void logicalDelete(IFile file) throws CoreException {
        // Nothing to do
    }

    @Override
    public void logicalUndelete(IFile file) throws CoreException {
        // Nothing to do
    }

    /**
     * Make sure that all notifications that we generate do not get processed.
     */
    public void ignoreNotifications(Runnable run) {

        if (_log.isDebugEnabled()) {
            _log.debug("ignoreNotifications start: " + _notificationIncarnation);
        }

        // The flag is only read while a POST_CHANGE is handled, so events delivered after run
        // returns are processed normally. It is a plain boolean, so a nested call clears it when
        // the inner call returns.
        _ignoreNotifications = true;
        try {
            run.run();
        } finally {
            _ignoreNotifications = false;
            if (_log.isDebugEnabled()) {
                _log.debug("ignoreNotifications end: "
                        + _notificationIncarnation);
            }
        }
    }

    // Forces the workspace to deliver any pending resource change
    // notifications.
    protected void forcePendingNotifications() {
        AppRuntime runtime = getRuntime();
        if (runtime == null) {
            // Can happen if runner is disposed
            return;
        }
        try {
            runtime.lock();

            _log.debug("forcePendingNotifications - start");

            // checkpoint(false) asks the workspace to broadcast pending changes now without
            // building, while the runtime lock is held.
            runtime.getWorkspaceRoot().getWorkspace().checkpoint(false);
            _log.debug("forcePendingNotifications - end");
        } finally {
            runtime.unlock();
        }
    }

    /**
     * Run me to get the list of all the files referencing this file.
     */
    public List<IFile> findReferencingFiles(IFile file) throws CoreException {

        Set<NodeReferenceInfo> nris = findAllReferencingNodeReferenceInfos(new IFile[] { file });
        return collectDepList(nris, REFERENCING);
    }

    /**
     * Run me to get the list of all the files that this file is referencing.
     */
    public List<IFile> findReferencedFiles(IFile file) throws CoreException {

        Collection<NodeReferenceInfo> refedList = _projectProperties
                .getReferencedFileInfo(file, BaseResourceProperties.REFERENCES);

        return collectDepList(refedList, !REFERENCING);

    }

    /**
     * Run me to get the list of all the files in the project that need
     * validation.
     */
    public List<IFile> findFilesNeedingValidation(IProject project)
            throws CoreException {

        Collection<NodeReferenceInfo> needsValList = _projectProperties
                .getAllNodeReferenceInfo(project,
                        BaseResourceProperties.NEEDS_VALIDATION);

        return collectDepList(needsValList, REFERENCING);
    }

    /**
     * Put the results from the file list in a map to remove duplicates, then
     * sort and return.
     */
    protected List<IFile> collectDepList(Collection<NodeReferenceInfo> nris,
            boolean referencing) {
        if (nris == null) {
            return new ArrayList<IFile>();
        }
        // Keying by full path string removes duplicates, and the String sort orders the result.
        // For example, /p/b and /p/a come out as /p/a, /p/b, and /p/B sorts before /p/a. A null
        // collection gives an empty list.
        Map<String, IFile> refedFiles = new HashMap<String, IFile>();
        for (NodeReferenceInfo nri : nris) {

            if (referencing) {
                refedFiles.put(nri._referencingFile.getFullPath()
                        .toString(), nri._referencingFile);
            } else {
                refedFiles
                        .put(nri._referencedFile.getFullPath().toString(),
                                nri._referencedFile);
            }
        }

        // Sort by path order
        List<String> sortList = new ArrayList<String>();
        sortList.addAll(refedFiles.keySet());
        Collections.sort(sortList);
        List<IFile> refedFileList = new ArrayList<IFile>();
        for (String key : sortList) {
            refedFileList.add(refedFiles.get(key));
        }
        return refedFileList;
    }

    /**
     * Get the list of all references for these files, from what is
     * persistent and from what is in memory.
     */
    public Set<NodeReferenceInfo> findAllReferencingNodeReferenceInfos(
            IFile[] files) throws CoreException {

        if (_log.isDebugEnabled()) {
            _log.debug("findAllReferencingNodeReferenceInfos "
                    + Util.arrayToString(files)
                    + "\n");
        }

        AppRuntime runtime = getRuntime();

        // Make sure there are no pending notifications before doing this
        forcePendingNotifications();

        // Make sure there are no outstanding editor notifications
        if (_editor != null) {
            _editor.waitForNotifications();
        }

        // The nodes referencing the files we start with
        Set<NodeReferenceInfo> allReferencingFiles = new HashSet<NodeReferenceInfo>();
        // Results from all files share one HashSet, so an info equal to one already collected is
        // kept once.
        for (IFile file : files) {

            BaseTypeNode type = runtime.getResourceType(file);
            if (type == null) {
                // Not a file of a known type
                continue;
            }

            findTransitivelyReferencingFiles(runtime, allReferencingFiles, file);
            if (_log.isDebugEnabled()) {
                _log.debug("findAllReferencingNodeReferenceInfos files: "
                        + allReferencingFiles);
            }

            BaseMainNode node = runtime
                    .findMainNode(file, null, AppRuntime.ONLY_FROM_MEMORY);
            if (node != null) {
                Set<NodeReferenceInfo> depNodes = getTransitivelyReferencingNodes(node);

                if (_log.isDebugEnabled()) {
                    _log.debug("findAllReferencingNodeReferenceInfos: depNodes: "
                            + depNodes);
                }

                Iterator<NodeReferenceInfo> itNodes = depNodes.iterator();

                while (itNodes.hasNext()) {
                    BaseMainNode referencing = itNodes.next()._referencing;

                    // In-memory referencers are added as fresh infos built from the two resources,
                    // and they merge with the persistent ones through the set's equality.
                    NodeReferenceInfo nrInfo = new NodeReferenceInfo(
                            node.getResource(), referencing.getResource());
                    allReferencingFiles.add(nrInfo);
                }
            }
        }

        return allReferencingFiles;
    }

    /**
     * Tell me when the files referenced by this node have changed.
     */
    public void referencedFilesChanged(BaseMainNode node) {
        if (node == null) {
            return;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("referencedFilesChanged: " + node);
        }

        // If we don't have an editor, we are running from command line
        // therefore don't do anything.
        // Also, don't change anything unless the thing is actually open.
        if ((_editor == null) || !_editor.isOpen(node)) {
            _log
                    .debug("referencedFilesChanged: ignoring no editor for: "
                            + node);
            return;
        }

        // Only this node's outgoing references are removed. editorReOpened then rebuilds them from
        // the node's current content and re-interns its referencers.
        removeInMemoryInfo(node, REFERENCED_ONLY);

        // Add in the new info
        editorReOpened(node);

        if (_log.isDebugEnabled()) {
            // Just for debugging
            Set refedNodes = new LinkedHashSet();
            node.getReferencedNodes(refedNodes, true);
            _log.debug("referencedFilesChanged: " + node + " files: "
                    + refedNodes);
        }

    }

    /**
     * Tell me when any node is opened.
     */
    public void editorOpened(BaseMainNode node) throws CoreException {

        if (_log.isDebugEnabled()) {
            _log.debug("editorOpened: " + node.getResource());
        }

        if (node.getResource() == null) {
            // No underlying file
            return;
        }

        // Checked first so that a stale project has its dependency data rebuilt before persistent
        // needs-validation info is read.
        checkProjectVersion(node.getProjectNode());

        boolean doInitialValidation = false;
        try {
            _lock.lock();

            // A missing entry for the node's file marks a first open. Any entry, even an empty one
            // left by editorReOpened, makes this a re-open.
            if (_inMemoryReferencingNodesHash.get(node.getResource()) == null) {
                // This is an initial open - we need to do some initial
                // validation
                doInitialValidation = true;
            }

        } finally {
            _lock.unlock();
        }

        // The first-open decision is taken under the lock. Validation and editorReOpened run after
        // it is released and lock for themselves.
        if (doInitialValidation) {
            doValidationUponEditorOpen(node);
        }

        // Adds all the references to the in memory structures
        editorReOpened(node);

        if (!doInitialValidation) {
            // Look through the nodes again and see if we can clear the
            // persistent value of needs validation.
            maybeCleanOutPersistentNeedsValidation(node);
        }
    }

    /**
     * Tell me when an editor is activated
     */
    public void editorActivated(BaseMainNode mainNode) throws CoreException {

        if (mainNode.getResource() == null) {
            return;
        }

        _log.debug("editorActivated");

        List<NodeReferenceInfo> nodesToValidate = getReferencedNodesToValidateFromMemory(mainNode);

        // ACT_ACTIVATION is used here. doValidation skips the main node itself only for ACT_OPEN,
        // the activity used on open.
        doValidation(nodesToValidate, mainNode, BaseExecutionStatus.ACT_ACTIVATION);

        // Look through the nodes again and see if we can clear the
        // persistent state of needs validation
        maybeCleanOutPersistentNeedsValidation(mainNode);
    }

    /**
     * Tell me when any node is closed.
     */
    public void editorClosed(BaseMainNode mainNode, boolean dirty) {

        // If the closed node is not referenced by anything in memory it is
        // forgotten. If it is dirty and still referenced, it is forgotten
        // and reloaded, and the in memory references are moved over to the
        // new node.

        int refCount = 0;

        IFile mainNodeFile = mainNode.getResource();

        try {
            _lock.lock();

            Set<NodeReferenceInfo> set = _inMemoryNodeMap.keySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                NodeReferenceInfo nrInfo = (NodeReferenceInfo) it.next();
                // Closing the referencing side only clears _currentlyEditing. The infos themselves
                // remain in the map.
                if (nrInfo._referencingFile.equals(mainNodeFile)) {
                    // The "referencing" one is being closed so it is no longer
                    // currently edited
                    if (_log.isDebugEnabled()) {
                        _log.debug("stop editing: "
                                + nrInfo._referencedFile);
                    }
                    nrInfo._currentlyEditing = false;
                }

                if (nrInfo._referencedFile.equals(mainNodeFile)) {
                    refCount++;
                }
            }
        } finally {
            _lock.unlock();
        }

        // There are three outcomes. An unreferenced node is forgotten. A referenced dirty node is
        // forgotten, reloaded, and has its in-memory links moved over. A referenced clean node
        // stays loaded.
        if (refCount == 0) {

            // The main node is not referenced - we can send it over
            // to be forgotten.
            getRuntime().forgetMainNode(mainNode);
        } else if (dirty) {
            getRuntime().forgetMainNode(mainNode);

            // If we have a new node with the same id, update the
            // dependency map, needs to be done AFTER the forget above.
            BaseMainNode newNode = getRuntime().findMainNode(mainNodeFile);
            if (newNode != null) {
                nodeReplaced(mainNode, newNode);
            }
        }

    }

    /**
     * Tell me when an individual node has been marked as needing validation.
     */
    public void needsValidation(BaseMainNode mainNode) {
        try {
            // A null batch means no referencer is excluded from being marked.
            saved(mainNode, 0, null);
        } catch (CoreException ce) {
            Util.impossible(ce);
        }
    }

    /**
     * Tell me when an individual node has been saved.
     */
    public void saved(BaseMainNode mainNode, int deferredSaveOptions,
            Set<IFile> nodesBeingSaved) throws CoreException {

        // Look through the nodes again and see if we can clear the
        // persistent value of needs validation
        maybeCleanOutPersistentNeedsValidation(mainNode);

        // This file's own persistent needs-validation entries are cleared first. Then its
        // in-memory transitive referencers are collected, and the persistent ones are added to the
        // same set.
        Set<NodeReferenceInfo> nrSet = getTransitivelyReferencingNodes(mainNode);
        if (nrSet == null) {
            nrSet = new LinkedHashSet<NodeReferenceInfo>();
        }

        _projectProperties.findTransitivelyReferencingFiles(getRuntime(),
                nrSet, mainNode.getResource());

        if (nrSet.isEmpty()) {
            if (_log.isDebugEnabled()) {
                _log.debug("saved - " + mainNode + " no one cares");
            }
            return;
        }

        // Only when an editor is present and dependency validation is not
        // currently running are the referencing infos marked in memory.
        if ((_editor != null) && !_editor.isDependencyValidation()) {
            Iterator itNrSet = nrSet.iterator();
            while (itNrSet.hasNext()) {
                NodeReferenceInfo nrInfo = (NodeReferenceInfo) itNrSet.next();
                if (_log.isDebugEnabled()) {
                    _log.debug("saved - " + mainNode + " marking needs validate: "
                            + nrInfo._referencingFile
                            + " sub: "
                            + nrInfo._subReferencingPath);
                }

                // If the node is one of the ones being saved at the same time
                // do not mark.
                if ((nodesBeingSaved != null)
                        && nodesBeingSaved.contains(nrInfo._referencingFile)) {
                    continue;
                }

                nrInfo.setNeedsValidation(true);
            }
        }

        // Sort the set by referencing file, then store the needs validation
        // info once per referencing file.
        TreeSet<NodeReferenceInfo> nrTreeSet = new TreeSet<NodeReferenceInfo>();
        nrTreeSet.addAll(nrSet);

        Iterator<NodeReferenceInfo> it = nrTreeSet.iterator();
        IFile prevReferencingFile = null;
        Set<NodeReferenceInfo> nrSetToAdd = null;

        // Run through the list and compile each referencing file's set and
        // update the persistent file.
        while (it.hasNext()) {
            NodeReferenceInfo nrInfo = it.next();

            // A change of referencing file flushes the group collected so far. The last group is
            // flushed after the loop.
            if ((prevReferencingFile != null)
                    && !prevReferencingFile.equals(nrInfo._referencingFile)) {

                markNeedsValidation(prevReferencingFile, nrSetToAdd,
                        nodesBeingSaved);
                nrSetToAdd = null;
            }

            if (nrSetToAdd == null) {
                nrSetToAdd = new HashSet<NodeReferenceInfo>();
            }
            nrSetToAdd.add(nrInfo);
            prevReferencingFile = nrInfo._referencingFile;
        }

        if (nrSetToAdd != null) {
            markNeedsValidation(prevReferencingFile, nrSetToAdd, nodesBeingSaved);
        }

    }

    protected void markNeedsValidation(IFile file,
            Set<NodeReferenceInfo> nrSetToAdd, Set<IFile> nodesBeingSaved)
            throws CoreException {
        // Files being saved at the same time are skipped, since their
        // properties have just been stored.
        if ((nodesBeingSaved != null) && nodesBeingSaved.contains(file)) {
            return;
        }

        // Listeners are told of a modification only when the properties are actually written;
        // skipped files produce no notification.
        _projectProperties.setReferencedFileInfo(file, nrSetToAdd, false,
                BaseResourceProperties.NEEDS_VALIDATION);

        // Tell any resource listeners that this resource was modified.
        notifyListenersResourceModified(file);
    }

    /**
     * Tell me when a node has been closed and reloaded. You must provide the
     * newNode so we can update the dependency links. This must run on the UI
     * thread.
     */
    public void nodeReplaced(BaseMainNode oldNode, BaseMainNode newNode) {

        if (_log.isDebugEnabled()) {
            _log.debug("nodeReplaced: "
                    + " "
                    + oldNode
                    + " new: "
                    + newNode);
        }

        // Without an editor, there is no thread check.
        if ((_editor != null) && (_editor.getUiThread() != Thread.currentThread())) {
            Util.impossible("Run me only on the UI thread");
        }

        // Iterate over all the nodes in memory that refer to this
        // and fix them up now!
        List notifyList = null;

        // Keys are copied under the lock and then resolved and cloned outside it. The results are
        // written back in a second locked step, so the map is never iterated while it is being
        // changed.
        Set<NodeReferenceInfo> copySet = new LinkedHashSet<NodeReferenceInfo>();
        try {
            _lock.lock();

            copySet.addAll(_inMemoryNodeMap.keySet());
        } finally {
            _lock.unlock();
        }

        Set<NodeReferenceInfo> removeSet = new LinkedHashSet<NodeReferenceInfo>();
        Set<NodeReferenceInfo> addSet = new LinkedHashSet<NodeReferenceInfo>();

        // Loop thru all the nodes in memory and update the references that
        // we make so everything continues to work properly.
        Set<NodeReferenceInfo> set = copySet;
        Iterator it = set.iterator();
        while (it.hasNext()) {
            NodeReferenceInfo nrInfo = (NodeReferenceInfo) it.next();
            nrInfo.resolve();

            if (nrInfo._referencedFile.equals(oldNode.getResource())) {
                if (notifyList == null) {
                    notifyList = new ArrayList();
                }
                notifyList.add(nrInfo);
            }

            // Do we need a new referenced set?
            boolean needNew = false;
            boolean needNewSub = false;

            if (nrInfo._referencingFile.equals(oldNode.getResource())) {
                needNew = true;
            }

            if ((nrInfo._subReferencingPath != null)
                    && (nrInfo._subReferencing == oldNode)) {
                needNewSub = true;

                // this implies we need a new referencing!
                needNew = true;
            }

            if (needNew) {
                NodeReferenceInfo newNrInfo = (NodeReferenceInfo) nrInfo
                        .clone();

                newNrInfo._referencingFile = newNode.getResource();
                // The clone's referencing node is cleared so that it is resolved afresh rather
                // than kept from the original info.
                newNrInfo._referencing = null;

                if (needNewSub) {
                    newNrInfo._subReferencingPath = newNode
                            .getIdentifyingPath();
                    newNrInfo._subReferencing = newNode;
                }

                addSet.add(newNrInfo);
                removeSet.add(nrInfo);
            }
        }

        try {
            _lock.lock();
            // Removed first: a new info equal to an old one must not be dropped with it
            it = removeSet.iterator();
            while (it.hasNext()) {
                _inMemoryNodeMap.remove(it.next());
            }

            it = addSet.iterator();
            while (it.hasNext()) {
                NodeReferenceInfo nri = (NodeReferenceInfo) it.next();

                _inMemoryNodeMap.put(nri, nri);
            }

        } finally {
            _lock.unlock();
        }

        if (notifyList == null) {
            return;
        }

        int len = notifyList.size();
        for (int j = 0; j < len; j++) {
            NodeReferenceInfo valInfo = (NodeReferenceInfo) notifyList.get(j);

            // Each in-memory node that referenced the old node is told about the replacement, with
            // the old file first and the new one second.
            valInfo._referencing.referencedNodeMoved(oldNode.getResource(),
                    newNode != null ? newNode.getResource() : null);
        }
    }

    public void forgetMainNode(BaseMainNode node) {
        // Removes both directions, both the references this node makes and those made to it.
        removeInMemoryInfo(node, false);
    }

    public void verifyClean() {
        try {
            _lock.lock();
            _log.debug("verifyClean");
            // Util.impossible reports anything still recorded in either in-memory structure.
            if (_inMemoryReferencingNodesHash.size() != 0) {
                Util.impossible("In memory referencing hash not empty, has: "
                        + _inMemoryReferencingNodesHash.values());
            }

            if (_inMemoryNodeMap.size() != 0) {
                Util.impossible("In memory referencing list not empty, has: "
                        + _inMemoryNodeMap);
            }
        } finally {
            _lock.unlock();
        }
    }

    /**
     * Holds a queued file in a validation walk together with the path by which it was reached. The
     * path is null for the start node.
     */
    protected class NodeToProcess {
        IFile _file;
        String _pathToRequestingNode;

        NodeToProcess(IFile file, String pathToRequestingNode) {
            _file = file;
            _pathToRequestingNode = pathToRequestingNode;
        }

        @Override
        public String toString() {
            return _file + " path to req: " + _pathToRequestingNode;
        }

    }

    public int getNotificationIncarnation() {
        return _notificationIncarnation;
    }

    /**
     * Records in memory the references to and from the node whose editor is
     * opened.
     */
    protected void editorReOpened(BaseMainNode node) {
        if (_log.isDebugEnabled()) {
            _log.debug("editorReOpened: " + node.getResource());
        }

        IFile nodeFile = node.getResource();

        Set<NodeReferenceInfo> referencingNris = new LinkedHashSet<NodeReferenceInfo>();

        try {
            _lock.lock();

            // Persistent referencers are read while _lock is held, so the lookup and the interning
            // below see one in-memory state.
            try {
                _projectProperties.findTransitivelyReferencingFiles(
                        getRuntime(), referencingNris, nodeFile);
            } catch (CoreException ce) {
                Util.impossible(ce);
            }

            Set<NodeReferenceInfo> set = _inMemoryReferencingNodesHash
                    .get(nodeFile);
            if (set == null) {
                set = new LinkedHashSet<NodeReferenceInfo>();
                // The set is stored even when no referencers are found. editorOpened treats a
                // missing entry as a first open, so this empty entry makes later opens of the file
                // skip the initial persistent validation until removeInMemoryInfo drops it.
                _inMemoryReferencingNodesHash.put(nodeFile, set);
            }

            for (NodeReferenceInfo nrInfo : referencingNris) {
                // We already have an existing one, use it instead of a
                // new one
                NodeReferenceInfo existingNri = _inMemoryNodeMap.get(nrInfo);
                if (existingNri != null) {
                    set.add(existingNri);
                    continue;
                }

                set.add(nrInfo);

                _inMemoryNodeMap.put(nrInfo, nrInfo);
            }

            // Infos from earlier opens are the shared instances, so marking them here also updates
            // the sets that hold them.
            for (NodeReferenceInfo nrInfo : _inMemoryNodeMap.keySet()) {
                if (nrInfo._referencingFile.equals(nodeFile)) {
                    nrInfo._currentlyEditing = true;
                }
            }

        } finally {
            _lock.unlock();
        }

        if (_log.isDebugEnabled()) {
            _log.debug("editorOpened: found referencing (nodes): "
                    + getNodesFromNodeReferenceInfos(referencingNris));
            _log.debug("editorOpened: found referencing (nris): "
                    + Util.arrayToStringLine(referencingNris.toArray()));
        }

        // Outgoing references are added after the lock is released; updateInMemoryReferencedNodes
        // takes it on its own.
        updateInMemoryReferencedNodes(node);
    }

    // This is run each time we do an *initial* open on an editor
    protected void doValidationUponEditorOpen(BaseMainNode mainNode)
            throws CoreException {

        // Get the nodes interested in notifications for the node
        // and notify them. These are nodes that have NEEDS_VALIDATION value
        // set to true. This can happen if a editor is not open when
        // something changes.
        _log.debug("doValidationUponEditorOpen");
        List<NodeReferenceInfo> nodesToValidate = getReferencedNodesToValidateFromPersistent(mainNode);

        doValidation(nodesToValidate, mainNode, BaseExecutionStatus.ACT_OPEN);
    }

    protected void maybeCleanOutPersistentNeedsValidation(BaseMainNode mainNode)
            throws CoreException {

        if (mainNode.hasValidationWarnings()) {
            // If the node has warnings then we can't clear the 
            // persistent validation needed because if the editor
            // was closed and re-opened, we would lose the info
            // about the warnings
            return;
        }
        
        // Every persistent NEEDS_VALIDATION info returned for this file is deleted at once.
        Collection<NodeReferenceInfo> needsValList = _projectProperties
                .getReferencedFileInfo(mainNode.getResource(),
                        BaseResourceProperties.NEEDS_VALIDATION);

        _projectProperties.deleteNodeReferenceInfos(needsValList);

    }

    protected void doValidation(List<NodeReferenceInfo> nodesToValidate,
            BaseMainNode mainNode, int causingActivity) throws CoreException {

        if (nodesToValidate.size() > 0) {

            // Go in and notify each of these nodes about their references
            // We do this in a modal manner.
            final int fCausingActivity = causingActivity;

            final List<NodeReferenceInfo> fNodesToValidate = nodesToValidate;
            getRuntime().showWaitCursorWhileProgress(new Runnable() {
                public void run() {
                    List<NodeReferenceInfo> filteredNodesToValidate = new ArrayList<NodeReferenceInfo>();
                    List<NodeReferenceInfo> filteredElemNodesToValidate = new ArrayList<NodeReferenceInfo>();

                    if (_log.isDebugEnabled()) {
                        _log.debug("doValidation: main: " + mainNode
                                + " nodes: "
                                + fNodesToValidate.size());
                    }

                    // Deferred save mode and dependency validation are both ended in the finally
                    // block below, in reverse order of starting, even if a node's validation
                    // throws.
                    try {
                        // We want to defer saves until all of this is done
                        getRuntime().startDeferredSaveMode(AppRuntime.SAVE_IF_NOT_READ_ONLY);
                        getRuntime().startDependencyValidation();

                        int len = fNodesToValidate.size();
                        for (int i = 0; i < len; i++) {
                            NodeReferenceInfo nrInfo = fNodesToValidate
                                    .get(i);

                            // Do initial pass on main nodes - nodes do not
                            // necessarily exist for the referencing
                            // node.
                            BaseNode nodeToValidate = nrInfo.getNodeToValidate();
                            // A referencing node that cannot be obtained is left out of the first
                            // and third passes.
                            if (nodeToValidate == null) {
                                continue;
                            }

                            // If we self reference and this is an element
                            // or attribute, do not validate here.
                            // Validating ourself will be done later.
                            if (((nrInfo._pathInMainNode != null) && (nodeToValidate
                                    .getMainNode() == mainNode))
                                    || ((fCausingActivity == BaseExecutionStatus.ACT_OPEN)
                                            && (nodeToValidate == mainNode))) {
                                // ACT_OPEN is the activity doValidationUponEditorOpen passes.
                                // Only then is the main node itself skipped.
                                continue;
                            }

                            // Here's where we actually notify the node that it
                            // may need to look at the referenced file
                            nodeToValidate.referencedNodeModified(nrInfo
                                    ._referencedFile);
                            filteredNodesToValidate.add(nrInfo);
                        }

                        // Second pass thru the sub nodes - now the main nodes
                        // have been notified and they could create or modify
                        // their element and attribute sub nodes.
                        int validateCount = nodesToValidate.size();
                        for (int i = 0; i < validateCount; i++) {
                            NodeReferenceInfo nrInfo = nodesToValidate
                                    .get(i);

                            // We do the 2nd pass only thru the sub nodes
                            if (nrInfo._pathInMainNode != null) {
                                BaseNode nodeToValidate = mainNode
                                        .findReferencingNode(nrInfo
                                                ._pathInMainNode);

                                // Only infos that pass this check reach the fourth pass, so that
                                // pass always finds a non-null node for the same path.
                                if ((nodeToValidate != null)
                                        && (fCausingActivity != BaseExecutionStatus.ACT_OPEN
                                                || (nodeToValidate != mainNode))) {
                                    nodeToValidate
                                            .referencedNodeModified(nrInfo
                                                    ._referencedFile);
                                    filteredElemNodesToValidate.add(nrInfo);
                                }
                            }
                        }

                        // Third pass - validate the main nodes
                        int filteredCount = filteredNodesToValidate.size();
                        // Only infos that passed the first loop are listed here, so
                        // getNodeToValidate returned non-null for each of them.
                        for (int i = 0; i < filteredCount; i++) {
                            NodeReferenceInfo nrInfo = filteredNodesToValidate
                                    .get(i);
                            BaseNode nodeToValidate = nrInfo.getNodeToValidate();

                            getRuntime().getModalProgressMonitor()
                                    .subTask(
                                            nodeToValidate
                                                    .getIdentifyingPath());

                            if (_log.isDebugEnabled()) {
                                _log.debug("doValidation: " + mainNode
                                        + " validating: "
                                        + nrInfo);
                            }
                            nodeToValidate.uiValidate(
                                    BaseNode.VAL_UPDATE_GUI,
                                    mainNode, fCausingActivity);

                            nrInfo.setNeedsValidation(false);
                        }

                        // Then validate the sub nodes
                        int elemCount = filteredElemNodesToValidate.size();
                        for (int i = 0; i < elemCount; i++) {
                            NodeReferenceInfo nrInfo = filteredElemNodesToValidate
                                    .get(i);
                            BaseNode nodeToValidate = mainNode
                                    .findReferencingNode(nrInfo
                                            ._pathInMainNode);

                            getRuntime().getModalProgressMonitor()
                                    .subTask(
                                            nodeToValidate
                                                    .getIdentifyingPath());

                            if (_log.isDebugEnabled()) {
                                _log.debug("doValidation: " + mainNode
                                        + " validating (2nd pass): "
                                        + nrInfo._pathInMainNode);
                            }

                            nodeToValidate.uiValidate(BaseNode.VAL_UPDATE_GUI,
                                    mainNode, fCausingActivity);
                            nrInfo.setNeedsValidation(false);
                        }

                    } finally {
                        getRuntime().endDependencyValidation();
                        getRuntime()
                                .endDeferredSaveMode(
                                        getRuntime()
                                                .getModalProgressMonitor());
                    }
                }

            }, Messages.DependencyManager_ValidatingChangesOther,
                    AppCommon.WAIT_DEPENDENCY_VALIDATION);
        }

    }

    /**
     * When there is no requesting path, the stored sub path is used as is. When there is one, the
     * sub path's first component is replaced by the requesting path. For a one-component sub path,
     * the result is just the requesting path. For a three-component one, it is the requesting path
     * followed by the last two components from PathUtils.
     */
    protected String calcPathInMainNode(NodeToProcess fileToProcess,
            NodeReferenceInfo nrInfo) {
        if (fileToProcess._pathToRequestingNode == null) {
            // We take it directly from the file.
            return nrInfo._subReferencingPath;
        }

        // We need to build a path upwards from the path to the
        // requesting node
        int compCount = PathUtils.getPathComponentCount(nrInfo
                ._subReferencingPath);

        // There is only one component, so we use the path directly.
        if (compCount == 1) {
            return fileToProcess._pathToRequestingNode;
        }

        // We just get the tail
        return fileToProcess._pathToRequestingNode
                + PathUtils.getLastComponents(compCount - 1,
                        nrInfo._subReferencingPath);
    }

    protected void processNodeReferenceToValidate(NodeToProcess fileToProcess,
            Queue nodesToProcess, NodeReferenceInfo nrInfo,
            List nodesToValidate, Set processedNodes) {

        String pathInMainNode = null;

        // path to main node is typically null, but can be set,
        // if we got
        // to this node from another node.
        if (nrInfo._subReferencingPath != null) {
            pathInMainNode = calcPathInMainNode(fileToProcess, nrInfo);
        }

        if (nrInfo.isNeedsValidation()) {
            // This needs validation - so add it to the list
            // Make a copy since this guy sticks around in memory
            nrInfo = (NodeReferenceInfo) nrInfo.clone();
            nrInfo._pathInMainNode = pathInMainNode;

            nodesToValidate.add(nrInfo);
            if (_log.isDebugEnabled()) {
                _log.debug("validateOpenReferencingNodes:  adding: "
                        + nrInfo);
            }

        }

        // Only the traversal is deduplicated. An info needing validation is listed even when its
        // referenced file was already visited, while that file is enqueued once. processedNodes is
        // seeded with the start file, so a reference back to it ends there.
        if (processedNodes.contains(nrInfo._referencedFile)) {
            // Already done
            return;
        }

        processedNodes.add(nrInfo._referencedFile);
        nodesToProcess
                .enqueue(new NodeToProcess(nrInfo._referencedFile,
                        pathInMainNode));
    }

    /**
     * Finds, from the persistent information, the references that need
     * validation starting from the given node. Returns a list of
     * NodeReferenceInfo.
     */
    public List<NodeReferenceInfo> getReferencedNodesToValidateFromPersistent(
            BaseMainNode mainNode) throws CoreException {

        // The walk is breadth-first from the main node's file, enqueueing each info's referenced
        // file. The list is reversed before return, so infos found deeper come first. If one info
        // is found at depth one and one at depth two, the walk yields them in that order and
        // validation receives the depth-two info first.
        IFile mainNodeFile = mainNode.getResource();
        if (_log.isDebugEnabled()) {
            _log.debug("getReferencedNodesToValidateFromPersistent:  "
                    + mainNodeFile);
        }

        List nodesToValidate = new ArrayList();

        Set processedNodes = new HashSet();

        processedNodes.add(mainNodeFile);

        Queue nodesToProcess = new Queue();
        nodesToProcess.enqueue(new NodeToProcess(mainNodeFile, null));

        while (!nodesToProcess.isEmpty()) {
            NodeToProcess fileToProcess = (NodeToProcess) nodesToProcess
                    .dequeue();

            // Get the nodes interested in notifications for the node
            // and notify the needsvalidation set
            Collection<NodeReferenceInfo> needsValList = _projectProperties
                    .getReferencedFileInfo(fileToProcess._file,
                            BaseResourceProperties.NEEDS_VALIDATION);
            Iterator it = needsValList.iterator();
            while (it.hasNext()) {
                NodeReferenceInfo nrInfo = (NodeReferenceInfo) it.next();

                // Everything stored under NEEDS_VALIDATION is treated as needing it. The flag is
                // set so that the shared filter in processNodeReferenceToValidate keeps these
                // infos.
                nrInfo.setNeedsValidation(true);
                processNodeReferenceToValidate(fileToProcess, nodesToProcess,
                        nrInfo, nodesToValidate, processedNodes);
            }

        }

        // Validate from the bottom up
        Collections.reverse(nodesToValidate);

        if (_log.isDebugEnabled()) {
            _log.debug("getReferencedNodesToValidateFromPersistent:  "
                    + "toValidate (nodes): "
                    + Util.arrayToStringLine(getNodesFromNodeReferenceInfos(
                            nodesToValidate).toArray()));
            _log.debug("getReferencedNodesToValidateFromPersistent:  "
                    + "toValidate: "
                    + Util.arrayToStringLine(nodesToValidate.toArray()));
        }

        return nodesToValidate;
    }

    /**
     * Finds, from the in memory information, the references that need
     * validation starting from the given node. Returns a list of
     * NodeReferenceInfo.
     */
    protected List<NodeReferenceInfo> getReferencedNodesToValidateFromMemory(
            BaseMainNode mainNode) {

        // This follows in-memory infos from referencing file to referenced file, starting at the
        // main node's file. Like the persistent walk, it reverses the list so the deepest
        // references are validated first.
        IFile mainNodeFile = mainNode.getResource();

        if (_log.isDebugEnabled()) {
            _log.debug("getReferencedNodesToValidateFromMemory:  "
                    + mainNodeFile);
        }
        List<NodeReferenceInfo> nodesToValidate = new ArrayList<NodeReferenceInfo>();

        Set processedNodes = new HashSet();

        processedNodes.add(mainNodeFile);

        Queue nodesToProcess = new Queue();

        // Copy the in memory set under the lock
        Set<NodeReferenceInfo> inMemorySetCopy = new HashSet<NodeReferenceInfo>();
        // The snapshot is taken under the lock and then scanned in full once per dequeued file.
        // The walk costs files visited times infos in memory, without holding the lock.
        try {
            _lock.lock();
            inMemorySetCopy.addAll(_inMemoryNodeMap.keySet());
        } finally {
            _lock.unlock();
        }

        nodesToProcess.enqueue(new NodeToProcess(mainNodeFile, null));

        while (!nodesToProcess.isEmpty()) {
            NodeToProcess fileToProcess = (NodeToProcess) nodesToProcess
                    .dequeue();

            // See if there is anybody in memory that cares
            Set<NodeReferenceInfo> needsValList = inMemorySetCopy;
            Iterator it = needsValList.iterator();
            while (it.hasNext()) {
                NodeReferenceInfo nrInfo = (NodeReferenceInfo) it.next();

                // Just ignore the ones we aren't interested in
                if (!nrInfo._referencingFile.equals(
                        fileToProcess._file)) {
                    continue;
                }

                processNodeReferenceToValidate(fileToProcess, nodesToProcess,
                        nrInfo, nodesToValidate, processedNodes);
            }

        }

        // Validate from the bottom up
        Collections.reverse(nodesToValidate);

        if (_log.isDebugEnabled()) {
            _log.debug("getReferencedNodesToValidateFromMemory:  "
                    + "toValidate (nodes): "
                    + Util.arrayToStringLine(getNodesFromNodeReferenceInfos(
                            nodesToValidate).toArray()));
            _log.debug("getReferencedNodesToValidateFromMemory:  "
                    + "toValidate: "
                    + Util.arrayToStringLine(nodesToValidate.toArray()));
        }

        return nodesToValidate;
    }

    // Just for debugging
    protected List getNodesFromNodeReferenceInfos(
            Collection<NodeReferenceInfo> nrInfos) {
        Iterator<NodeReferenceInfo> it = nrInfos.iterator();
        List actualNodes = new ArrayList();
        while (it.hasNext()) {
            actualNodes.add(it.next().getNodeToValidate());
        }
        return actualNodes;
    }

    protected void checkProjectVersion(final IProject project) {
        if (_projectProperties.isProjectCurrent(project)) {
            // Everything is fine!
            return;
        }

        // Rebuild the dependency information modally
        getRuntime().showWaitCursorWhileProgress(new Runnable() {

            public void run() {
                getRuntime().calculateAndSavePersistentProps(
                        project,
                        getRuntime()
                                .getModalProgressMonitor(),
                        Messages.DependencyManager_RebuildMetaData);

            }
        }, Messages.DependencyManager_RebuildMetaData);
    }

    // For the given node info, update all the paths so no more references
    // to the old file
    protected void nodeResourceMoved(IFile newResource, IFile oldResource) {

        try {
            _lock.lock();

            if (_log.isDebugEnabled()) {
                _log.debug("nodeResourceMoved: "
                        + " "
                        + newResource
                        + " oldResource: "
                        + oldResource);
            }

            /*
             * Keyed by the referenced file
             */
            Set<NodeReferenceInfo> set = _inMemoryReferencingNodesHash
                    .get(oldResource);
            // The referencer set moves to the new key before the contents of all sets are
            // rewritten.
            if (set != null) {
                _inMemoryReferencingNodesHash.remove(oldResource);
                _inMemoryReferencingNodesHash.put(newResource, set);
            }

            /*
             * The infos within each set
             */
            Iterator keys = _inMemoryReferencingNodesHash.keySet().iterator();
            while (keys.hasNext()) {
                // Sets are changed in place while the keys are iterated. The key set itself is not
                // altered in this loop.
                set = _inMemoryReferencingNodesHash.get(keys.next());
                List<NodeReferenceInfo> toAdd = moveResourceOnList(set,
                        newResource, oldResource);
                set.addAll(toAdd);
            }

            /*
             * The main list
             */
            List<NodeReferenceInfo> toAdd = moveResourceOnList(
                    _inMemoryNodeMap.keySet(), newResource, oldResource);
            Iterator<NodeReferenceInfo> it = toAdd.iterator();
            while (it.hasNext()) {
                NodeReferenceInfo nrInfo = it.next();
                _inMemoryNodeMap.put(nrInfo, nrInfo);
            }
        } finally {
            _lock.unlock();
        }
    }

    private List<NodeReferenceInfo> moveResourceOnList(
            Set<NodeReferenceInfo> set, IFile newResource, IFile oldResource) {
        List newOnes = new ArrayList();

        Iterator<NodeReferenceInfo> it = set.iterator();
        while (it.hasNext()) {
            NodeReferenceInfo nrInfo = it.next();
            if (nrInfo._referencedFile.equals(oldResource)) {
                NodeReferenceInfo newNrInfo = (NodeReferenceInfo) nrInfo
                        .clone();
                newNrInfo._referencedFile = newResource;
                // Removal goes through the iterator, and the replacements are returned rather than
                // added here, because adding to the set during the loop would break the iteration.
                // Callers must put the returned infos back themselves.
                it.remove();
                newOnes.add(newNrInfo);
            }
        }
        return newOnes;
    }

    protected void findTransitivelyReferencingFiles(AppRuntime runtime,
            Set<NodeReferenceInfo> allReferencingFiles, IFile file)
            throws CoreException {
        _projectProperties.findTransitivelyReferencingFiles(runtime,
                allReferencingFiles, file);
    }

    protected void flushReferencingNodes(BaseMainNode referencedNode) {

        if (_log.isDebugEnabled()) {
            _log.debug("flushReferencingNodes - refed: "
                    + referencedNode);
        }

        AppRuntime runtime = getRuntime();
        if (runtime == null) {
            return;
        }

        // Only in-memory referencers are flushed. Files known only from persistent data are left
        // alone here.
        Set<NodeReferenceInfo> nodeSet = getTransitivelyReferencingNodes(referencedNode);

        Iterator<NodeReferenceInfo> it = nodeSet.iterator();
        while (it.hasNext()) {
            BaseMainNode refingNode = it.next()._referencing;

            if (_log.isDebugEnabled()) {
                _log.debug("flushReferencingNodes - flushing (refing): "
                        + refingNode);
            }

            // Close any open editor, asking the user to save.
            if (_editor != null) {
                if (_editor.findOpenEditor(refingNode) != null) {
                    // _testDeleteDependencySave selects how an open editor is closed. 0 asks the
                    // user, TEST_NO_SAVE closes without saving, and TEST_SAVE saves first. Any
                    // other value leaves the editor open.
                    switch (_testDeleteDependencySave) {
                        case 0:
                            if (_log.isDebugEnabled()) {
                                _log.debug("flushReferencingNodes - normal - ask user");
                            }
                            _editor.closeMainNode(refingNode, true);
                            break;

                        case TEST_NO_SAVE:
                            if (_log.isDebugEnabled()) {
                                _log.debug("flushReferencingNodes - TEST NO SAVE");
                            }
                            _editor.closeMainNode(refingNode, false);
                            break;

                        case TEST_SAVE:
                            if (_log.isDebugEnabled()) {
                                _log.debug("flushReferencingNodes - TEST SAVE");
                            }
                            refingNode.doSave(0);
                            _editor.closeMainNode(refingNode, true);
                            break;

                        default:
                            break;
                    }
                }
            }

            if (refingNode.isDeleted()) {
                // If it has been deleted by the editor, don't try
                // to delete again.
                continue;
            }

            // A self reference is not forgotten here
            if (refingNode != referencedNode) {
                // When called from processChangeRemoved, the referenced node has already been
                // forgotten through forgetResource.
                runtime.forgetMainNode(refingNode);
            }
        }

    }

    /**
     * This is the main entry point to finding all of the nodes that are
     * transitively "interested" in this node. "interesting" being that if you
     * change the node, it *may* have an effect on the interested node.
     */
    protected Set<NodeReferenceInfo> getTransitivelyReferencingNodes(
            BaseMainNode referencedNode) {

        Set<NodeReferenceInfo> nodeSet = new HashSet<NodeReferenceInfo>();
        findTransitivelyReferencingNodes(nodeSet, referencedNode);
        return nodeSet;
    }

    protected void findTransitivelyReferencingNodes(
            Set<NodeReferenceInfo> nodeSet, BaseMainNode referencedNode) {

        Set<NodeReferenceInfo> depSet = getReferencingNodes(referencedNode);
        if (depSet == null) {
            return;
        }

        Iterator it = depSet.iterator();
        while (it.hasNext()) {
            NodeReferenceInfo nrInfo = (NodeReferenceInfo) it.next();

            // get the node if resolved
            nrInfo.resolve();

            BaseMainNode depNode = nrInfo._referencing;
            if (depNode == null) {
                continue;
            }

            // Membership is by info, so cycles end. Infos whose referencing node cannot be
            // resolved are neither added nor followed. Recursion depth grows with the length of
            // the reference chain.
            if (!nodeSet.contains(nrInfo)) {
                nodeSet.add(nrInfo);

                findTransitivelyReferencingNodes(nodeSet, depNode);
            }
        }
    }

    protected Set<NodeReferenceInfo> getReferencingNodes(
            BaseMainNode referencedNode) {
        try {
            _lock.lock();

            if (_inMemoryReferencingNodesHash == null) {
                return null;
            }

            if ((referencedNode == null)
                    || (referencedNode.getResource() == null)) {
                return null;
            }

            // Copy out the set because if we process a node, we may
            // modify this set.
            Set<NodeReferenceInfo> set = _inMemoryReferencingNodesHash
                    .get(referencedNode.getResource());

            // Returns null, not an empty set, when nothing is recorded or the node has no
            // resource; callers must check.
            if (set == null) {
                return set;
            }

            Set<NodeReferenceInfo> copySet = new LinkedHashSet<NodeReferenceInfo>();
            copySet.addAll(set);
            return copySet;
        } finally {
            _lock.unlock();
        }
    }

    private void removeInMemoryInfo(BaseMainNode mainNode, boolean referencedOnly) {

        try {
            _lock.lock();

            if (_log.isDebugEnabled()) {
                _log.debug("removeInMemoryInfo:  "
                        + mainNode);
            }

            // Loop through all the sets removing the ones that match.
            removeFromInMemorySet(_inMemoryNodeMap.keySet(), mainNode,
                    referencedOnly);

            Collection sets = _inMemoryReferencingNodesHash.values();
            Iterator<Set> iter = sets.iterator();
            while (iter.hasNext()) {
                Set<NodeReferenceInfo> set = iter.next();
                removeFromInMemorySet(set, mainNode, referencedOnly);

                // If the set is empty, remove it
                if (set.size() == 0) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("removeInMemoryInfo - removing list for: "
                                + mainNode);
                    }
                    // Dropping the empty set means the next editorOpened for that file counts as
                    // an initial open again, and persistent needs-validation info is re-read.
                    iter.remove();
                }
            }
        } finally {
            _lock.unlock();
        }
    }

    private void removeFromInMemorySet(Set<NodeReferenceInfo> inMemoryNodeSet,
            BaseMainNode childNode, boolean referencedOnly) {

        try {
            // The lock is reentrant, so taking it again while removeInMemoryInfo holds it does not
            // block.
            _lock.lock();

            Iterator<NodeReferenceInfo> it = inMemoryNodeSet.iterator();
            while (it.hasNext()) {
                NodeReferenceInfo nrInfo = it.next();

                // With referencedOnly set, only infos whose referencing file is this node's file
                // are removed. The references this node makes are dropped, while references to it
                // stay. With the flag clear, both directions go.
                if (nrInfo._referencingFile.equals(childNode.getResource())
                        || (!referencedOnly && nrInfo._referencedFile
                                .equals(childNode.getResource()))) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("removeFromInMemorySet: refed: "
                                + nrInfo._referencedFile + " refIng: "
                                + nrInfo._referencingFile);
                    }
                    it.remove();
                }
            }

        } finally {
            _lock.unlock();
        }
    }

    // Used by editorReOpened(). Records in memory the nodes that this one
    // references.
    protected void updateInMemoryReferencedNodes(BaseMainNode node) {
        if (_log.isDebugEnabled()) {
            _log.debug("updateInMemoryReferencedNodes: " + node);
        }

        Set refedNodes = new LinkedHashSet();
        // Referenced nodes are gathered before the lock is taken. Only the map updates run under
        // it.
        node.getReferencedNodes(refedNodes, true);

        try {
            _lock.lock();

            Iterator it = refedNodes.iterator();
            while (it.hasNext()) {
                Object obj = it.next();

                NodeReferenceInfo nrInfo = NodeReferenceInfo
                        .createNodeReferenceInfo(obj, node.getResource());

                // Keyed by the referenced file
                Set<NodeReferenceInfo> set = _inMemoryReferencingNodesHash
                        .get(nrInfo._referencedFile);
                if (set == null) {
                    set = new LinkedHashSet<NodeReferenceInfo>();
                    _inMemoryReferencingNodesHash.put(
                            nrInfo._referencedFile, set);
                }

                // Each outgoing reference is registered both under its referenced file and in
                // _inMemoryNodeMap, marked as being edited because this node is open.
                nrInfo._currentlyEditing = true;
                set.add(nrInfo);

                _inMemoryNodeMap.put(nrInfo, nrInfo);

                if (_log.isDebugEnabled()) {
                    _log.debug("updateInMemoryReferencedNodes: "
                            + node + " referencing: " + nrInfo);
                }
            }

        } finally {
            _lock.unlock();
        }

    }

    protected void processChangeRemoved(AppRuntime runtime, Change c)
            throws CoreException {

        if (_log.isDebugEnabled()) {
            _log.debug("processChangeRemoved: " + c);
        }

        // The node returned by forgetResource is used to flush its in-memory referencers. The
        // persistent entries for the file are deleted last.
        BaseMainNode node = runtime.forgetResource(c._file);

        if (node != null) {
            flushReferencingNodes(node);
        }

        // Delete from our cache
        _projectProperties.deleteFile(c._file);

    }

    protected void processChangeMoved(AppRuntime runtime, Change c,
            IProgressMonitor monitor) {

        if (_log.isDebugEnabled()) {
            _log.debug("processChangeMoved: " + c);
        }
        IFile notifyFile = null;
        IFile oldFile = null;
        if ((c._kind == IResourceDelta.REMOVED) && (c._movedTo != null)) {
            notifyFile = runtime.getWorkspaceRoot().getFile(c._movedTo);
            oldFile = c._file;

            // In-memory infos are rewritten to the new file before the editor is told, so anything
            // looked up during nodeMoved already sees the new path.
            nodeResourceMoved(notifyFile, oldFile);

            BaseMainNode node = runtime.findMainNode(oldFile);
            if (node == null) {
                return;
            }

            if (_editor != null) {
                _editor.nodeMoved(node, notifyFile);
            }

            // Do not use node here - it may have changed identity!
            node = runtime.findMainNode(notifyFile);
            if (node == null) {
                return;
            }
            // Dirty state is read before nodeMovedOrCopied. modified(0) is called only when the
            // node was clean at that point.
            boolean dirty = node.isDirty();
            node.nodeMovedOrCopied(oldFile, false);
            if (!dirty) {
                node.modified(0);
            }
        }
    }

    /**
     * Visit the referencing files
     */
    protected void processChangeRefFile(AppRuntime runtime, Change c,
            IFile referencingFile, Set<IFile> notifiedFiles,
            IProgressMonitor monitor) throws CoreException {

        if (_log.isDebugEnabled()) {
            _log.debug("processChangeRefFile:  " + c + " referencing file: "
                    + referencingFile);
        }

        // The file is marked before it is looked up. A file that cannot be loaded, or that is
        // reached again through a cycle, is not visited twice for the same change.
        notifiedFiles.add(referencingFile);

        BaseMainNode referencingNode = runtime.findMainNode(referencingFile,
                null, AppRuntime.FOR_DEPENDENCY | AppRuntime.SUPPRESS_ERROR_DIALOG);

        if (referencingNode == null) {
            if (_log.isDebugEnabled()) {
                _log.debug("processChangeRefFile:  " + referencingFile
                        + " not found");
            }
            return;
        }

        switch (c._kind) {
            case IResourceDelta.CHANGED:
                break;

            case IResourceDelta.ADDED:
                break;

            case IResourceDelta.REMOVED:
                IFile movedTo = null;
                if (c._movedTo != null) {
                    // findMember yields null when nothing exists at the destination, and
                    // referencedNodeMoved then receives null as the new file.
                    movedTo = (IFile) (runtime.getWorkspaceRoot().findMember(c._movedTo));
                }

                boolean dirty = referencingNode.isDirty();

                boolean doRefs = false;
                // The return value decides whether this file's own referencers are notified in
                // turn.
                doRefs = referencingNode.referencedNodeMoved(c._file, movedTo);

                if (!dirty) {
                    referencingNode.modified(0);
                }

                // Follow the transitive references
                if (doRefs) {
                    notifyReferencingResources(referencingFile, c,
                            notifiedFiles, monitor);
                }

                break;
        }
    }

    protected void notifyReferencingResources(IFile file, Change c,
            Set<IFile> notifiedFiles, IProgressMonitor monitor)
            throws CoreException {

        if (_log.isDebugEnabled()) {
            _log.debug("notifyReferencingResources. Change: " + c);
        }

        AppRuntime runtime = getRuntime();

        // Hook for testing
        if (_testNotifyReferencingResources != null) {
            _testNotifyReferencingResources.add(file);
        }

        // Get the list of nodes that are interested in this file and notify
        // them.
        Set<NodeReferenceInfo> referencingFiles = _projectProperties
                .getReferencingFilesInfoSet(file);

        if (referencingFiles != null) {
            Iterator<NodeReferenceInfo> refIt = referencingFiles.iterator();
            while (refIt.hasNext()) {
                NodeReferenceInfo nrInfo = refIt.next();

                IFile referencingFile = nrInfo._referencingFile;

                // notifiedFiles is shared across the whole recursion for one change, so each
                // referencing file is processed at most once per change.
                if (notifiedFiles.contains(referencingFile)) {
                    continue;
                }

                // Skip a file referencing itself
                if (referencingFile.equals(file)) {
                    continue;
                }

                // Notify the referencing resource
                processChangeRefFile(runtime, c, referencingFile,
                        notifiedFiles, monitor);
            }
        }

    }

    protected void processChanges(AppRuntime runtime) throws CoreException {

        if (_log.isDebugEnabled()) {
            _log.debug("processChanges");
        }

        // The job must have a separate copy because the main change
        // list can change out from under it.
        List copyOfChanges = new ArrayList();
        int len = _changes.size();
        for (int i = 0; i < len; i++) {
            Change c = _changes.get(i);
            copyOfChanges.add(c);
        }

        // Cleared so the visitor cannot add to the copied batch. resourceChanged builds a new list
        // for the next event.
        _changes = null;

        // The basic execution - just run through the list of changes
        // and apply them.
        final int inc = _notificationIncarnation;
        RunnableWithProgressMonitor run = new RunnableWithProgressMonitor() {

            AppRuntime _jobRuntime;

            {
                // The runtime is captured when the runnable is created, not when it runs. The
                // check below drops the work if the runtime has changed since then.
                _jobRuntime = getRuntime();
            }

            public void run(IProgressMonitor monitor) {
                if (_log.isDebugEnabled()) {
                    _log.debug("processChange: (job) START: " + inc);
                    _projectProperties.dumpMaps();
                }

                if (_disposed) {
                    return;
                }

                // If we have a new runtime, just drop the notification, since
                // everything
                // has changed out from under us
                AppRuntime nowRuntime = getRuntime();
                if ((nowRuntime == null) || nowRuntime.isClosed()
                        || (_jobRuntime != nowRuntime)) {
                    return;
                }

                // The context class loader is switched to this class's loader for the duration and
                // restored in the finally block.
                ClassLoader saveCl = Thread.currentThread()
                        .getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(
                            getClass().getClassLoader());

                    // Lock checking and deferred save mode are undone in the finally block, so an
                    // exception in one change does not leave them set.
                    nowRuntime.disableLockCheck();

                    nowRuntime
                            .startDeferredSaveMode(AppRuntime.SAVE_ONLY_IF_RESOURCE_EXISTS);

                    Iterator<Change> it = copyOfChanges.iterator();
                    while (it.hasNext()) {
                        Change c = it.next();

                        if (_log.isDebugEnabled()) {
                            _log.debug("processChange: (job) " + c);
                        }

                        switch (c._kind) {
                            case IResourceDelta.CHANGED:
                                break;

                            case IResourceDelta.ADDED:
                                break;

                            case IResourceDelta.REMOVED:
                                // If the project is closed, we don't send
                                // notifications
                                if (!c._closedProject) {
                                    Set<IFile> notifiedFiles = new HashSet<IFile>();
                                    notifyReferencingResources(c._file, c,
                                            notifiedFiles, monitor);
                                } else {
                                    _log.debug("processChange: (job) - project closed - skipping notifications");
                                }

                                if (c._movedTo == null) {
                                    processChangeRemoved(runtime, c);

                                } else {
                                    processChangeMoved(runtime, c, monitor);
                                }
                                break;
                        }

                        // Listeners are told about every change after its own processing.
                        // notifyListenerResourceChange acts only on REMOVED changes.
                        notifyListenersResourceChanged(c);

                    }

                    if (_log.isDebugEnabled()) {
                        _log.debug("processChange: (job) END: " + inc);
                        _projectProperties.dumpMaps();
                    }
                } catch (Exception ex) {
                    // The changes after the failing one are not processed
                    _log.error("processChange: (job) exception: " + inc, ex);
                } finally {
                    Thread.currentThread().setContextClassLoader(saveCl);
                    nowRuntime.endDeferredSaveMode(monitor);
                    nowRuntime.enableLockCheck();
                }
            }
        };
        // With an editor, the work runs as a scheduled UI job. Without one, it runs synchronously
        // in this thread with a null monitor, so the changes are applied before resourceChanged
        // returns.
        if (_editor != null) {
            Job job = _editor.getUIJob(
                    "Dependency Notification - Deletions/Changes", run); //$NON-NLS-1$
            if (_log.isDebugEnabled()) {
                _log.debug("processChanges: (schedule) inc: "
                        + _notificationIncarnation + " changes: "
                        + copyOfChanges);
            }
            job.schedule();
        } else {
            // Run in this thread
            run.run(null);
        }
    }

    protected boolean doProject(IProject project) throws CoreException {
        // isAccessible is tested first because hasNature throws CoreException on a project that
        // does not exist or is closed. Only open projects reach that call. An existing read-only
        // project is refused as well.
        if (!project.isAccessible() || (project.exists() && ResourceHelper
                .isReadOnly(project))) {
            // Can't do anything with properties if the project is closed
            // or if the project is read-only
            return false;
        }
        if ((_projectNature != null) && !project.hasNature(_projectNature)) {
            // This isn't our project type
            return false;
        }

        return true;
    }

    /**
     * Schedules one background job that restores properties for the projects queued by the
     * visitor, keeping only those doProject accepts. Nothing is scheduled when none remain.
     */
    protected void startRestorePropertiesJob() throws CoreException {

        List<IProject> localProjectsToRestore = new ArrayList();

        // We need to know if any projects have become available
        // and re-read all of their properties.
        Iterator<IProject> it = _projectsToRestoreProps.iterator();
        while (it.hasNext()) {
            IProject project = it.next();

            // Is this a project we are interested in?
            if (!doProject(project)) {
                continue;
            }

            if (_log.isDebugEnabled()) {
                _log.debug("restoreProperties: (schedule) " + project);
            }

            localProjectsToRestore.add(project);
        }

        if (localProjectsToRestore.size() == 0) {
            return;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("restoreProperties: (scheduling)");
        }

        Job job = new Job(Messages.DependencyManager_RestorePersistentProperties) {

            // Needed to determine if we have a new runtime, in which case
            // the work is dropped.
            AppRuntime _jobRuntime;

            {
                _jobRuntime = getRuntime();
            }

            public IStatus run(IProgressMonitor monitor) {
                // If we have a new runtime, just drop the notification, since
                // everything
                // has changed.
                AppRuntime nowRuntime = getRuntime();
                if ((nowRuntime == null) || nowRuntime.isClosed()
                        || (_jobRuntime != nowRuntime)) {
                    return Status.OK_STATUS;
                }

                if (_log.isDebugEnabled()) {
                    _log.debug("restoreProperties: (run)");
                }

                Iterator it = localProjectsToRestore.iterator();
                while (it.hasNext()) {
                    IProject project = (IProject) it.next();
                    // A failure on one project is logged, and the loop moves on to the next.
                    try {
                        _projectProperties.restoreProperties(project,
                                getRuntime(), false);
                    } catch (Exception ex) {
                        _log.warn("Unexpected error restoring properties", ex);
                    }
                }

                if (_log.isDebugEnabled()) {
                    _log.debug("restoreProperties:  (end)");
                }

                return Status.OK_STATUS;
            }
        };

        int delay = (localProjectsToRestore.size() == 0) ? SAVE_PROPERTIES_DELAY : 0;

        job.schedule(delay);
    }

    /**
     * For debug.
     */
    public static String eventToString(IResourceChangeEvent event) {
        StringBuffer sb = new StringBuffer();

        if (event.getResource() != null) {
            sb.append(event.getResource().toString());
        }

        int eventType = event.getType();

        if ((eventType & IResourceChangeEvent.PRE_BUILD) != 0) {
            sb.append(" PRE_BUILD"); //$NON-NLS-1$
        }

        if ((eventType & IResourceChangeEvent.POST_CHANGE) != 0) {
            sb.append(" POST_CHANGE"); //$NON-NLS-1$
        }

        if ((eventType & IResourceChangeEvent.PRE_CLOSE) != 0) {
            sb.append(" PRE_CLOSE"); //$NON-NLS-1$
        }

        if ((eventType & IResourceChangeEvent.PRE_DELETE) != 0) {
            sb.append(" PRE_DELETE"); //$NON-NLS-1$
        }

        if (event.getDelta() != null) {
            sb.append(" delta: "); //$NON-NLS-1$

            // The cast to the internal ResourceDelta is needed for toDeepDebugString. This output
            // is used only for debug logging.
            sb.append(((ResourceDelta) event.getDelta()).toDeepDebugString());
        }
        return sb.toString();
    }

    public void addResourceListener(BaseResourceListener resourceListener) {
        // The list is created on the first add. Until then, every notify method returns at once
        // and removeResourceListener returns false.
        if (_resourceListeners == null) {
            _resourceListeners = new ArrayList<BaseResourceListener>();
        }
        _resourceListeners.add(resourceListener);
    }

    public boolean removeResourceListener(BaseResourceListener resourceListener) {
        if (_resourceListeners == null) {
            return false;
        }
        return _resourceListeners.remove(resourceListener);

    }

    public void notifyListenersResourceChanged(Change c) {
        if (_resourceListeners == null) {
            return;
        }

        _resourceListeners.forEach(l -> notifyListenerResourceChange(l, c));
    }

    public void notifyListenerResourceChange(BaseResourceListener l, Change c) {
        if (c._kind == IResourceDelta.REMOVED) {
            if (c._movedTo == null) {
                l.deleted(c._file.getFullPath());
            } else {
                // moved receives the original path first, then the destination.
                l.moved(c._file.getFullPath(), c._movedTo);
            }
        }
    }

    public void notifyListenersResourcesImported(IProject project,
            Set<IPath> importedSet) {
        if (_resourceListeners == null) {
            return;
        }
        // Each imported set is passed to every listener together with its project.
        _resourceListeners.forEach(l -> l.imported(project, importedSet));

    }

    public void notifyListenersResourceModified(IFile file) {
        if (_resourceListeners == null) {
            return;
        }

        final IPath path = file.getFullPath();
        // The path is computed once and shared by all listeners.
        _resourceListeners.forEach(l -> l.modified(path));
    }

}
