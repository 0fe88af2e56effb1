package com.valtano.base.filesystem;

import com.valtano.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Contains zip archive entry information and zip content for ZipInputStreams
 * <p>
 * So that we don't have to parse the ZipInputStream every time we want one of
 * the entries.
 */

public class ZipFromInputStreamHandler {
    /** Map of ZipEntries, keyed by filename (getName()) */
    Map<String, ZipEntry> _zipEntries;

    /** Map containing all the bytes for each entry of the archive */
    Map<ZipEntry, byte[]> _zipEntryBytes;

    /**
     * Contains the actual number of bytes read for an archive entry
     */
    Map<ZipEntry, Integer> _zipEntryByteLengths;

    /** Scheme (platform, classpath) */
    String _scheme;

    /**
     * Reads the ZipInputStream and constructs the map of ZipEntries
     */
    public ZipFromInputStreamHandler(String scheme, InputStream inputStream,
            IPath archivePath) throws IOException {

        _scheme = scheme;
        _zipEntries = new HashMap<String, ZipEntry>();
        _zipEntryBytes = new HashMap<ZipEntry, byte[]>();
        _zipEntryByteLengths = new HashMap<ZipEntry, Integer>();

        // Entries go into a local map that replaces _zipEntries only after the whole stream has
        // been read. It keeps the archive's order, which picks the default entry.
        Map<String, ZipEntry> zipEntryMap =
                new LinkedHashMap<String, ZipEntry>();

        final ZipInputStream zis = new ZipInputStream(inputStream);
        ZipEntry entry = null;
        OffsetHolder offsetHolder = new OffsetHolder();

        try {
            // The stream is sequential, so each entry's bytes must be read before the next
            // getNextEntry call.
            while ((entry = zis.getNextEntry()) != null) {
                String name = getZipEntryName(entry);

                // If this is a directory, we don't do much with it.
                if (isZipEntryDir(name)) {
                    continue;
                }

                zipEntryMap.put(name, entry);

                // This reads to the end of the entry and leaves the count of valid bytes in
                // offsetHolder.
                byte[] bytes = getZipEntryBytes(zis, entry, offsetHolder);

                zis.closeEntry();
                _zipEntryBytes.put(entry, bytes);
                // The array is usually larger than the data because of growth, so the real length
                // is stored for getEntryInputStream.
                _zipEntryByteLengths.put(entry, offsetHolder._offset);
            }
            _zipEntries = zipEntryMap;
        }
        finally {
            // Closing the ZipInputStream also closes the caller's stream, which is fully consumed
            // by now, or not to be read further after a failure.
            zis.close();
        }

    }

    /**
     * Return a normalized zip entry name that will not start with "/" and will
     * be useable as an IPath.
     */
    public static String getZipEntryName(ZipEntry entry) {
        String name = entry.getName();
        // Sometimes zip files have absolute names
        if (name.startsWith("/")) { //$NON-NLS-1$
            name = name.substring(1);
        }
        return name;
    }

    /**
     * Return true if this name represents a zip directory
     */
    public static boolean isZipEntryDir(String name) {
        // Zip marks directory entries with a trailing slash.
        if (name.endsWith("/")) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    /**
     * Used to pass back the number of bytes that we actually took out of the
     * array
     */
    public static class OffsetHolder {
        /**
         * Count of valid bytes at the start of the returned array.
         */
        public int _offset;
    }

    /**
     * Get the byte array for this entry
     * 
     * @param zis
     *            the zip input stream
     * @param entry
     *            the current entry we are positioned at
     */
    public static byte[] getZipEntryBytes(final ZipInputStream zis,
            ZipEntry entry, OffsetHolder offsetHolder) throws IOException {
        // getSize is -1 when the size is not known up front, as in streamed entries. An empty
        // entry gets the buffer too, since an empty one would never grow.
        int size = (int)entry.getSize();
        if (size <= 0) {
            // This is how much we gobble of an unknown size
            size = 16384;
        }

        byte[] bytes = new byte[size];

        int offset = 0;
        while (true) {
            final int localRead;

            /*
             * Grow the array if it is full
             */
            if (offset == size) {
                // The array doubles, e.g. 16384 to 32768 to 65536. Even a known size of 100 grows
                // once to 200 before read reports the end, so the array is rarely exact.
                final byte[] newbuf = new byte[size << 1];
                System.arraycopy(bytes, 0, newbuf, 0, size);
                bytes = newbuf;
                size = newbuf.length;
            }
            localRead = zis.read(bytes, offset, size - offset);
            if (localRead == -1) {
                break;
            }
            offset += localRead;
        }
        // The holder is optional; pass null when the length is not needed.
        if (offsetHolder != null) {
            offsetHolder._offset = offset;
        }
        return bytes;
    }

    public Map<String, ZipEntry> getArchive() {
        return _zipEntries;
    }

    public ZipFromInputStreamFileStore getFileStore(String uriPath,
            IPath archivePath, String queryString) {
        Map<String, ZipEntry> zipEntryMap = getArchive();

        // Determine the default file (entry) if we aren't given it
        if (queryString == null) {
            // Just get the first part of the first thing in the archive, if it holds any file
            queryString = zipEntryMap.isEmpty() ? "" : zipEntryMap.keySet().iterator().next();
            // E.g. "docs/index.html" becomes "docs".
            queryString = StringUtils.substringBefore(queryString, "/"); //$NON-NLS-1$
        }

        // A store's own toURI puts a leading / before the entry path; the entry keys have none.
        if (queryString.startsWith("/")) { //$NON-NLS-1$
            queryString = queryString.substring(1);
        }

        // Get rid of trailing / if there is it. This can be made
        // to work, but one can never figure out what is the best
        // behavior - should open of the actual file work, should it
        // open the default file (index.html) ...
        if (queryString.endsWith("/")) { //$NON-NLS-1$
            // Only one trailing slash is removed, e.g. "docs/" becomes "docs".
            queryString =
                    queryString.substring(0, queryString.length() - 1);
        }

        IPath entryPath = new Path(queryString);

        return new ZipFromInputStreamFileStore(this, zipEntryMap
                .get(queryString), zipEntryMap, uriPath, entryPath);

    }

    /**
     * Returns a stream over the bytes read for the given entry
     */
    public InputStream getEntryInputStream(ZipEntry zipEntry) {
        // Only the recorded length is exposed; an entry this handler never read gives a null
        // length, and unboxing it throws NullPointerException.
        return new ByteArrayInputStream(_zipEntryBytes.get(zipEntry), 0,
                (_zipEntryByteLengths.get(zipEntry)).intValue());
    }

}
