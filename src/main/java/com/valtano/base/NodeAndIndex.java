/*
 * Pairs a base node with an int index through matching getters and setters.
 */
package com.valtano.base;

public interface NodeAndIndex
{
   void setBaseNode(BaseNode baseNode);

   BaseNode getBaseNode();

   void setIndex(int index);

   int getIndex();
}
