/*
 * Unchecked exception for a rejected object name that carries an int reason code beside its
 * message. The six constants supply codes 1 through 6.
 */
package com.valtano.base;

/**
 * Exception used to indicate that a object name is not valid.
 */

public class InvalidNameException extends RuntimeException
{
   public static final int INVALID_CHARS_IN_NAME = 1;

   public static final int FIRST_CHAR_MUST_BE_LETTER = 2;

   public static final int REFERENCE_NOT_FOUND = 3;

   public static final int NAME_IS_EMPTY = 4;

   public static final int RESERVED_NAME = 5;

   public static final int RESOURCE_ERROR = 6;

   protected int _reason;

   /**
    * The reason is stored as given, so a code outside the constants is kept unchanged.
    */
   public InvalidNameException(String msg, int reason)
   {
      super(msg);
      setReason(reason);
   }

   public void setReason(int reason)
   {
      _reason = reason;
   }

   public int getReason()
   {
      return _reason;
   }

}
