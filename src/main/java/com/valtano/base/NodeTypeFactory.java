package com.valtano.base;

/**
 * Maps a base type and type number to a node class, for types created at run time.
 */
public interface NodeTypeFactory
{
    /**
     * Return the class associated with the BaseTypeNode and typeNumber. Used
     * when there are dynamic type instances.
     * 
     */
    Class getNodeClass(BaseTypeNode baseType, int typeNumber);

}
