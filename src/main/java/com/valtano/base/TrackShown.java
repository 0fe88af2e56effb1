/*
 * Declares how an object exposes an int of shown flags: set it, read it, or add a mask built from
 * the constants below.
 */
package com.valtano.base;

public interface TrackShown {
   public void addToShown(int mask);

   public void setShown(int val);

   public int getShown();

   // Bit flags combined into the shown value
   public static int                SHOWN_IN_TREE = 0x01;
   /**
    * Each flag uses its own bit, so SHOWN_IN_TREE | SHOWN_SEARCH gives 0x09 with both still
    * testable.
    */
   public static int                SHOWN_BELOW   = 0x02;
   public static int                SHOWN_VALIDATED   = 0x04;
   public static int                SHOWN_SEARCH  = 0x08;
}
