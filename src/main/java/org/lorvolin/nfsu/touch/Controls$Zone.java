/*
 * Holds the geometry and paint data for one on-screen control, a circle or a rounded rectangle
 * centred on x and y, with precomputed bounds, shadow and inner rectangles, two vertical gradients
 * for the pad's drawing, and the touch hit test.
 */
package org.lorvolin.nfsu.touch;

import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;

final class Controls$Zone {
    final int role;
    final String label;
    String action = "";
    final float x;
    final float y;
    final float radius;
    final float corner;
    final int accent;
    final boolean rectangle;
    final RectF bounds;
    final RectF shadow;
    final RectF inner;
    final LinearGradient glass;
    final LinearGradient pressedGlass;

    public Controls$Zone(int role, String label, float x, float y, float radius, int accent) {
        // A circle is a square of the diameter whose corner equals the radius.
        this(role, label, x, y, radius * 2f, radius * 2f, radius, accent, false);
    }

    public Controls$Zone(int role, String label, float x, float y, float width, float height,
                         float corner, int accent, boolean rectangle) {
        this.role = role;
        this.label = label;
        this.x = x;
        this.y = y;
        this.radius = Math.min(width, height) / 2f;
        this.corner = corner;
        this.accent = accent;
        this.rectangle = rectangle;
        this.bounds = new RectF(x - width / 2f, y - height / 2f,
                x + width / 2f, y + height / 2f);
        this.shadow = new RectF(bounds);
        // The shadow drops by 7.5% of the radius, at least 2 px; the highlight is inset by 5.5%,
        // at least 1 px.
        shadow.offset(0f, Math.max(2f, radius * 0.075f));
        this.inner = new RectF(bounds);
        inner.inset(Math.max(1f, radius * 0.055f), Math.max(1f, radius * 0.055f));
        this.glass = new LinearGradient(0f, bounds.top, 0f, bounds.bottom,
                -13352367, -15590360, Shader.TileMode.CLAMP);
        this.pressedGlass = new LinearGradient(0f, bounds.top, 0f, bounds.bottom,
                -11506561, -14598832, Shader.TileMode.CLAMP);
    }

    /**
     * For circles the factor 1.24 on the squared radius widens the target by about 11%: a 48 px
     * radius accepts up to about 53.5 px.
     */
    public boolean hit(float px, float py) {
        if (!rectangle) {
            float dx = px - x;
            float dy = py - y;
            // Round zones accept touches slightly outside their radius.
            return dy * dy + dx * dx <= radius * radius * 1.24f;
        }

        float horizontal = bounds.width() / 2f;
        float vertical = bounds.height() / 2f;
        // dx and dy measure how far the point lies beyond the rectangle shrunk by the corner
        // radius; the point counts when that distance is within about 1.07 corner radii. With half
        // width 38 and corner 20, a point 39 out gives 441 ≤ 460 and hits, while 40 out gives 484
        // and misses.
        float dx = Math.max(Math.abs(px - x) - horizontal + corner, 0f);
        float dy = Math.max(Math.abs(py - y) - vertical + corner, 0f);
        return dy * dy + dx * dx <= corner * corner * 1.15f;
    }
}
