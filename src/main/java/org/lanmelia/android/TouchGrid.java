/*
 * Snaps editor coordinates to a fixed step.
 */
package org.lanmelia.android;

final class TouchGrid {
   static final float STEP = 20.0f;

   private TouchGrid() {
   }

   /** Snaps to the nearest grid step inside the range; clamps without snapping when no step fits. */
   static float snap(float value, float minimum, float maximum, float step) {
      float first = (float)Math.ceil(minimum / step) * step;
      float last = (float)Math.floor(maximum / step) * step;
      if (first > last)
         return Math.max(minimum, Math.min(maximum, value));
      // Example: value 47, range 10 to 90, step 20 gives first 20, last 80 and rounded 40.
      float snapped = Math.round(value / step) * step;
      return Math.max(first, Math.min(last, snapped));
   }
}
