package com.valtano.base;

import com.valtano.util.Util;

import org.eclipse.core.resources.IFile;

/**
 * This class is used to keep track of sub-references. That is, a file (document
 * or model) references another file. The portion of the document containing the
 * reference is considered to be a "sub-reference".
 */
public class SubReferenced
{
    /**
     * Both public fields feed hashCode and equals. Changing either while the object sits in a hash
     * collection breaks lookups.
     */
    public IFile       _referencedFile;
    public BaseNode _subReferencingNode;

    public SubReferenced(IFile referencedFile, BaseNode subReferencingNode) {
        _referencedFile = referencedFile;
        _subReferencingNode = subReferencingNode;
    }

    @Override
    public int hashCode() {
        // Null fields contribute 0, which keeps the hash consistent with the null-tolerant equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_referencedFile == null) ? 0 : _referencedFile.hashCode());
        result = prime * result
                 + ((_subReferencingNode == null) ? 0 : _subReferencingNode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a subclass instance never equals a SubReferenced.
        if (getClass() != obj.getClass())
            return false;
        final SubReferenced other = (SubReferenced) obj;
        if (!Util.equalsWithNull(_referencedFile, other._referencedFile))
            return false;
        if (!Util.equalsWithNull(_subReferencingNode, other._subReferencingNode))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "subrefed - refed: " + _referencedFile + " subRefing: " + _subReferencingNode;
    }

}
