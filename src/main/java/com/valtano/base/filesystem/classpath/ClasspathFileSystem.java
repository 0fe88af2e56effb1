/*
 * Resolves classpath: URIs to stores for entries inside a zip archive loaded as a classpath
 * resource. getStore reads the whole archive once into a ZipFromInputStreamHandler, caches it by
 * archive path behind a soft reference, and asks it for the store named by the URI query.
 * isCached, cleanCache and getActiveZipFileCount inspect or change that same cache, and every
 * method is synchronized on the instance so that cache lookups and inserts do not interleave.
 */
package com.valtano.base.filesystem.classpath;

import com.valtano.base.filesystem.BadFileStore;
import com.valtano.base.filesystem.ZipFromInputStreamHandler;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileSystem;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ClasspathFileSystem extends FileSystem {
    public static final String SCHEME_CLASSPATH = "classpath"; //$NON-NLS-1$

    /**
     * Keyed by the archive path taken from the part of the URI before any query; values may be
     * cleared by the garbage collector at any time.
     */
    protected Map<IPath, SoftReference<ZipFromInputStreamHandler>> _zipHandlers =
            new HashMap<IPath, SoftReference<ZipFromInputStreamHandler>>();

    // Derives the path information from the URI
    public static String getClasspathPath(URI uri) {
        // The query names an entry in the archive, not part of its path
        String path = StringUtils.substringBefore(uri.getSchemeSpecificPart(), "?");
        if (path.startsWith("//")) { //$NON-NLS-1$
            path = path.substring(1);
        }
        return path;
    }

    /**
     * @see org.eclipse.core.filesystem.provider.FileSystem#getStore(java.net.URI)
     */
    @Override
    public synchronized IFileStore getStore(URI uri) {
        if (SCHEME_CLASSPATH.equals(uri.getScheme())) {
            IPath archivePath = new Path(getClasspathPath(uri));
            String queryString = uri.getQuery();
            ZipFromInputStreamHandler zipHandler = null;

            // A cached reference may already be cleared, in which case get() returns null and the
            // archive is read again.
            SoftReference<ZipFromInputStreamHandler> zipHandlerRef = _zipHandlers.get(archivePath);
            if (zipHandlerRef != null) {
                zipHandler = zipHandlerRef.get();
            }
            if (zipHandler == null) {
                // Otherwise get a new handler
                try {
                    final String cpPath = getClasspathPath(uri);
                    InputStream inputStream =
                            Util.getInputStreamFromClassPath(getClass(),
                                    cpPath);

                    // This will read the InputStream
                    zipHandler = new ZipFromInputStreamHandler(
                            SCHEME_CLASSPATH, inputStream, archivePath);

                    // The handler is cached only after the whole stream was parsed; on failure
                    // nothing is cached and a bad store carrying the exception is returned.
                    _zipHandlers.put(archivePath, new SoftReference<ZipFromInputStreamHandler>(
                            zipHandler));
                }
                catch (Exception e) {
                    return new BadFileStore(uri.toString(), e);
                }
            }
            // With no query, the handler picks the first top-level name in the archive as the
            // entry.
            return zipHandler.getFileStore(uri.getPath(), archivePath,
                    queryString);
        }
        else {
            // A URI of any other scheme gives a bad store with no exception.
            return new BadFileStore(uri.toString(), null);
        }
    }

    public synchronized boolean isCached(URI uri) {
        if (SCHEME_CLASSPATH.equals(uri.getScheme())) {
            IPath archivePath = new Path(getClasspathPath(uri));
            // This checks only for the map entry, so it returns true even when the handler behind
            // the reference has been reclaimed.
            if (_zipHandlers.get(archivePath) != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    public synchronized void cleanCache(URI uri) {
        if (SCHEME_CLASSPATH.equals(uri.getScheme())) {
            IPath archivePath = new Path(getClasspathPath(uri));
            SoftReference<ZipFromInputStreamHandler> zipHandlerRef =
                    _zipHandlers.remove(archivePath);
            if (zipHandlerRef != null) {
                // Clearing the reference releases the handler, so any later get() on this
                // reference returns null.
                zipHandlerRef.clear();
            }
        }
    }

    public synchronized int getActiveZipFileCount() {
        int count = 0;
        Set<Map.Entry<IPath, SoftReference<ZipFromInputStreamHandler>>> values =
                _zipHandlers.entrySet();
        for (Map.Entry<IPath, SoftReference<ZipFromInputStreamHandler>> entry : values) {
            SoftReference ref = entry.getValue();
            // Entries whose handler was reclaimed stay in the map but are not counted.
            if (ref.get() != null) {
                count++;
            }
        }
        return count;
    }
}
