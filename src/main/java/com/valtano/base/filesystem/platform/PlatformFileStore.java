package com.valtano.base.filesystem.platform;

import com.valtano.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.internal.filesystem.Messages;
import org.eclipse.core.internal.filesystem.Policy;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A read-only view of entries inside an OSGi bundle; paths are relative to the bundle root.
 */
public class PlatformFileStore extends FileStore {

    protected IPath _path;

    protected Bundle _plugin;

    protected URL _url;

    public PlatformFileStore(Bundle plugin, IPath path) {
        super();
        this._plugin = plugin;
        // Path is a relative path within the plugin, this is just an
        // internal representation making it relative
        this._path = path.makeRelative();
    }

    /**
     * Only the first non-null URL is kept; later calls never replace it.
     */
    protected void makeUrl(URL url) {
        if (_url != null) {
            return;
        }
        _url = url;
        if (_url == null) {
            if (_log.isDebugEnabled()) {
                _log.debug("warning: null url: " + _plugin + " path: " + _path);
            }
        }
    }

    private final static Logger _log =
            LoggerFactory.getLogger(PlatformFileStore.class);

    @Override
    public IFileSystem getFileSystem() {
        try {
            // Stores belong to the file system registered for "platform"; the override cannot
            // throw CoreException, so a lookup failure is rethrown unchecked.
            return EFS.getFileSystem(PlatformFileSystem.SCHEME_PLUGIN);
        }
        catch (final CoreException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] childNames(int options, IProgressMonitor monitor) {
        List<String> pathList = new ArrayList<String>();
        // getEntryPaths gives null when the path has no entries, hence the null check in the loop.
        Enumeration paths = _plugin.getEntryPaths(_path.toString());
        while ((paths != null) && paths.hasMoreElements()) {
            IPath path = new Path((String)paths.nextElement());
            String childName = path.lastSegment();

            // Don't return the source control dirs
            if (Util.isSourceControlDir(childName)) {
                continue;
            }
            // Putting in a trailing /
            // so the calling program can know it is a dir.
            if (path.hasTrailingSeparator()) {
                childName += "/"; //$NON-NLS-1$
            }
            pathList.add(childName);
        }

        return Util.listToStringArray(pathList);
    }

    /*
     * Compute the name of a file based on the path given. The name is the part
     * after the last occurance of the file separator char. If the path string
     * ends with a separator, the filename part is the string between the last
     * but one occurance and the last occurance. If the path contains no
     * separator the whole path is returned.
     */
    private String computeName(String name) {
        if (name.length() == 0) {
            return name;
        }
        int end = name.length() - 1;
        if (name.charAt(end) == '/') {
            --end;
        }
        // E.g. "a/b/c" gives "c", "a/b/" gives "b", and "c" gives "c".
        return name.substring(name.lastIndexOf('/', end) + 1, end + 1);
    }

    private IFileInfo convertPathToFileInfo(IPath path) {
        // The empty path is the bundle root and always counts as a directory.
        boolean dir = path.isEmpty() || path.hasTrailingSeparator();
        String pathString = path.toString();
        FileInfo info = new FileInfo(computeName(pathString));
        URL entry = _plugin.getEntry(pathString);
        if (entry != null && !dir) {
            // a path that has a trailing slash counts as a dir
            dir = entry.getPath().endsWith("/");
        }
        info.setDirectory(dir);
        // Bundle content is always reported read-only, and its time stamp is the bundle's, not the
        // entry's.
        info.setAttribute(EFS.ATTRIBUTE_READ_ONLY, true);
        info.setLastModified(_plugin.getLastModified());
        if (dir) {
            info.setAttribute(EFS.ATTRIBUTE_EXECUTABLE, true);
        }
        // Existence follows _url, which once set is never cleared, so a store whose entry was
        // found keeps reporting that it exists.
        makeUrl(entry);
        if (_url != null) {
            info.setExists(true);
        }
        return info;
    }

    @Override
    public IFileInfo fetchInfo(int options, IProgressMonitor monitor)
            throws CoreException {
        return convertPathToFileInfo(_path);
    }

    @Override
    public IFileStore getChild(String name) {
        // The name may hold several segments, so it is appended as a path.
        return new PlatformFileStore(_plugin, _path.append(name));
    }

    /**
     * @see IFileStore#getName
     */
    @Override
    public String getName() {
        String name = _path.lastSegment();
        // The root has no last segment, so its name is the empty string.
        return name == null ? "" : name; //$NON-NLS-1$
    }

    @Override
    public IFileStore getParent() {
        // The bundle root has no parent.
        if (_path.segmentCount() > 0) {
            return new PlatformFileStore(_plugin, _path.removeLastSegments(1));
        }
        return null;
    }

    /**
     * Package-level so PlatformFileSystem can open archives in a bundle with the same error
     * handling.
     */
    static InputStream openInputStream(Bundle bundle, IPath path)
            throws CoreException {
        try {
            URL entry = bundle.getEntry(path.toString());
            if (entry == null) {
                // Policy.error throws a CoreException with EFS.ERROR_READ, so a missing entry
                // never reaches openStream.
                Policy.error(EFS.ERROR_READ, NLS.bind(Messages.couldNotRead,
                        bundle.toString()));
            }
            return entry.openStream();
        }
        catch (IOException e) {
            Policy.error(EFS.ERROR_READ, NLS.bind(Messages.couldNotRead,
                    bundle.toString()), e);
        }
        return null;
    }

    /**
     * @see IFileStore#openInputStream(int, IProgressMonitor)
     */
    @Override
    public InputStream openInputStream(int options, IProgressMonitor monitor)
            throws CoreException {
        return openInputStream(_plugin, _path);
    }

    @Override
    public URI toURI() {
        try {
            // Only spaces are escaped, because URL.toURI rejects them, e.g. bundle "org.x" and
            // path "doc/a b.html" give platform:/plugin/org.x/doc/a%20b.html.
            return new URL(PlatformFileSystem.PLUGIN_PREFIX
                    + _plugin.getSymbolicName()
                    + "/"
                    + _path.toPortableString().replace(" ", "%20"))
                    .toURI();
        }
        catch (final MalformedURLException e) {
            Util.impossible(e);
        }
        catch (final URISyntaxException e) {
            Util.impossible(e);
        }
        return null;
    }

    @Override
    public void delete(int options, IProgressMonitor monitor)
            throws CoreException {
        // This is a read only area, so deleting does nothing.
    }

    /**
     * @see IFileStore#copy(IFileStore, int, IProgressMonitor)
     */
    @Override
    public void copy(IFileStore destination, int options,
            IProgressMonitor monitor) throws CoreException {
        // A null monitor is replaced so the cancel check and the copy helpers can use it.
        monitor = monitorFor(monitor);
        checkCanceled(monitor);
        IFileInfo sourceInfo = fetchInfo(EFS.NONE, null);
        // Read-only is cleared on the source info handed to the copy, so the destination does not
        // take on that attribute.
        sourceInfo.setAttribute(EFS.ATTRIBUTE_READ_ONLY, false);
        if (sourceInfo.isDirectory()) {
            copyDirectory(sourceInfo, destination, options, monitor);
        }
        else {
            copyFile(sourceInfo, destination, options, monitor);
        }
    }

    /**
     * Checks if the user has canceled the operation and throws
     * OperationCanceledException if it is the case.
     */
    private void checkCanceled(IProgressMonitor monitor) {
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
    }

    private IProgressMonitor monitorFor(IProgressMonitor monitor) {
        return monitor == null ? new NullProgressMonitor() : monitor;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
