/*
 * Collects public long counters that other code updates directly, and turns them into a
 * newline-separated report through toString. The report also includes open zip-file counts from
 * three registered file systems and Java heap figures. reset zeroes the counters between
 * measurement runs, and the static heap helpers can also be called on their own.
 */
package com.valtano.base;

import com.valtano.base.filesystem.classpath.ClasspathFileSystem;
import com.valtano.base.filesystem.platform.PlatformFileSystem;
import com.valtano.base.filesystem.zip.ZipFileSystem;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;

/**
 * These will be filled in to come easily accessible variabled for performance
 * testing of various things
 */

public class BaseCounters {
    public long _readMainObject;

    public long _saveMainObject;

    public long _saveProperties;

    public long _restoreProperties;

    public long _addProperties;

    public long _deferredSaves;

    public long _depManagerBuildReferencedFilesMap;

    public long _depManagerReadAllProjects;

    public long _closeWaitForDeferredSaves;

    public long _closeWaitTimeForDeferredSaves;

    public long _editorTreeActionExecutes;

    public long _treeAdds;

    public long _treeAddsRemaining;

    public long _treeExpands;

    /**
     * Zeroes every counter except _treeAddsRemaining, which keeps its value across resets.
     */
    public void reset() {
        _saveProperties = 0;
        _restoreProperties = 0;
        _addProperties = 0;
        _readMainObject = 0;
        _saveMainObject = 0;
        _deferredSaves = 0;
        _depManagerBuildReferencedFilesMap = 0;
        _depManagerReadAllProjects = 0;
        _closeWaitForDeferredSaves = 0;
        _closeWaitTimeForDeferredSaves = 0;
        _editorTreeActionExecutes = 0;
        _treeAdds = 0;
        _treeExpands = 0;
    }

    /**
     * Converts bytes to whole mebibytes by integer division, which truncates: 1572864 bytes gives
     * 1M, and anything under 1048576 gives 0M.
     */
    protected static String toMeg(long size) {
        return Long.toString(size/(1024*1024)) + "M";
    }
    
    /**
     * Reports the heap currently allocated, the free part of that allocation and the most the JVM
     * may grow to. Each figure is read by a separate call, so together they are not one snapshot.
     */
    public static String javaHeapStatus() {
        return "Java Heap Total/Free/Max: " 
            + toMeg(Runtime.getRuntime().totalMemory()) + "/"
            + toMeg(Runtime.getRuntime().freeMemory()) + "/"
            + toMeg(Runtime.getRuntime().maxMemory());
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Save properties: " + _saveProperties);
        sb.append("\n");
        sb.append("Restore properties: " + _restoreProperties);
        sb.append("\n");
        sb.append("Add properties: " + _addProperties);
        sb.append("\n");
        sb.append("Read main object: " + _readMainObject);
        sb.append("\n");
        sb.append("Save main object: " + _saveMainObject);
        sb.append("\n");
        sb.append("Deferred saves (occurrances): " + _deferredSaves);
        sb.append("\n");
        sb.append("Close wait for deferred saves (occurrances): "
                + _closeWaitForDeferredSaves);
        sb.append("\n");
        sb.append("Close wait time for deferred saves (ms): "
                + _closeWaitTimeForDeferredSaves);
        sb.append("\n");
        sb.append("Dep mgr - read all projects: " + _depManagerReadAllProjects);
        sb.append("\n");
        sb.append("Dep mgr - build referenced files map: "
                + _depManagerBuildReferencedFilesMap);
        sb.append("\n");
        sb.append("Editor tree action executes: " + _editorTreeActionExecutes);
        sb.append("\n");
        sb.append("Tree adds: " + _treeAdds);
        sb.append("\n");
        sb.append("Tree adds remaining: " + _treeAddsRemaining);
        sb.append("\n");
        sb.append("Tree expands: " + _treeExpands);
        sb.append("\n");
                
        // EFS.getFileSystem throws CoreException when a scheme is not registered; the empty catch
        // then skips the remaining zip counts while the report goes on. Each cast expects that
        // exact class to be registered for the scheme, otherwise a ClassCastException escapes.
        try {
            sb.append("Current zip files: " + 
                ((ZipFileSystem)EFS.getFileSystem("zip")).getActiveZipFileCount());
            sb.append("\n");

            sb.append("Current classpath (zip) files: " + 
                ((ClasspathFileSystem)EFS.getFileSystem("classpath")).getActiveZipFileCount());
            sb.append("\n");

            sb.append("Current platform (zip) files: " + 
                ((PlatformFileSystem)EFS.getFileSystem("platform")).getActiveZipFileCount());
            sb.append("\n");
            
        } catch (CoreException e) {
        }

        sb.append(javaHeapStatus());
        sb.append("\n");
        // Appended with no trailing newline, so this text ends the report.
        sb.append(ImportExportBase.printTestCanceledInfo());
        return sb.toString();
    }
}
