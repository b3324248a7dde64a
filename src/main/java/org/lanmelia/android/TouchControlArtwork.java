/*
 * Decodes one bitmap per control icon and draws each one scaled to fit, centered in a given
 * rectangle, with alpha and a brightening filter that reflect the button's pressed state.
 */
package org.lanmelia.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

final class TouchControlArtwork {
   /**
    * Drawing indexes this array with the id passed to draw.
    */
   private static final int[] RESOURCES = {
         R.drawable.touch_pause, R.drawable.touch_gas, R.drawable.touch_brake,
         R.drawable.touch_handbrake, R.drawable.touch_shift_up, R.drawable.touch_shift_down,
         R.drawable.touch_nitro, R.drawable.touch_left, R.drawable.touch_right,
         R.drawable.touch_camera, R.drawable.touch_reset
   };

   private final Bitmap[] images = new Bitmap[RESOURCES.length];
   private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
   private final RectF destination = new RectF();
   private final LightingColorFilter pressed =
         new LightingColorFilter(Color.WHITE, 0x202020);

   TouchControlArtwork(Resources resources) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Decodes at the images' native pixel size without density scaling.
      options.inScaled = false;
      for (int index = 0; index < images.length; ++index)
         images[index] = BitmapFactory.decodeResource(resources, RESOURCES[index], options);
   }

   void draw(Canvas canvas, int id, RectF bounds, boolean active, float opacity) {
      Bitmap image = images[id];
      // Keeps the aspect ratio: bounds 200x100 with a 50x50 image gives scale min(4, 2) = 2, so
      // the drawn image is 100x100 and centered.
      float scale = Math.min(bounds.width() / image.getWidth(),
            bounds.height() / image.getHeight());
      float width = image.getWidth() * scale / 2.0f;
      float height = image.getHeight() * scale / 2.0f;
      destination.set(bounds.centerX() - width, bounds.centerY() - height,
            bounds.centerX() + width, bounds.centerY() + height);
      // Idle buttons draw slightly translucent at full opacity; both states are then scaled by the
      // layout opacity.
      paint.setAlpha(Math.round((active ? 255 : 230) * opacity));
      paint.setColorFilter(active ? pressed : null);
      canvas.drawBitmap(image, null, destination, paint);
   }
}
