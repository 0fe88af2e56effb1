package com.valtano.base;

/**
 * Notified when a node is modified.
 */
public interface ModifiedListener
{

   /**
    * The argument is the node that was modified.
    */
   void modified(BaseNode node);
}
