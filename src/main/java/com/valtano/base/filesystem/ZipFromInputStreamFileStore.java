package com.valtano.base.filesystem;

import com.valtano.base.filesystem.zip.ZipFileStore;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * While the archive content is in a zip file, this is meant for the case when
 * the archive is only available as an input stream, for example when it is
 * nested in another archive.
 * <p>
 * This avoids the overhead of parsing a zip file as an input stream every time a
 * file within an archive needs to be accessed.
 * <p>
 * The bytes for all entries in the archive are held by the handler.
 * <p>
 */

public class ZipFromInputStreamFileStore extends ZipFileStore {

    protected ZipFromInputStreamHandler _zipHandler;

    protected String _uriPath;

    public ZipFromInputStreamFileStore(ZipFromInputStreamHandler zipHandler,
            ZipEntry zipEntry, Map<String, ZipEntry> zipEntryMap,
            String uriPath, IPath entryPath) {
        // The first two superclass arguments are null; entry content is served from the handler's
        // bytes instead.
        super(null, null, zipEntry, zipEntryMap, entryPath);
        _zipHandler = zipHandler;
        _uriPath = uriPath;

        if (_log.isDebugEnabled()) {
            _log.debug("cons: " + entryPath);
        }
    }

    private final static Logger _log = LoggerFactory
            .getLogger(ZipFromInputStreamFileStore.class);

    @Override
    public IFileStore getChild(String name) {
        // The entry map is keyed by name strings, so the child path is turned into a string for
        // the lookup; an unknown name gives a null entry.
        return new ZipFromInputStreamFileStore(_zipHandler, _zipEntryMap
                .get(_path.append(name).toString()), _zipEntryMap, _uriPath,
                _path.append(name));
    }

    @Override
    public IFileStore getParent() {
        // The archive root has no parent, so null is returned.
        if (_path.segmentCount() > 0) {
            return new ZipFromInputStreamFileStore(_zipHandler, _zipEntryMap
                    .get(_path.removeLastSegments(1)), _zipEntryMap, _uriPath,
                    _path.removeLastSegments(1));
        }
        return null;
    }

    @Override
    public InputStream openInputStream(int options, IProgressMonitor monitor)
            throws CoreException {
        // Served from bytes the handler already read; the archive stream is not parsed again.
        return _zipHandler.getEntryInputStream(_zipEntry);
    }

    @Override
    public URI toURI() {
        try {
            // The entry path becomes the query, e.g. scheme "platform", uriPath "/plugin/x/a.zip"
            // and entry "doc/i.html" give platform:/plugin/x/a.zip?/doc/i.html. uriPath must be
            // absolute, because a scheme with a relative path fails.
            return new URI(_zipHandler._scheme, null, _uriPath, _path
                    .makeAbsolute().toString(), null);
        }
        catch (URISyntaxException e) {
            // toURI cannot throw a checked exception, so the syntax error is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return _uriPath + " path: " + _path;
    }
}
