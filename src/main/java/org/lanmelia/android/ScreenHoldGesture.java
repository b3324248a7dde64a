/*
 * Tracks one pointer for a press-and-hold gesture. begin claims the pointer; activate marks the
 * hold unless reject came first. move tolerates motion within slop until activation. cancel
 * releases the pointer.
 */
package org.lanmelia.android;

final class ScreenHoldGesture {
   static final int DELAY_MS = 500;

   private int pointer = -1;
   private float startX;
   private float startY;
   private boolean active;
   private boolean rejected;

   boolean begin(int pointer, float x, float y) {
      // A second pointer cannot start while one is still owned.
      if (this.pointer >= 0)
         return false;
      this.pointer = pointer;
      startX = x;
      startY = y;
      active = false;
      rejected = false;
      return true;
   }

   boolean owns(int pointer) {
      return this.pointer == pointer;
   }

   boolean activate() {
      if (pointer < 0 || rejected)
         return false;
      active = true;
      return true;
   }

   boolean move(float x, float y, float slop) {
      // Once active, any movement is accepted; before that the pointer must stay within a
      // slop-sized square around the start point.
      return active || Math.abs(x - startX) <= slop && Math.abs(y - startY) <= slop;
   }

   void reject() {
      rejected = true;
      active = false;
   }

   void cancel() {
      // rejected is left set here; begin clears it for the next gesture.
      pointer = -1;
      active = false;
   }
}
