package com.valtano.base;

import com.valtano.util.Util;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the repository resource of a main node: dirty tracking and saving the node as XML.
 */
public class ReposDelegate
    implements Cloneable
{
    private static final Logger _log = LoggerFactory.getLogger(ReposDelegate.class);

    /**
     * The resource that corresponds to this Repository object.
     */
    protected IFile _resource;

    protected BaseMainNode _baseNode;

    protected boolean _saved = true;

    protected boolean _saving;

    protected AtomicInteger _ignoreSetDirtyCounter;

    // Set by import, the information is not in the metadata
    protected boolean _importedRuntimeOnly;

    private boolean _importing;

    // For testing
    public static boolean _blowUpInSave;

    public static boolean _noReadOnlyDirtyCheck;

    public static boolean _saveTrace;

    /**
     * The ignore counter is created here, and anew for a clone by fixAfterClone.
     */
    ReposDelegate(final BaseMainNode argBaseNode)
    {
        setBaseNode(argBaseNode);
        _ignoreSetDirtyCounter = new AtomicInteger();
    }

    /**
     * Resets the state of the test support variables to their defaults so tests have an independent start point.
     */
    public static void resetTest()
    {
         // These switches are static, so one set by a test affects every delegate's save until
         // this runs.
         _blowUpInSave                 = false;
        _noReadOnlyDirtyCheck         = false;
        _saveTrace                    = false;
    }

    void setBaseNode(final BaseMainNode argBaseNode)
    {
        _baseNode = argBaseNode;
    }

    /**
     * @return Returns the _resource.
     */
    IFile getResource()
    {
        return _resource;
    }

    /**
     * @param res The res to set.
     */
    public void setResource(final IFile res)
    {
        _resource = res;
    }

    public boolean isReadOnly()
    {
        // With no resource the node never counts as read-only.
        if (_resource != null)
        {
            return ResourceHelper.isReadOnly(_resource);
        }
        return false;
    }

    /**
     * @return returns the project for the resource associated with this node. Returns null if the resource has
     *         not been set
     */
    public IProject getProjectNode()
    {
        if (_resource == null)
        {
            return null;
        }

        return _resource.getProject();
    }

    protected AppEditor getEditor()
    {
        if (_baseNode == null)
        {
            return null;
        }
        return _baseNode.getEditor();
    }

    protected AppRuntime getRuntime()
    {
        if (_baseNode == null)
        {
            return null;
        }
        return _baseNode.getRuntime();
    }

    /**
     * @return true if the only way we got to this object is having an Imported object point to it.
     */
    public boolean isImportedRuntimeOnly()
    {
        return _importedRuntimeOnly;
    }

    public void setImportedRuntimeOnly(final boolean ro)
    {
        _importedRuntimeOnly = ro;
    }

    public boolean isImporting()
    {
        return _importing;
    }

    public void setImporting(final boolean importing)
    {
        _importing = importing;
    }

    /**************************************************************************************
     * INTERNAL METHODS
     */

    public void addNodeToMap()
    {
        ((AppRuntimeImpl)_baseNode.getRuntime()).mainNodeMapPut(_resource, _baseNode);
    }

    /**
     * Create a normalized path string.
     * 
     */
    protected static String normalizePath(String path)
    {
        if (path == null)
        {
            return null;
        }
        // Makes the path absolute: "a/b" becomes "/a/b", "/a/b" is returned unchanged, and null
        // stays null.
        if (!path.startsWith("/"))
        {
            path = "/" + path;
        }

        return path;
    }

    /**
     * Check for invalid characters in the name
     * 
     * @param name
     * @param checkChar
     * @throws InvalidNameException
     */
    private static void checkNameChar(
        final String name,
        final char checkChar)
        throws InvalidNameException
    {
        // Throws on the first offending character found; name must not be null.
        if (name.indexOf(checkChar) != -1)
        {
            throw new InvalidNameException(NLS.bind(Messages.ReposDelegate_InvalidReposName, name, Character
                .toString(checkChar)),
                InvalidNameException.INVALID_CHARS_IN_NAME);
        }
    }

    public static void checkName(final String name)
        throws InvalidNameException
    {
        // The check order decides which character the message names when several are present: '&'
        // is reported before ','.
        checkNameChar(name, PathUtils.SEPARATOR_CHAR);
        checkNameChar(name, '&');
        checkNameChar(name, ',');
    }

    void typeChanged()
        throws InvalidNameException
    {
        checkName(_baseNode.getName());
    }

    // DIRTY TRACKING

    boolean isSaved()
    {
        return _saved;
    }

    void setSaved(final boolean argSaved)
    {
        // When there is no change, neither the read-only check nor the listener runs.
        if (_saved == argSaved)
        {
            return;
        }

        // Read-only nodes keep their saved flag whatever is requested.
        if (isReadOnly())
        // Can't mark read-only objects as saved or not saved.
        {
            ReposDelegate._log.debug("setSaved: skipping read only project");
            return;
        }

        // Note that if there is no listener, we can't know when it has been saved so the next
        // save operation will have to try to save it.
        final DirtyListener dl = getRuntime().getDirtyListener();
        // Without a dirty listener the flag is left unchanged in either direction.
        if (dl != null)
        {
            _saved = argSaved;
            dl.setDirty(_baseNode, !_saved);
        }
    }

    /**
     * Called explicitly to mark an object as dirty.
     */
    void setDirty(final boolean dirty)
    {
        // Get out, ignoring this
        if (isIgnoreSetDirty())
        {
            // While any startIgnoreSetDirty is unmatched, dirty calls are dropped entirely,
            // including the modified listener.
            return;
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("setDirty: " + _baseNode + " dirty: " + dirty);
        }

        // Can't manually set something saved/notSaved if the resource is gone
        if (_resource == null)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("setDirty: " + _baseNode + " Ignored - no resource");
            }
            return;
        }

        // Deleted nodes are not marked dirty
        if (!_baseNode.isDeleted())
        {
            // The saved flag changes before the editor check, so it is updated even when no editor
            // is open.
            setSaved(!dirty);

            if (getRuntime().getEditor() == null)
            {
                return;
            }

            final ModifiedListener ml = getRuntime().getEditor().getModifiedListener(_baseNode);
            if (ml != null)
            {
                ml.modified(_baseNode);
            }
        }
    }

    boolean needsSave()
    {
        final String repType = _baseNode.getBaseTypeNode().getRepositoryType();
        // All four must hold: a resource, a repository type on the type node, no save in progress,
        // and not saved. A node whose type has no repository type never needs saving.
        if (_resource != null && repType != null && !_saving && !isSaved())
        {
            // If we are testing, don't fail this.
            // Note that this check should always be made for real operation.
            if (isReadOnly() && !ReposDelegate._noReadOnlyDirtyCheck)
            {
                // setSaved refuses to change read-only nodes, so they should never be unsaved
                // here. _noReadOnlyDirtyCheck lets tests skip this check.
                Util.impossible("Asking about saving a read only object: " + this);
            }
            return true;
        }
        return false;
    }

    void save(
        final int options,
        final Set<IFile> nodesToSave,
        final IProgressMonitor monitor)
    {
        // Makes needsSave return false for this node while its own save runs. It is cleared after
        // the catch rather than in a finally, so only an Error escaping here leaves it set.
        _saving = true;
        try
        {
            try
            {
                // The runtime lock covers export, write, listener calls and property saves. unlock
                // sits in the finally, so no failure leaves the lock held.
                getRuntime().lock();
                final ImportExportState state = getRuntime().getCurrentImportState();
                // Saving a resource that is still being imported is an error
                if (state != null && state._reposImports.contains(_resource))
                {
                    Util.impossible("Trying to save: " + _resource + " while importing it");
                }

                // Export to memory first, then write the bytes to the resource
                final ByteArrayOutputStream outStr = new ByteArrayOutputStream();

                if (_log.isDebugEnabled() || _saveTrace)
                {
                    final String msg = "Saving start: " + _resource + " incarnation: " + _baseNode.getIncarnation();
                    if (_saveTrace)
                    {
                        System.out.println(msg);
                    }
                    _log.debug(msg);
                }

                // Show progress only when SAVE_DOING_DEFERRED_SAVE is clear
                if ((options & BaseMainNode.SAVE_DOING_DEFERRED_SAVE) == 0)
                {
                    monitor.subTask(NLS.bind(Messages.ReposDelegate_0, _resource.getFullPath()));
                }

                // UTF-8 fixes the file encoding regardless of the platform default.
                final Writer writer = new BufferedWriter(new OutputStreamWriter(outStr, "UTF-8"));

                _baseNode.exportToXml(writer, options);
                // Closing flushes the buffered writer into outStr. Taking the bytes before this
                // could lose the tail of the XML.
                writer.close();

                if (_log.isDebugEnabled())
                {
                    final String msg = "Saving end: " + _resource + " incarnation: "
                        + _baseNode.getIncarnation();
                    _log.debug(msg);
                }

                final byte[] xmlContent = outStr.toByteArray();
                // The first run reads the stream to its end, so the runnable writes the content
                // once; a second run would write nothing.
                final InputStream is = new ByteArrayInputStream(xmlContent);

                AppEditorHelper.reportProgress(NLS.bind(Messages.ReposDelegate_Saving, _resource.getFullPath()));

                final Runnable saveXmlResourceRunnable;
                saveXmlResourceRunnable = createSaveXmlResourceRunnable(is);

                // SAVE_DOING_DEFERRED_SAVE also gates the listener save and postSave.
                // SAVE_NO_PROPERTIES_SAVE gates only the project properties.
                final MainNodeListener baseTypeMainNodeListener = BaseTypeNode.getMainNodeListener();
                List<BaseMainNodeWrapper> saveList = new ArrayList<BaseMainNodeWrapper>();

                // Do the listener stuff if we are doing actual saves, this is where
                // extensions plug in to kick off processing when an object is saved
                if ((options & BaseMainNode.SAVE_DOING_DEFERRED_SAVE) == 0 && baseTypeMainNodeListener != null)
                {
                    final BaseMainNodeWrapper baseMainNodeWrapper = new BaseMainNodeWrapper(
                            _baseNode, saveXmlResourceRunnable, xmlContent);

                    // Gather up all the data for the extension
                    saveList.add(baseMainNodeWrapper);
                    // With a listener, the file is written only if the listener runs the wrapper's
                    // runnable. The wrapper also carries the same bytes.
                    baseTypeMainNodeListener.save(null, saveList);
                }
                else
                {
                    // Without a listener, or with SAVE_DOING_DEFERRED_SAVE set, the file is written
                    // here, inside the lock.
                    saveXmlResourceRunnable.run();
                }

                final AppEditor editor = _baseNode.getEditor();
                if (editor != null)
                {
                    // Update the modification stamp the editor holds for this node
                    editor.updateCurrentEditorModificationStamp(_baseNode);
                    editor.getDependencyManager().saved(_baseNode, options, nodesToSave);
                }

                if (_log.isDebugEnabled())
                {
                    final String msg = "Saving after dependency manager saved: " + _resource + " incarnation: "
                        + _baseNode.getIncarnation();
                    _log.debug(msg);
                }

                // Set up the persistent properties of the saved resource
                _baseNode.getBaseTypeNode().setupPersistentProps(_resource, false);

                // Save the project properties unless SAVE_NO_PROPERTIES_SAVE is set
                if ((options & BaseMainNode.SAVE_NO_PROPERTIES_SAVE) == 0)
                {
                    _baseNode.getRuntime().getProjectProperties().saveProperties(_resource.getProject());
                }

                getRuntime().getCounters()._saveMainObject++;

                // Post save for the extensions, under the same condition as the save above
                if ((options & BaseMainNode.SAVE_DOING_DEFERRED_SAVE) == 0)
                {
                    if (baseTypeMainNodeListener != null)
                    {
                        baseTypeMainNodeListener.postSave(null, saveList);
                    }
                }
            }
            finally
            {
                getRuntime().unlock();
            }

            // Reached only when nothing in the locked block threw. Otherwise the node stays
            // unsaved and the error is shown.
            setSaved(true);
        }
        catch (final Exception ex)
        {
            getRuntime().showErrorInView(NLS.bind(Messages.ReposDelegate_ErrorSaving, this), ex);
        }

        _saving = false;
    }

    private Runnable createSaveXmlResourceRunnable(final InputStream is) throws CoreException
    {
        final Runnable saveXmlResourceRunnable;
        saveXmlResourceRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Whether the file exists at run time chooses between replacing its contents and
                // creating it. It also decides whether listeners hear modified or created.
                if (_resource.exists())
                {
                    if (ReposDelegate._log.isDebugEnabled())
                    {
                        ReposDelegate._log.debug("save - existing: " + _resource + " ts: "
                                + _resource.getModificationStamp());
                    }
                    try
                    {
                        // force true writes even if the workspace is out of sync with the file
                        // system; keepHistory false stores no local history.
                        _resource.setContents(is, true, false, null);
                    }
                    catch (final CoreException e)
                    {
                        // Write errors end the save, whose catch shows them and leaves the node
                        // unsaved.
                        throw new RuntimeException(e);
                    }

                    if (BaseTypeNode._mainNodeListener != null)
                    {
                        BaseTypeNode._mainNodeListener.modified(_baseNode);
                    }
                }
                else
                {
                    if (ReposDelegate._log.isDebugEnabled())
                    {
                        ReposDelegate._log.debug("save - creating: " + _resource + " ts: "
                                + _resource.getModificationStamp());
                    }
                    try
                    {
                        _resource.create(is, true, null);
                    }
                    catch (final CoreException e)
                    {
                        throw new RuntimeException(e);
                    }

                    if (BaseTypeNode._mainNodeListener != null)
                    {
                        BaseTypeNode._mainNodeListener.created(_baseNode);
                    }
                }
            }
        };
        return saveXmlResourceRunnable;
    }

    public void startIgnoreSetDirty()
    {
        _ignoreSetDirtyCounter.incrementAndGet();
    }

    public void endIgnoreSetDirty()
    {
        _ignoreSetDirtyCounter.decrementAndGet();
    }

    public boolean isIgnoreSetDirty()
    {
        // Nesting counter: each start needs one end. After two starts and one end, dirty calls are
        // still ignored.
        if (_ignoreSetDirtyCounter.get() > 0)
        {
            return true;
        }
        return false;
    }

    void afterDelete()
    {
        // Remove ourselves from the AppRuntime main object map
        getRuntime().forgetMainNode(_baseNode);
    }

    @Override
    public Object clone()
    {
        try
        {
            // Shallow copy: all fields are shared with the original until fixAfterClone replaces
            // them.
            return super.clone();
        }
        catch (final CloneNotSupportedException e)
        {
            Util.impossible("Unexpected exception", e);
        }
        return null;
    }

    /**
     * The clone has no resource and counts as unsaved. needsSave stays false until setResource is
     * called.
     */
    public void fixAfterClone(final BaseMainNode baseNode)
    {
        _resource = null;

        _baseNode = baseNode;

        _saved = false;

        // The clone counts its own ignore requests
        _ignoreSetDirtyCounter = new AtomicInteger();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hash and equality depend only on _resource, and two delegates without a resource are
        // equal. Changing the resource changes the hash, so do not change it while the delegate is
        // held in a hash set.
        result = prime * result + ((_resource == null) ? 0 : _resource.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a ReposDelegate.
        if (ReposDelegate.class != obj.getClass())
        {
            return false;
        }
        final ReposDelegate other = (ReposDelegate)obj;
        if (_resource == null)
        {
            if (other._resource != null)
            {
                return false;
            }
        }
        else if (!_resource.equals(other._resource))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Requires a base node.
        return "repos: " + _baseNode.toString() + " (" + _resource + ") ";
    }

    public void printState(final StringBuilder sb)
    {
        sb.append("Resource               : ");
        sb.append(getResource());
        sb.append("\n");

        sb.append("ignoreSetDirtyCounter  : ");
        sb.append(_ignoreSetDirtyCounter.get());
        sb.append("\n");

        sb.append("saved                  : ");
        sb.append(_saved);
        sb.append("\n");

        sb.append("saving                 : ");
        sb.append(_saving);
        sb.append("\n");

        sb.append("isReadOnly             : ");
        sb.append(isReadOnly());
        sb.append("\n");
    }
}
