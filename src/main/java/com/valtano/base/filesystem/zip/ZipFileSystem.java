package com.valtano.base.filesystem.zip;

import com.valtano.base.filesystem.BadFileStore;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileSystem;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Serves "zip:" URIs. It caches each opened zip file and its entry map so every store of that zip
 * shares them.
 */
public class ZipFileSystem extends FileSystem
{
    public static final String            SCHEME_ZIP = "zip";

    /**
     * Keep a hash of zip file entry by URI so we do not have to reprocess them
     * each time.
     * 
     * This is NOT synchronized itself because it is only accessed from
     * synchronized methods. Because the values are soft references they may go
     * away, in which case the zip file is read again.
     */
    protected Map<URI, SoftReference<ZipFileEntry>> _zipFiles  = new HashMap<URI, SoftReference<ZipFileEntry>>();

    /**
     * Encapsulates information on a zip file
     */
    protected class ZipFileEntry
    {
        /**
         * Shared by every ZipFileStore created for the same zip URI.
         */
        IFileStore         _zipFileStore;
        ZipFile            _zipFile;
        Map<String, ZipEntry> _zipEntries;
    }

    /**
     * {@inheritDoc}
     * 
     * The URI has the format: zip:<full path to entry in the zip file> ?<uri of
     * zip file>
     */
    @Override
    public synchronized IFileStore getStore(URI uri)
    {
        // Other schemes get a BadFileStore with no cause.
        if (SCHEME_ZIP.equals(uri.getScheme()))
        {
            IPath path = new Path(uri.getPath());

            try
            {
                // Handle the case of spaces which can't be handled with
                // URIs.
                String uriQueryString = uri.getQuery().replace(" ", "%20");
                // A URI without a query throws NullPointerException on the line above. The outer
                // catch turns it into a BadFileStore.
                URI zipFileUri = new URI(uriQueryString);

                ZipFileEntry zipFileEntry = null;
                SoftReference<ZipFileEntry> zipFileRef = _zipFiles.get(zipFileUri);
                if (zipFileRef != null)
                {
                    // A cleared soft reference yields null and the zip is read again below.
                    zipFileEntry = zipFileRef.get();
                }

                if (zipFileEntry == null)
                {
                    // Create the zip file entry and hash it
                    try
                    {
                        zipFileEntry = new ZipFileEntry();

                        zipFileEntry._zipEntries = new HashMap<String, ZipEntry>();

                        zipFileEntry._zipFileStore = EFS.getStore(zipFileUri);
                        // ZipFile needs a java.io.File, so the store is asked for a local file.
                        zipFileEntry._zipFile = new ZipFile(zipFileEntry._zipFileStore
                                .toLocalFile(EFS.NONE, null));

                        for (final Enumeration<? extends ZipEntry> entries = zipFileEntry._zipFile
                                .entries(); entries.hasMoreElements();)
                        {
                            ZipEntry entry = entries.nextElement();
                            String name = entry.getName();
                            // Keys are kept without a leading slash to match the relative paths
                            // ZipFileStore looks up.
                            if (name.startsWith("/"))
                            {
                                name = name.substring(1);
                            }
                            // If two names are equal after stripping, the later entry wins.
                            zipFileEntry._zipEntries.put(name, entry);
                        }
                    }
                    catch (final ZipException e)
                    {
                        // These are caught by the outer catch and become a BadFileStore. Nothing
                        // is cached, so the next call tries again.
                        throw new RuntimeException("Unable to create store for uri: " + uri, e);
                    }
                    catch (final IOException e)
                    {
                        throw new RuntimeException("Unable to create store for uri: " + uri, e);
                    }

                    // Cached only after every entry was read.
                    _zipFiles.put(zipFileUri, new SoftReference<ZipFileEntry>(zipFileEntry));
                }

                // Entry names are stored without a leading slash
                return new ZipFileStore(zipFileEntry._zipFileStore, zipFileEntry._zipFile,
                        zipFileEntry._zipEntries.get(path.makeRelative().toString()), zipFileEntry._zipEntries, path);
            }
            catch (Exception e)
            {
                return new BadFileStore(uri.toString(), e);
            }
        }
        return new BadFileStore(uri.toString(), null);

    }

    /**
     * @return The count of cached zip files that have not been released
     */
    public synchronized int getActiveZipFileCount()
    {
        // Map entries whose references were cleared stay in the map but are not counted.
        int count = 0;
        Set<Map.Entry<URI, SoftReference<ZipFileEntry>>> values = _zipFiles.entrySet();
        for (Map.Entry<URI, SoftReference<ZipFileEntry>> entry : values)
        {
            SoftReference ref = entry.getValue();
            if (ref.get() != null)
            {
                count++;
            }
        }
        return count;
    }
}
