/*
 * Draws the on-screen race buttons over the native game and turns touches into a button bitmask
 * for native code. While resumed, a self-rescheduling refresh polls native state every 100 ms:
 * visibility, which buttons are available, whether a hold gesture is allowed, and editor requests.
 * In edit mode the same rectangles are dragged and resized instead, and their centers are stored
 * in the layout as fractions of the view size. Touches on empty screen can become a hold gesture
 * that engages after 500 ms. resumeControls starts the polling, pauseControls stops it, and
 * beginEditing and endEditing are used as a pair.
 */
package org.lanmelia.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class RaceControlsView extends View {
    /**
     * One rectangle per layout id, indexed by button number; that index is also the bit used in
     * held and buttonMask.
     */
    private final RectF[] bounds = new RectF[TouchLayout.IDS.length];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TouchControlArtwork artwork;
    /**
     * Pointer id mapped to the button it currently touches, or -1 when over nothing; held is
     * rebuilt from it after each touch event.
     */
    private final SparseIntArray pointers = new SparseIntArray();
    private TouchLayout layout = new TouchLayout();
    private boolean racing;
    private boolean resumed;
    private boolean editing;
    private boolean snapToGrid;
    private int dragPointer = -1;
    private int dragButton = -1;
    private int selectedButton = -1;
    private float dragOffsetX;
    private float dragOffsetY;
    /**
     * Snapshot taken by beginEditing so endEditing(false) can restore it.
     */
    private TouchLayout originalLayout;
    private Runnable selectionChanged;
    private Runnable editorRequest;
    /**
     * Bitmask of pressed buttons, bit i for button i, as last passed to nativeSetButtons.
     */
    private int held;
    /**
     * Bitmask polled from native; outside editing, a clear bit hides that button and makes it
     * ignore touches.
     */
    private int buttonMask;
    /**
     * Size factor against the reference screen, set by arrangeButtons; it is 0 until the first
     * layout with a nonzero size.
     */
    private float scale;
    private final ScreenHoldGesture screenHold = new ScreenHoldGesture();
    private boolean holdEnabled;
    /**
     * Posted 500 ms after a hold begins; it engages the native hold only if, when it fires,
     * controls are still resumed, hold is enabled, editing is off and screenHold.activate()
     * returns true.
     */
    private final Runnable activateHold = () -> {
        if (resumed && holdEnabled && !editing && screenHold.activate()) {
            nativeSetHold(true);
        }
    };
    /**
     * Last traced value per pointer (hit button + 1, plus 32 when it owns the hold), used to skip
     * trace lines that would repeat.
     */
    private final SparseIntArray tracePointers = new SparseIntArray();
    private int traceHeld = -1;
    /**
     * Each detected state change cancels all input first, so no button or hold stays engaged
     * across it.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (!resumed) {
                return;
            }
            // The native request is polled on every tick, but the listener runs only outside
            // editing.
            if (nativeTakeEditorRequest() && !editing && editorRequest != null) editorRequest.run();
            boolean hold = nativeHoldEnabled();
            // Only a change from enabled to disabled cancels input.
            if (holdEnabled && !hold) cancelInput();
            holdEnabled = hold;
            int mask = nativeButtonMask();
            if (buttonMask != mask) {
                cancelInput();
                buttonMask = mask;
                invalidate();
            }
            boolean visible = nativeVisible();
            if (visible != racing) {
                cancelInput();
                racing = visible;
                invalidate();
            }
            postDelayed(this, 100);
        }
    };

    RaceControlsView(Context context) {
        super(context);
        artwork = new TouchControlArtwork(context.getResources());
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        for (int i = 0; i < bounds.length; i++) bounds[i] = new RectF();
    }

    /**
     * Turning snapping on while editing moves every button onto the grid at once.
     */
    void setSnapToGrid(boolean enabled) { snapToGrid = enabled; if (editing && enabled) snapAllButtons(); invalidate(); }

    /**
     * Snaps the requested center to a grid with a scale * 20 step, within the range that keeps the
     * button on screen, then stores the clamped center as fractions of the view size. For example,
     * a 1920x1080 view gives scale 2 and a 40 px step.
     */
    private void moveEditedButton(int button, float centerX, float centerY) {
        // The fractions below divide by the view size, so nothing is stored before the view has a
        // size.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        RectF bounds = this.bounds[button];
        if (snapToGrid) {
            float base = scale * TouchGrid.STEP;
            centerX = TouchGrid.snap(centerX, bounds.width() / 2f, getWidth() - bounds.width() / 2f, base);
            centerY = TouchGrid.snap(centerY, bounds.height() / 2f, getHeight() - bounds.height() / 2f, base);
        }
        moveButton(button, centerX, centerY);
        // Reads the clamped bounds rather than the requested center, so the stored position
        // matches what is drawn.
        layout.setPosition(button, bounds.centerX() / getWidth(), bounds.centerY() / getHeight());
    }

    private void snapAllButtons() { for (int i = 0; i < bounds.length; i++) { RectF b = bounds[i]; moveEditedButton(i, b.centerX(), b.centerY()); } }

    void setSelectionChanged(Runnable listener) { selectionChanged = listener; }

    int getSelectedButton() { return selectedButton; }

    /**
     * Returns 1 when nothing is selected.
     */
    float getSelectedSize() {
        return selectedButton < 0 ? 1f : layout.getSize(selectedButton);
    }

    /**
     * The current center is stored first because arrangeButtons rebuilds every rectangle from the
     * defaults; without it, a resized button that was never moved would jump back to its default
     * spot.
     */
    void resizeSelected(float value) {
        if (!editing || selectedButton < 0) return;
        RectF b = bounds[selectedButton];
        layout.setPosition(selectedButton, b.centerX() / getWidth(), b.centerY() / getHeight());
        layout.setSize(selectedButton, value);
        arrangeButtons(getWidth(), getHeight());
        invalidate();
    }

    void setEditorRequest(Runnable listener) { editorRequest = listener; }

    /**
     * Keeps the result of value.copy() and lays the buttons out again with it.
     */
    void setLayout(TouchLayout value) { layout = value.copy(); arrangeButtons(getWidth(), getHeight()); invalidate(); }

    TouchLayout getLayout() { return layout.copy(); }

    float getButtonOpacity() { return layout.getOpacity(); }

    void setButtonOpacity(float value) { if (!editing) return; layout.setOpacity(value); invalidate(); }

    /**
     * Live input is cancelled so no button stays pressed into the editor, and the layout is
     * snapshotted before the editing flag is set.
     */
    void beginEditing() {
        cancelInput();
        selectedButton = -1;
        originalLayout = layout.copy();
        editing = true;
        nativeSetEditing(true);
        invalidate();
    }

    /**
     * Discarding restores the snapshot through setLayout, which also re-arranges the buttons;
     * cancelInput at the end clears input and redraws.
     */
    void endEditing(boolean save) {
        if (!editing) return;
        editing = false;
        dragButton = -1;
        dragPointer = -1;
        if (!save) setLayout(originalLayout);
        originalLayout = null;
        nativeSetEditing(false);
        cancelInput();
    }

    /**
     * Runs the selection listener so UI showing the selected size can refresh; selectedButton
     * itself is left as it was.
     */
    void resetLayout() {
        setLayout(new TouchLayout());
        if (selectionChanged != null) selectionChanged.run();
    }

    private boolean buttonAvailable(int button) {
        // In edit mode every button can be seen and touched, whatever the mask says.
        return editing || (buttonMask & (1 << button)) != 0;
    }

    /**
     * Sends trace lines only when something changed: any action other than MOVE, a new held mask,
     * or a new per-pointer value. For example, a pointer over button 3 that owns the hold gives 3
     * + 1 + 32 = 36, and one over nothing gives 0.
     */
    private void traceInput(MotionEvent event, boolean accepted) {
        if (!nativeInputTraceEnabled()) return;
        int action = event.getActionMasked();
        boolean changed = action != MotionEvent.ACTION_MOVE || traceHeld != held;
        for (int index = 0; index < event.getPointerCount(); index++) {
            int pointer = event.getPointerId(index);
            int button = hit(event.getX(index), event.getY(index));
            int value = button + 1 + (screenHold.owns(pointer) ? 32 : 0);
            if (tracePointers.get(pointer, -1) != value) changed = true;
            tracePointers.put(pointer, value);
        }
        traceHeld = held;
        if (changed) {
            nativeTraceInput("eventTime=" + event.getEventTime() + " action=" + action
                    + " index=" + event.getActionIndex()
                    + " accepted=" + accepted + " resumed=" + resumed + " racing=" + racing
                    + " editing=" + editing + " mask=" + held + " available=" + buttonMask
                    + " size=" + getWidth() + "x" + getHeight());
            for (int index = 0; index < event.getPointerCount(); index++) {
                int pointer = event.getPointerId(index);
                int button = hit(event.getX(index), event.getY(index));
                nativeTraceInput("pointer=" + pointer + " x=" + event.getX(index)
                        + " y=" + event.getY(index) + " hit="
                        + (button < 0 ? "none" : TouchLayout.IDS[button])
                        + " holdOwner=" + screenHold.owns(pointer));
            }
        }
        // Trace memory is cleared when the gesture ends; POINTER_UP drops only the lifted pointer.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            tracePointers.clear();
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            tracePointers.delete(event.getPointerId(event.getActionIndex()));
        }
    }

    /**
     * Removing any pending refresh first keeps repeated resumes from starting a second polling
     * loop.
     */
    void resumeControls() {
        resumed = true;
        removeCallbacks(refresh);
        post(refresh);
    }

    /**
     * racing stays false, which hides the controls until a later refresh reads native visibility
     * again.
     */
    void pauseControls() {
        resumed = false;
        removeCallbacks(refresh);
        cancelInput();
        racing = false;
        invalidate();
    }

    /**
     * Clears the pending hold, the hold gesture, the pointer map and the local mask, then calls
     * nativeCancel.
     */
    void cancelInput() {
        removeCallbacks(activateHold);
        screenHold.cancel();
        nativeSetHold(false);
        pointers.clear();
        held = 0;
        nativeCancel();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the refresh loop so no posted runnable outlives the window.
        pauseControls();
        super.onDetachedFromWindow();
    }

    private void panel(int button, float x, float y, float width, float height) {
        RectF r = bounds[button];
        r.set(x, y, x + width, y + height);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Touches in progress refer to the old rectangles, so they are dropped before re-layout.
        cancelInput();
        arrangeButtons(width, height);
    }

    /**
     * Each button is scaled around its default center by its layout size, capped at the view size,
     * then placed at its stored fractional position if it has one and clamped on screen. For
     * example, at scale 2 button 0 defaults to 216x76 with center (144, 74); size 1.5 makes it
     * 324x114 around that center.
     */
    private void arrangeButtons(int width, int height) {
        if (width <= 0 || height <= 0) return;
        // Default positions are laid out for a 960x540 reference screen.
        scale = Math.min(width / 960f, height / 540f);
        float m = scale * 18;
        float bottom = height - m;
        panel(0, m, m, scale * 108, scale * 38);
        panel(9, width - m - scale * 64, m, scale * 64, scale * 50);
        panel(10, 118 * scale + m, m, scale * 64, scale * 50);
        panel(7, m, bottom - scale * 78, scale * 86, scale * 78);
        panel(8, m + scale * 98, bottom - scale * 78, scale * 86, scale * 78);
        panel(5, m, bottom - scale * 174, scale * 86, scale * 88);
        panel(4, m + 98 * scale, bottom - 174 * scale, scale * 86, scale * 88);
        panel(1, width - m - scale * 90, bottom - scale * 132, scale * 90, scale * 132);
        panel(2, width - m - scale * 184, bottom - scale * 90, scale * 82, scale * 90);
        panel(3, width - m - 184 * scale, bottom - 154 * scale, scale * 82, scale * 52);
        panel(6, width - m - scale * 90, bottom - 198 * scale, scale * 90, scale * 54);
        // The loop reads the default rectangles just written above, so those panel calls must run
        // before it every time.
        for (int button = 0; button < bounds.length; button++) {
            RectF base = bounds[button];
            float size = layout.getSize(button);
            float buttonWidth = Math.min(width, base.width() * size);
            float buttonHeight = Math.min(height, base.height() * size);
            panel(button, base.centerX() - buttonWidth / 2f,
                    base.centerY() - buttonHeight / 2f, buttonWidth, buttonHeight);
            // Places the button at its clamped default position, which is used when the layout has
            // no stored position.
            moveButton(button, base.centerX(), base.centerY());
            if (layout.hasPosition(button)) {
                moveButton(button, layout.getX(button) * width, layout.getY(button) * height);
            }
        }
        if (editing && snapToGrid) snapAllButtons();
    }

    /**
     * Keeps the size and clamps left/top so the rectangle stays inside the view; a button wider
     * than the view is pinned to 0. For example, in a 1000 px view a 200 px button centered at 950
     * gets left = min(800, 850) = 800.
     */
    private void moveButton(int button, float centerX, float centerY) {
        RectF base = bounds[button];
        float width = base.width();
        float height = base.height();
        float left = Math.max(0f, Math.min(getWidth() - width, centerX - width / 2f));
        float top = Math.max(0f, Math.min(getHeight() - height, centerY - height / 2f));
        panel(button, left, top, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn when the race controls are hidden and the editor is closed.
        if (!racing && !editing) return;
        if (editing) {
            canvas.drawColor(0xbb000000);
            if (snapToGrid) drawGrid(canvas);
        }
        for (int i = 0; i < bounds.length; i++) {
            if (!buttonAvailable(i)) continue;
            // A button is highlighted while any pointer holds it, or while it is selected in the
            // editor.
            artwork.draw(canvas, i, bounds[i], (held & (1 << i)) != 0 || (editing && selectedButton == i), layout.getOpacity());
        }
    }

    private void drawGrid(Canvas canvas) {
        float cell = scale * TouchGrid.STEP;
        // Before the first layout scale is 0, and a zero step would never advance these loops.
        if (cell <= 0f) return;
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0x343e9cb8);
        for (float x = 0f; x < getWidth(); x += cell) canvas.drawLine(x, 0, x, getHeight(), paint);
        for (float y = 0f; y < getHeight(); y += cell) canvas.drawLine(0, y, getWidth(), y, paint);
    }

    /**
     * Returns the lowest-numbered available button containing the point, so overlaps resolve to
     * the lower index, or -1 for none.
     */
    private int hit(float x, float y) {
        for (int i = 0; i < bounds.length; i++) {
            if (!buttonAvailable(i)) continue;
            if (bounds[i].contains(x, y)) return i;
        }
        return -1;
    }

    /**
     * Only the first pointer down can pick and drag a button; the stored offset keeps the grab
     * point under the finger. Every event is consumed.
     */
    private boolean editTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragPointer = event.getPointerId(0);
            dragButton = hit(event.getX(), event.getY());
            selectedButton = dragButton;
            if (selectionChanged != null) selectionChanged.run();
            invalidate();
            if (dragButton >= 0) {
                dragOffsetX = event.getX() - bounds[dragButton].centerX();
                dragOffsetY = event.getY() - bounds[dragButton].centerY();
            }
        } else if (action == MotionEvent.ACTION_MOVE && dragButton >= 0) {
            // The dragging pointer may no longer be at index 0 once other pointers have come and
            // gone.
            int index = event.findPointerIndex(dragPointer);
            if (index >= 0) {
                moveEditedButton(dragButton, event.getX(index) - dragOffsetX,
                        event.getY(index) - dragOffsetY);
                invalidate();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_POINTER_UP
                && event.getPointerId(event.getActionIndex()) == dragPointer)) {
            // Reached on full release, on cancel, or when the dragging pointer itself lifts; other
            // pointers lifting don't end the drag.
            dragButton = -1;
            dragPointer = -1;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editing) {
            boolean edited = editTouch(event);
            traceInput(event, edited);
            return edited;
        }
        // The event is refused, so it reaches the views below, when controls are paused or when
        // neither buttons nor hold are active.
        if (!resumed || (!racing && !holdEnabled)) {
            traceInput(event, false);
            return false;
        }
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        // A first finger on a button clears stale pointer state. On empty screen the gesture is
        // refused unless hold can take it.
        if (action == MotionEvent.ACTION_DOWN) {
            if (racing && hit(event.getX(), event.getY()) >= 0) {
                pointers.clear();
            } else if (!holdEnabled) {
                traceInput(event, false);
                return false;
            }
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            cancelInput();
            traceInput(event, true);
            return true;
        }
        // A new finger becomes a hold candidate only when hold is enabled and it does not land on
        // a visible button.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                && holdEnabled && (!racing || hit(event.getX(actionIndex), event.getY(actionIndex)) < 0)
                && screenHold.begin(event.getPointerId(actionIndex), event.getX(actionIndex),
                        event.getY(actionIndex))) {
            postDelayed(activateHold, ScreenHoldGesture.DELAY_MS);
        }
        // The hold owner is kept out of pointers. If it lifts, the hold ends; if screenHold.move
        // returns false under the touch slop, the hold is rejected. Either way the native hold is
        // turned off.
        for (int i = 0; i < event.getPointerCount(); i++) {
            int pointer = event.getPointerId(i);
            if (screenHold.owns(pointer)) {
                boolean ended = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                        && i == actionIndex;
                if (ended || !screenHold.move(event.getX(i), event.getY(i),
                        ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    if (ended) {
                        screenHold.cancel();
                    } else {
                        screenHold.reject();
                    }
                    removeCallbacks(activateHold);
                    nativeSetHold(false);
                }
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                    && i == actionIndex) {
                pointers.delete(pointer);
            } else {
                // Other pointers are hit-tested again on every event, so a sliding finger moves
                // between buttons; outside racing they map to -1.
                pointers.put(pointer, racing ? hit(event.getX(i), event.getY(i)) : -1);
            }
        }
        // held is rebuilt from scratch; for example, pointers on buttons 1 and 4 give 0b10010 =
        // 18.
        held = 0;
        for (int i = 0; i < pointers.size(); i++) {
            int button = pointers.valueAt(i);
            if (button >= 0) held |= 1 << button;
        }
        nativeSetButtons(held);
        traceInput(event, true);
        invalidate();
        return true;
    }

    private static native boolean nativeVisible();
    private static native void nativeSetButtons(int mask);
    private static native void nativeSetHold(boolean enabled);
    private static native boolean nativeHoldEnabled();
    private static native boolean nativeInputTraceEnabled();
    private static native void nativeTraceInput(String message);
    private static native void nativeCancel();
    private static native int nativeButtonMask();
    private static native void nativeSetEditing(boolean enabled);
    private static native boolean nativeTakeEditorRequest();
}
