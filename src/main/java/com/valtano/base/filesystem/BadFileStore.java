/*
 * Presents a URI that could not be resolved as a file store that reports it does not exist, has no
 * children, and fails with a CoreException naming the URI and the stored exception when its
 * content is opened. Moving to a child or a parent gives another such store with the same URI and
 * exception, so a traversal never leaves the failed state.
 */
package com.valtano.base.filesystem;

import com.valtano.base.BasePlugin;
import com.valtano.base.Messages;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a bad URI which is wrapped in an exception to be reported when
 * access is attempted
 */

public class BadFileStore extends FileStore {
    protected String _uri;

    /**
     * Cause reported when content is opened; callers in this package pass null when there was no
     * exception, for an unknown scheme or bundle.
     */
    protected Exception _exception;

    public BadFileStore(String uri, Exception exception) {
        super();
        _uri = uri;
        _exception = exception;
    }

    private final static Logger _log =
            LoggerFactory.getLogger(BadFileStore.class);

    /**
     * @see IFileStore#childNames(int, IProgressMonitor)
     */
    @Override
    public String[] childNames(int options, IProgressMonitor monitor) {
        return new String[0];
    }

    /**
     * @see IFileStore#fetchInfo(int, IProgressMonitor)
     */
    @Override
    public IFileInfo fetchInfo(int options, IProgressMonitor monitor) {
        // An empty name and exists=false make callers see a missing file rather than get an error.
        FileInfo info = new FileInfo(""); //$NON-NLS-1$
        info.setExists(false);
        return info;
    }

    /**
     * @see IFileStore#getChild(String)
     */
    @Override
    public IFileStore getChild(String name) {
        // The child name is ignored; the child carries the same URI and exception.
        return new BadFileStore(_uri, _exception);
    }

    /**
     * @see IFileStore#getName
     */
    @Override
    public String getName() {
        // The whole URI string serves as the name, not just its last segment.
        return _uri;
    }

    /**
     * @see IFileStore#getParent()
     */
    @Override
    public IFileStore getParent() {
        return new BadFileStore(_uri, _exception);
    }

    /**
     * @see IFileStore#openInputStream(int, IProgressMonitor)
     */
    @Override
    public InputStream openInputStream(int options, IProgressMonitor monitor)
            throws CoreException {
        // Reading is the one operation that fails outright.
        throw new CoreException(new Status(IStatus.ERROR, BasePlugin.ID, NLS
                .bind(Messages.BadFileStore_0, _uri, _exception)));
    }

    @Override
    public URI toURI() {
        try {
            return new URI(_uri);
        }
        catch (URISyntaxException e) {
        }
        // Null is returned when the URI string is not valid URI syntax.
        return null;
    }

}
