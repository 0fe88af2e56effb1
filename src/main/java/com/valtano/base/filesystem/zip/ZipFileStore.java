package com.valtano.base.filesystem.zip;

import com.valtano.base.BasePlugin;
import com.valtano.base.Messages;
import com.valtano.base.PathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Represents a single zip file or directory
 * 
 */
public class ZipFileStore extends FileStore
{
    /** path to this entry within the zip file */
    protected IPath                _path;
    protected ZipEntry             _zipEntry;
    protected Map<String, ZipEntry> _zipEntryMap;
    protected IFileStore           _rootStore;

    private ZipFile                _zipFile;

    /**
     * Stores of one zip share the same ZipFile and entry map. A null zipEntry means the path has
     * no entry of its own and is treated as a directory.
     */
    public ZipFileStore(IFileStore otherStore, ZipFile zipFile, ZipEntry zipEntry,
            Map<String, ZipEntry> zipEntryMap, IPath path)
    {
        _rootStore = otherStore;
        _zipEntry = zipEntry;
        _zipFile = zipFile;
        _zipEntryMap = zipEntryMap;
        // Must be relative!
        _path = path.makeRelative();
    }

    @Override
    public IFileInfo[] childInfos(int options, IProgressMonitor monitor) throws CoreException
    {
        List<IFileInfo> entries = new ArrayList<IFileInfo>();
        // Keep track of the directories we have seen so we return each one
        // only once (since directories are implicit in zip files we need
        // to manufacture them).
        Map<String, String> dirSet = new HashMap<String, String>();

        // For the root store the path string is empty, so every entry matches and pathLen is 0.
        String pathStr = _path.toString();
        // The number of components in the path so we can verify that each
        // encountered path is smaller
        int pathLen = _path.segmentCount();
        String prefix = pathLen == 0 ? pathStr : _path.addTrailingSeparator().toString();
        for (Iterator<String> it = _zipEntryMap.keySet().iterator(); it.hasNext();)
        {
            // We have a path like this: wsdl/sss.wsdl
            String entry = it.next();

            // If the path we are looking at does not start with the search path
            // and a separator, or is the entry of this directory itself, we can ignore it.
            if (!entry.startsWith(prefix) || entry.equals(prefix))
            {
                continue;
            }

            int entryPathCount = PathUtils.getPathComponentCount(entry);

            // This entry must be longer than the path we are looking for.
            if (entryPathCount < pathLen + 1)
            {
                continue;
            }

            // If they are equal then this is a file, if our count of path
            // components is less, then this is a directory and we need to add
            // it.
            if (entryPathCount == pathLen + 1)
            {
                ZipEntry ze = _zipEntryMap.get(entry);

                entries.add(fileInfoFromZipEntry(ze, ze.getName()));
            }
            else
            {
                // A deeper entry such as "wsdl/x/y.xsd" implies a directory "x". Zip files need
                // not hold entries for directories, so one is made up here.
                IPath path = new Path(entry);
                // Get the entry that we are looking for (will be the first one)
                String childEntryName = path.removeFirstSegments(pathLen).segment(0);
                // Have we already seen it?
                if (dirSet.get(childEntryName) != null)
                {
                    continue;
                }
                // Many entries can share the same first segment; recording it keeps each made-up
                // directory in the result once.
                dirSet.put(childEntryName, childEntryName);
                // A null entry tells fileInfoFromZipEntry to build a directory.
                entries.add(fileInfoFromZipEntry(null, childEntryName));
            }
        }
        return entries.toArray(new IFileInfo[] {});
    }

    @Override
    public String[] childNames(int options, IProgressMonitor monitor) throws CoreException
    {
        // The caller's options are not passed on; childInfos ignores them anyway.
        IFileInfo[] entries = childInfos(EFS.NONE, monitor);
        String[] names = new String[entries.length];
        for (int i = 0; i < names.length; i++)
            names[i] = entries[i].getName();
        return names;
    }

