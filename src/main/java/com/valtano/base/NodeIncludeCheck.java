package com.valtano.base;

/**
 * Used to verify that a node should be included in an operation, such as moving a node
 */
public interface NodeIncludeCheck
{
   /**
    * Return true to keep baseNode in the operation, false to leave it out.
    */
   public boolean includeNode(BaseNode baseNode);
}
