/*
 * Callback through which a caller hands over a target object of any type.
 */
package com.valtano.base;

public interface NeedTargetObject
{
   void setTargetObject(Object targetObject);
}
