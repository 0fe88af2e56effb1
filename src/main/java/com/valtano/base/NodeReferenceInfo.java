package com.valtano.base;

import com.valtano.util.Util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Records that the referencing (child) file, or a node inside it named by _subReferencingPath,
 * refers to the referenced (parent) file. Equality, hashing and the stored string use only the two
 * files and the sub path, never the cached nodes or flags.
 */
public class NodeReferenceInfo implements Cloneable, Comparable
{
    public IFile            _referencedFile;
    public IFile            _referencingFile;
    public BaseMainNode     _referencing;
    public String           _subReferencingPath;
    public BaseNode         _subReferencing;
    public String           _pathInMainNode;
    public boolean          _needsValidation;
    public boolean          _currentlyEditing;

    public QualifiedName    _qualName;
    /**
     * Set only by clone(), so a change to the validation flag on a clone reaches the entry it was
     * cloned from.
     */
    public NodeReferenceInfo _sourceOfClone;

    /***
     * Create a NodeReferenceInfo
     * 
     * @param referenced
     *            This is either a SubReferenced, a file, or a child (referencing)
     *            instance of BaseNode. If a SubReferenced, then the
     *            subReferencingPath of the referenceInfo is set from the
     *            subReferencingNode
     * 
     * @param referencing
     *            The file which is referencing the referenced item
     */
    public static NodeReferenceInfo createNodeReferenceInfo(Object referenced,
                                                            IFile referencing)
    {
        // There cannot be a referencing node at this point,
        // you have to wait until the main node is created, then find
        // the identifying node to build the reference info.
        BaseNode subRefNode = null;
        String subRefPath = null;
        IFile referencedFile;

        if (referenced instanceof SubReferenced)
        {
            // For a SubReferenced only the identifying path of its node is kept; the node is found
            // again later by resolve().
            SubReferenced sr = (SubReferenced)referenced;
            referencedFile = sr._referencedFile;
            if (sr._subReferencingNode != null)
            {
                subRefPath = sr._subReferencingNode.getIdentifyingPath();
            }
        }
        else
        {
            if (referenced instanceof IFile)
            {
                referencedFile = (IFile)referenced;
            }
            else
            {
                // Anything that is neither a SubReferenced nor an IFile must be a BaseNode, or
                // this cast throws ClassCastException.
                subRefNode = (BaseNode)referenced;
                referencedFile = subRefNode.getResource();
            }
        }

        NodeReferenceInfo nrInfo = new NodeReferenceInfo(referencedFile,
            referencing);

        nrInfo._subReferencingPath = subRefPath;
        return nrInfo;
    }

    /**
     * Create a NodeReferenceInfo for a main node
     */
    public NodeReferenceInfo(IFile referencedFile, IFile referencingFile)
    {
        _referencedFile = referencedFile;
        _referencingFile = referencingFile;
    }

    /**
     * Create a NodeReferenceInfo for the node in the main node identified by the
     * storedString
     */
    public NodeReferenceInfo(IFile mainFile, String storedString)
    {

        String refString;
        // The stored form is "file" or "file,subPath", split at the first comma, so the file part
        // cannot contain a comma but the sub path can. For example "dir/a.xml,/root/x" gives
        // "dir/a.xml" and "/root/x".
        int comma = storedString.indexOf(',');
        if (comma >= 0)
        {
            refString = storedString.substring(0, comma);
            _subReferencingPath = storedString.substring(comma + 1);
        }
        else
        {
            refString = storedString;
        }

        // A relative path is taken as relative to the project of mainFile, which matches how
        // toStoredString writes it.
        IPath refedPath = readPathInProject(mainFile.getProject(), refString);
        _referencedFile = mainFile.getWorkspace().getRoot().getFile(refedPath);
        _referencingFile = mainFile;
    }

    public BaseNode getNodeToValidate()
    {
        // The node is this the referencing (child) node,
        // not the referenced (parent node) since that is the
        // source of the error
        return getReferencingKey();
    }

    public boolean isNeedsValidation()
    {
        return _needsValidation;
    }

    public void setNeedsValidation(boolean needs)
    {
        _needsValidation = needs;
        // Walks back through the whole chain of clones, so every ancestor gets the same flag.
        if (_sourceOfClone != null)
        {
            _sourceOfClone.setNeedsValidation(needs);
        }
    }

    /**
     * Find the referencing main node and, if the subPath is set, the
     * sub-referencing node within it
     */
    public synchronized void resolve()
    {

        // The main node is looked up only while it is still unknown; once found it is cached, and
        // a failed lookup is retried on the next call.
        if (_referencing == null)
        {
            // Go through all the potential node types
            _referencing = BasePlugin.getAppEditor().getRuntime()
                .findMainNode(_referencingFile,
                    null,
                    AppRuntime.FOR_DEPENDENCY | AppRuntime.SUPPRESS_ERROR_DIALOG | AppRuntime.ONLY_FROM_MEMORY);
        }

        if (_referencing == null)
        {
            return;
        }

        // The sub-referencing node is looked up again on every call while a sub path is set.
        if (_subReferencingPath != null)
        {
            _subReferencing = _referencing.findReferencingNode(_subReferencingPath);
        }
    }

