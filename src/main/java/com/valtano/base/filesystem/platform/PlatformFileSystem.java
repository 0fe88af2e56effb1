package com.valtano.base.filesystem.platform;

import com.valtano.base.BasePlugin;
import com.valtano.base.filesystem.BadFileStore;
import com.valtano.base.filesystem.ZipFromInputStreamHandler;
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
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * File system to handle all the platform and bundle entry platform:/ URIs This
 * includes all embedded zip files and jar files because they are part of the
 * URI.
 */

public class PlatformFileSystem extends FileSystem {
    public static final String SCHEME_PLUGIN = "platform"; //$NON-NLS-1$

    public static final String SCHEME_BUNDLE = "bundleentry"; //$NON-NLS-1$

    public static final String PLUGIN_PREFIX = SCHEME_PLUGIN + ":/plugin/"; //$NON-NLS-1$

    /**
     * Cache of zip handlers, keyed by bundle id and archive path, so that a zip file is not
     * parsed again for every file operation on it.
     * <p>
     * The handlers are held by soft references so they can be reclaimed.
     */
    protected Map<IPath, SoftReference<ZipFromInputStreamHandler>> _zipHandlers =
            new HashMap<IPath, SoftReference<ZipFromInputStreamHandler>>();

    public PlatformFileSystem() {
    }

    /**
     * True only for "platform" and "bundleentry".
     */
    public static boolean isBuiltIn(String scheme) {
        if (!(scheme.equals(SCHEME_PLUGIN) || scheme.equals(SCHEME_BUNDLE))) {
            return false;
        }
        return true;
    }

    /**
     * A query alone marks a URI as a zip, as does a path ending in ".zip" in any letter case.
     */
    protected boolean isZip(URI uri) {
        if (uri.getQuery() == null
                && !uri.getPath().toLowerCase().endsWith(".zip")) { //$NON-NLS-1$
            return false;
        }
        return true;
    }

    /**
     * Synchronized because the handler cache is a plain HashMap.
     */
    protected synchronized IFileStore getZipFileStore(Bundle bundle, URI uri,
            IPath archivePath) {
        String queryString = uri.getQuery();
        ZipFromInputStreamHandler zipHandler = null;

        // Check whether this is in the cache; archives at the same path in two bundles differ
        IPath key = new Path(Long.toString(bundle.getBundleId())).append(archivePath);
        SoftReference<ZipFromInputStreamHandler> zipHandlerRef = _zipHandlers.get(key);
        if (zipHandlerRef != null) {
            zipHandler = zipHandlerRef.get();
        }

        if (zipHandler == null) {
            // Otherwise get a new handler
            try {
                InputStream inputStream =
                        PlatformFileStore.openInputStream(bundle, archivePath);
                // A missing stream is turned into an exception, so it is reported through the bad
                // store below.
                if (inputStream == null) {
                    throw new RuntimeException("Unable to find " + archivePath //$NON-NLS-1$
                            + " in bundle " + uri); //$NON-NLS-1$
                }
                // This will read the InputStream
                zipHandler = new ZipFromInputStreamHandler(
                        PlatformFileSystem.SCHEME_PLUGIN, inputStream,
                        archivePath);

                _zipHandlers.put(key, new SoftReference<ZipFromInputStreamHandler>(
                        zipHandler));
            }
            catch (Exception e) {
                // Any failure, checked or not, becomes a bad store that reports it when read.
                return new BadFileStore(uri.toString(), e);
            }
        }
        return zipHandler.getFileStore(uri.getPath(), archivePath, queryString);
    }

    /**
     * @see org.eclipse.core.filesystem.provider.FileSystem#getStore(java.net.URI)
     */
    @Override
    public IFileStore getStore(URI uri) {
        IPath path = new Path(uri.getPath());

        if (SCHEME_PLUGIN.equals(uri.getScheme())) {
            // At least two segments are needed: "plugin" and the bundle name.
            if (path.segmentCount() < 2) {
                throw new IllegalArgumentException(
                        "Must have more than 2 segments: " + path); //$NON-NLS-1$
            }
            if (!path.segment(0).equals("plugin")) { //$NON-NLS-1$
                throw new IllegalArgumentException(
                        "First component must be 'plugin'" + path); //$NON-NLS-1$
            }
            // E.g. platform:/plugin/org.x/doc/a.html gives bundle "org.x" and entry path
            // "doc/a.html".
            String pluginName = path.segment(1);
            Bundle plugin = Platform.getBundle(pluginName);

            if (plugin == null) {
                // An unknown bundle gives a bad store instead of an exception.
                return new BadFileStore(uri.toString(), null);
            }

            IPath newPath = path.removeFirstSegments(2);

            if (isZip(uri)) {
                return getZipFileStore(plugin, uri, newPath);
            }
            return new PlatformFileStore(plugin, newPath);
        }
        if (SCHEME_BUNDLE.equals(uri.getScheme())) {
            // Text from the first dot on is dropped, e.g. "42.abc" gives 42; a host that is not
            // numeric makes parseLong throw NumberFormatException.
            String bundleIdStr = uri.getHost();
            if (bundleIdStr.indexOf('.') >= 0) {
                bundleIdStr =
                        bundleIdStr.substring(0, bundleIdStr.indexOf('.'));
            }
            long bundleId = Long.parseLong(bundleIdStr);
            // Any bundle context can look up bundles by id, so this plugin's own is used.
            Bundle someBundle = Platform.getBundle(BasePlugin.ID);
            BundleContext bc = someBundle.getBundleContext();

            Bundle plugin = bc.getBundle(bundleId);
            if (plugin == null) {
                // As for platform URIs, an unknown bundle gives a bad store.
                return new BadFileStore(uri.toString(), null);
            }
            if (isZip(uri)) {
                // Unlike platform URIs, the whole path is kept as the entry path.
                return getZipFileStore(plugin, uri, path);
            }
            return new PlatformFileStore(plugin, path);
        }

        Util.impossible("Can't handle scheme for uri: " + uri); //$NON-NLS-1$
        return null;
    }

    /**
     * Counts only handlers that have not been reclaimed, unlike a plain count of cache entries.
     */
    public synchronized int getActiveZipFileCount() {
        int count = 0;
        Set<Map.Entry<IPath, SoftReference<ZipFromInputStreamHandler>>> values =
                _zipHandlers.entrySet();
        for (Map.Entry<IPath, SoftReference<ZipFromInputStreamHandler>> entry : values) {
            SoftReference ref = entry.getValue();
            if (ref.get() != null) {
                count++;
            }
        }
        return count;
    }
}