    /**
     * Returns the last '/'-separated segment and ignores one trailing slash: "wsdl/sss.wsdl" gives
     * "sss.wsdl", "wsdl/sub/" gives "sub", and the empty name of the root gives itself.
     */
    private String computeName(String name)
    {
        if (name.length() == 0)
        {
            return name;
        }
        int end = name.length() - 1;
        if (name.charAt(end) == '/')
        {
            end--;
        }
        return name.substring(name.lastIndexOf('/', end) + 1, end + 1);
    }

    /**
     * Every result is read-only and exists. A null entry, or a directory entry of the zip, yields
     * a directory of length 0, dated like the enclosing zip when its store is known.
     */
    protected IFileInfo fileInfoFromZipEntry(ZipEntry zipEntry, String name)
    {

        FileInfo info = new FileInfo(computeName(name));

        info.setAttribute(EFS.ATTRIBUTE_READ_ONLY, true);
        info.setExists(true);
        if (zipEntry == null || zipEntry.isDirectory())
        {
            // Implement a directory here.
            // See if we are in a zip closure - we want to return that
            // date.

            if (_rootStore != null)
            {
                // This fetches the enclosing store's info once per made-up directory.
                IFileInfo enclosingInfo = _rootStore.fetchInfo();
                info.setLastModified(enclosingInfo.getLastModified());
            }
            info.setDirectory(true);
            info.setLength(0);
        }
        else
        {
            info.setLastModified(zipEntry.getTime());
            info.setDirectory(false);
            info.setLength(zipEntry.getSize());
        }
        return info;

    }

    @Override
    public IFileInfo fetchInfo(int options, IProgressMonitor monitor) throws CoreException
    {
        // Any path with no entry, including a name not in the zip, reports as an existing
        // directory.
        return fileInfoFromZipEntry(_zipEntry, getName());
    }

    @Override
    public IFileStore getChild(String name)
    {

        // Lookup uses the relative path string, matching the leading-slash-free keys. A name with
        // no entry gives a store that acts as a directory.
        return new ZipFileStore(_rootStore, _zipFile, _zipEntryMap.get(_path.append(name)
                .toString()), _zipEntryMap, _path.append(name));
    }

    @Override
    public String getName()
    {
        String name = _path.lastSegment();
        // The root path has no last segment.
        return name == null ? "" : name; //$NON-NLS-1$
    }

    @Override
    public IFileStore getParent()
    {
        // The root (no segments) has no parent.
        if (_path.segmentCount() > 0)
            return new ZipFileStore(_rootStore, _zipFile, _zipEntryMap.get(_path
                    .removeLastSegments(1)), _zipEntryMap, _path.removeLastSegments(1));

        return null;
    }

    @Override
    public InputStream openInputStream(int options, IProgressMonitor monitor)
            throws CoreException
    {
        // make sure we are not opening a directory
        try
        {
            // A null entry is a directory or an absent name, so there is nothing to read.
            if (_zipEntry == null)
            {
                throw new IOException(NLS.bind(Messages.ZipFileSystem_EntryNotFound, _path));

            }
            return _zipFile.getInputStream(_zipEntry);
        }
        catch (IOException e)
        {
            // Both the missing-entry case and ZipFile failures reach the caller as a
            // CoreException.
            throw new CoreException(new Status(IStatus.ERROR, BasePlugin.ID, NLS.bind(
                    Messages.ZipFileStore_UnableToOpenInput, this), e));
        }
    }

    @Override
    public URI toURI()
    {
        try
        {
            // java.net.URI rejects a relative path when a scheme is given, so the path is made
            // absolute. The zip's own URI goes in the query, the form getStore parses.
            return new URI(ZipFileSystem.SCHEME_ZIP, null, _path.makeAbsolute().toString(),
                    _rootStore.toURI().toString(), null);
        }
        catch (URISyntaxException e)
        {
            // toURI cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString()
    {
        return _zipFile.getName() + " path: " + _path;
    }

}