    /***
     * Return the node used in the key for this reference. If there is a
     * sub-referencing node, that is a more specific key, if not, the entire
     * referencing file is used
     */
    public BaseNode getReferencingKey()
    {
        resolve();
        // Without a sub path the whole main node is the key. With a sub path the result is null
        // whenever the main node could not be found.
        if (_subReferencingPath == null)
        {
            return _referencing;
        }

        return _subReferencing;
    }

    /**
     * Return the appropriate string for saving or comparing
     */
    public String toStoredString()
    {
        // The path is written relative to the referencing file's project, which the string
        // constructor reads back against the same project.
        IPath refedPath = writePathInProject(_referencingFile.getProject(),
            _referencedFile);
        if (_subReferencingPath == null)
        {
            return refedPath.toPortableString();
        }

        return refedPath.toPortableString() + "," + _subReferencingPath;
    }

    /**
     * If the path is relative, make it relative to the project, but if it is
     * in a different project, make it absolute
     */
    public IPath readPathInProject(IProject project, String pathStr)
    {

        IPath path = new Path(pathStr);
        // A relative path gets the project name prepended, so "dir/a.xml" in project P becomes
        // "P/dir/a.xml".
        if (!path.isAbsolute())
        {
            path = new Path(project.getName()).append(path);
        }

        return path;
    }

    /**
     * Write the file in the appropriate format for the context, either absolute
     * if it is in a different project, otherwise, relative to the project.
     */
    public IPath writePathInProject(IProject project, IResource refedFile)
    {
        if (refedFile.getProject().equals(project))
        {
            // A file in the same project is stored project-relative; a file in another project
            // gets its full path, which starts with that project's name.
            return refedFile.getProjectRelativePath();
        }
        else
        {
            return refedFile.getFullPath();
        }
    }

    public String toString()
    {
        return Util.id(this) + " refed (parent): " + _referencedFile
               + (_referencingFile != null ? " referencingFile (child): "
                                             + _referencingFile : "")
               + (_subReferencingPath != null ? " subReferencingPath (child): "
                                                + _subReferencingPath : "")
               + (_subReferencing != null ? " subReferencing (child): "
                                            + _subReferencing : "")
               + (_pathInMainNode != null ? " pathInMain: " + _pathInMainNode
                                           : "")
               + (_currentlyEditing ? " (editing)" : "")
               + (_needsValidation ? " (needsVal)" : "");
    }

    public boolean equals(Object other)
    {

        if (this == other)
            return true;

        if (other == null)
            return false;

        if (!(other instanceof NodeReferenceInfo))
            return false;

        NodeReferenceInfo nrInfo = (NodeReferenceInfo)other;
        // _referencedFile must not be null here; the other two fields may be null.
        if (!_referencedFile.equals(nrInfo._referencedFile))
        {
            return false;
        }

        if (!Util.equalsWithNull(_referencingFile, nrInfo._referencingFile))
        {
            return false;
        }

        if (!Util.equalsWithNull(_subReferencingPath, nrInfo._subReferencingPath))
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        // Uses the same three fields as equals, with null counting as 0.
        int hash = _referencedFile.hashCode()
                   + (_referencingFile != null ? _referencingFile.hashCode()
                                                : 0)
                   + (_subReferencingPath != null ? _subReferencingPath
                       .hashCode()
                                                   : 0);

        return hash;
    }

    public Object clone()
    {
        try
        {
            // Shallow copy: the clone shares the files and any nodes already resolved.
            NodeReferenceInfo nrClone = (NodeReferenceInfo)super.clone();
            // This is used to propagate the "needsValidation" state.
            nrClone._sourceOfClone = this;
            return nrClone;
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot be reached, because this class implements Cloneable.
            return null;
        }
    }

    public int compareTo(Object o)
    {
        NodeReferenceInfo other = (NodeReferenceInfo)o;
        // Orders by the referencing file's full path, so both entries need a non-null
        // _referencingFile.
        int result = _referencingFile.getFullPath()
            .toString()
            .compareTo(other._referencingFile.getFullPath().toString());

        if (result == 0)
        {
            // Distinct entries from the same referencing file are ordered by the other fields of
            // equals, the referenced file and then the sub path (none first), so a sorted
            // collection keeps both and finds each again.
            result = _referencedFile.getFullPath().toString()
                .compareTo(other._referencedFile.getFullPath().toString());
            if (result == 0 && !Util.equalsWithNull(_subReferencingPath, other._subReferencingPath))
            {
                result = _subReferencingPath == null ? -1 : other._subReferencingPath == null ? 1
                    : _subReferencingPath.compareTo(other._subReferencingPath);
            }
        }
        return result;
    }

}
