/*
 * Draws an on-screen gamepad over the activity and turns multi-touch input on it into controller
 * state for the native side. rebuildGeometry lays out Controls$Zone objects in a
 * screen-independent unit. onTouchEvent maps pointers to zones through the PointerTracker, and
 * send folds the held controls into one PadState, which is forwarded only when it changes and is
 * also what onDraw paints. While the session is editing, touches go to editTouch instead, which
 * drags zones and writes fractional positions into the session's draft layout. clear drops all
 * held input, including on the native side, and runs whenever geometry or availability changes.
 */
package org.lorvolin.nfsu.touch;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;

/**
 * All drawing shares the single paint field, so each draw helper sets the style, shader, colour
 * and alpha it needs and leaves the style as FILL for the next helper.
 */
final class Controls$Pad extends View {
    private static final int WHITE = -1445644;
    private static final int ICE = -4334870;

    final Controls$Session owner;
    /**
     * Held controls keyed by pointer id, plus the primary and secondary ids that reserve the left
     * and right sticks for one finger each; send reads only its pointers map.
     */
    final PointerTracker input = new PointerTracker();
    /**
     * Edit-mode drags keyed by pointer id; each TouchPoint stores the dragged zone's role in its
     * pointerId field and the offset from finger to zone centre.
     */
    final SparseArray<TouchPoint> drags = new SparseArray<>();
    /**
     * Kept in creation order, which sets both draw order (later zones paint on top) and hit
     * priority (hit scans from the end).
     */
    final ArrayList<Controls$Zone> zones = new ArrayList<>();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Typeface labelFont = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    final Typeface buttonFont = Typeface.create("sans-serif", Typeface.BOLD);
    /**
     * Stick centres and radii that axis() measures against; rebuildGeometry sets defaults, and add
     * then overwrites the centres with the resolved, toolbar-avoiding position.
     */
    float stickX;
    float stickY;
    float stickRadius;
    float rightX;
    float rightY;
    float rightRadius;
    LinearGradient stickKnob;
    /**
     * All-zero state shown after clear so no control is drawn pressed.
     */
    final PadState neutral = new PadState(0f, 0f, 0f, 0f, 0f, 0f, 0);
    /**
     * Last state actually forwarded to native code; null forces the next send through even if the
     * state is all zero.
     */
    PadState sent;
    /**
     * Latest state built by send, used by onDraw for pressed looks and knob offsets even when
     * nothing was forwarded.
     */
    PadState display = neutral;
    /**
     * Pixels per layout unit; every size and offset in rebuildGeometry and the draw helpers is a
     * multiple of it.
     */
    float unit;
    /**
     * Safe-area insets in pixels; layout, clamping and edit positions all keep controls inside the
     * area they leave.
     */
    int leftInset;
    int rightInset;
    int topInset;
    int bottomInset;
    /**
     * These ids only drive the pressed look of the two stick zones in onDraw; input itself comes
     * from the tracker.
     */
    int steeringPointer = MotionEvent.INVALID_POINTER_ID;
    int rightPointer = MotionEvent.INVALID_POINTER_ID;

    /**
     * The view takes touches directly in onTouchEvent, so it is neither focusable nor clickable
     * and is hidden from accessibility; the toolbar labels carry the descriptions.
     */
    public Controls$Pad(Controls$Session owner) {
        super(owner.activity);
        this.owner = owner;
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        paint.setTypeface(labelFont);
    }

    /**
     * Scans from the last zone added to the first, so where zones overlap the one drawn on top
     * wins; null when no zone contains the point.
     */
    public Controls$Zone hit(float x, float y) {
        for (int i = zones.size() - 1; i >= 0; i--) {
            if (zones.get(i).hit(x, y)) return zones.get(i);
        }
        return null;
    }

    /**
     * The offset from the centre is scaled so 80% of the radius is full deflection, clamped to
     * -1..1, then the dead zone is cut out and the rest stretched back to 0..1 so output starts at
     * zero at the dead-zone edge. With radius 71 and a touch 50 px right of centre: 50 / 56.8 =
     * 0.880, (0.880 - 0.07) / 0.93 = 0.871. A touch 3 px off gives 0.053, inside the dead zone, so
     * 0.
     */
    public float axis(float value, float center, float radius) {
        // Full deflection at 80% of the radius, with a 7% dead zone.
        float scaled = Math.max(-1f, Math.min(1f, (value - center) / (radius * 0.8f)));
        float magnitude = Math.abs(scaled);
        if (magnitude < 0.07f) return 0f;
        return Math.copySign((magnitude - 0.07f) / 0.93f, scaled);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In edit mode touches move zones instead of producing input.
        if (owner.editing) return editTouch(event);
        // When input is not allowed, held controls are released and the event refused, so nothing
        // stays pressed natively.
        if (!owner.acceptsInput()) {
            clear();
            return false;
        }

        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int id = event.getPointerId(index);

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            Controls$Zone zone = hit(event.getX(index), event.getY(index));
            // Refusing a first finger that misses every zone tells Android this view does not want
            // the rest of the gesture, so it reaches the views beneath.
            if (zone == null && action == MotionEvent.ACTION_DOWN) return false;
            if (zone != null) {
                int role = zone.role;
                boolean right = role == -7;
                boolean stick = right || role == -1;
                // Stick zones take their axes from the touch-down point at once, so pressing
                // off-centre deflects without waiting for a move.
                float zoneX = !stick ? 0f
                        : axis(event.getX(index), right ? rightX : stickX,
                        right ? rightRadius : stickRadius);
                float zoneY = !stick ? 0f
                        : axis(event.getY(index), right ? rightY : stickY,
                        right ? rightRadius : stickRadius);
                // Any entry already filed under this pointer id is removed first, so a leftover
                // entry from an earlier touch with the same id cannot linger.
                input.pointers.remove(Integer.valueOf(id));
                if (input.primary == id) input.primary = -1;
                if (input.secondary == id) input.secondary = -1;
                // A stick is registered only when no other finger holds it, so a second finger on
                // a busy stick is ignored; zones with role -4 are never registered.
                if (role != -4 && (role != -1 || input.primary == -1)
                        && (role != -7 || input.secondary == -1)) {
                    // Registered roles must be non-zero and within -7..32767, otherwise
                    // IllegalArgumentException is thrown from the touch handler.
                    if (role < -7 || role == 0 || role > 32767) {
                        throw new IllegalArgumentException("role");
                    }
                    if (role == -1) input.primary = id;
                    if (role == -7) input.secondary = id;
                    input.pointers.put(id, new HeldControl(role,
                            PointerTracker.clampAxis(zoneX), PointerTracker.clampAxis(zoneY)));
                }
                // Marks the stick as touched for onDraw when the tracker now reports -1 or -7 for
                // this pointer.
                if (input.pointerIdOf(id) == -1) steeringPointer = id;
                if (input.pointerIdOf(id) == -7) rightPointer = id;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // ACTION_MOVE carries every active pointer, so all are scanned; only stick pointers
            // update, and buttons are not re-hit-tested, so a held button stays held until its
            // finger lifts even if it slides off.
            for (int i = 0; i < event.getPointerCount(); i++) {
                int movingId = event.getPointerId(i);
                int owner = input.pointerIdOf(movingId);
                // The local owner is the value pointerIdOf reports for this pointer, compared
                // against the two stick roles.
                if (owner == -1 || owner == -7) {
                    boolean right = owner == -7;
                    float moveX = axis(event.getX(i), right ? rightX : stickX,
                            right ? rightRadius : stickRadius);
                    float moveY = axis(event.getY(i), right ? rightY : stickY,
                            right ? rightRadius : stickRadius);
                    HeldControl held = (HeldControl) input.pointers.get(movingId);
                    // The held entry is checked again before writing so a pointer whose entry is
                    // missing or not a stick is left alone.
                    if (held != null && (held.role == -1 || held.role == -7)) {
                        held.x = PointerTracker.clampAxis(moveX);
                        held.y = PointerTracker.clampAxis(moveY);
                    }
                }
            }
        } else if (action != MotionEvent.ACTION_POINTER_UP && action != MotionEvent.ACTION_UP) {
            // Cancel and outside events drop every held control; any other unhandled action
            // changes nothing but still reaches send below.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
                input.pointers.clear();
                input.primary = -1;
                input.secondary = -1;
                rightPointer = MotionEvent.INVALID_POINTER_ID;
                steeringPointer = MotionEvent.INVALID_POINTER_ID;
            }
        } else {
            // One finger lifted: only its entry and stick reservations are dropped, leaving other
            // fingers held.
            input.pointers.remove(Integer.valueOf(id));
            if (input.primary == id) input.primary = -1;
            if (input.secondary == id) input.secondary = -1;
            if (id == steeringPointer) steeringPointer = MotionEvent.INVALID_POINTER_ID;
            if (id == rightPointer) rightPointer = MotionEvent.INVALID_POINTER_ID;
            // The final ACTION_UP means no finger is left, so everything is reset in case any
            // entry was missed.
            if (action == MotionEvent.ACTION_UP) {
                input.pointers.clear();
                input.primary = -1;
                input.secondary = -1;
                rightPointer = MotionEvent.INVALID_POINTER_ID;
                steeringPointer = MotionEvent.INVALID_POINTER_ID;
            }
        }
        // Every handled event rebuilds and possibly forwards the state, then redraws so pressed
        // looks follow.
        send();
        invalidate();
        return true;
    }

    /**
     * Returns a centre for a control of the given half size that does not overlap the visible
     * toolbar grown by a 5 dp gap. Example with the grown toolbar at x 395..605, y 15..85 and a
     * 30x30-half control at (450, 60): candidates are left (365, 60), right (635, 60), below (450,
     * 115) and above (450, -15); assuming clamping moves none of them, below wins with squared
     * distance 3025 against 5625, 7225 and 34225.
     */
    public float[] avoidToolbar(float x, float y, float halfWidth, float halfHeight) {
        // Controls must never sit under the visible toolbar; pick the nearest
        // free position on one of its four sides.
        View toolbar = owner.editing ? owner.editToolbar : owner.toolbar;
        // A toolbar that is not laid out yet (width 0) or not visible blocks nothing, so the
        // position is returned unchanged.
        if (toolbar == null || toolbar.getWidth() == 0
                || toolbar.getVisibility() != View.VISIBLE) {
            return new float[]{x, y};
        }
        float gap = Controls.dpToPx(getContext(), 5f);
        float left = toolbar.getLeft() - gap;
        float right = toolbar.getRight() + gap;
        float top = toolbar.getTop() - gap;
        float bottom = toolbar.getBottom() + gap;
        // No overlap with the grown toolbar rectangle means no move is needed.
        if (x + halfWidth <= left || x - halfWidth >= right
                || y + halfHeight <= top || y - halfHeight >= bottom) {
            return new float[]{x, y};
        }

        float safeLeft = leftInset;
        float safeRight = getWidth() - rightInset;
        float safeTop = topInset;
        float safeBottom = getHeight() - bottomInset;
        float bestX = x;
        float bestY = y;
        float bestDistance = Float.POSITIVE_INFINITY;
        // Each candidate sits flush against one side of the grown toolbar, keeping the other
        // coordinate unchanged.
        float[][] candidates = {
                {left - halfWidth, y},
                {right + halfWidth, y},
                {x, bottom + halfHeight},
                {x, top - halfHeight}
        };
        for (float[] candidate : candidates) {
            float candidateX = LayoutPositions.clampCenter(
                    candidate[0], halfWidth, safeLeft, safeRight);
            float candidateY = LayoutPositions.clampCenter(
                    candidate[1], halfHeight, safeTop, safeBottom);
            // Clamping into the safe area can push a candidate back over the toolbar; such
            // candidates are skipped.
            boolean stillOccupied = candidateX + halfWidth > left
                    && candidateX - halfWidth < right
                    && candidateY + halfHeight > top
                    && candidateY - halfHeight < bottom;
            if (stillOccupied) continue;
            float dx = candidateX - x;
            float dy = candidateY - y;
            // Squared distance is enough for comparing; when every candidate is skipped the
            // original position is returned.
            float distance = dy * dy + dx * dx;
            if (distance < bestDistance) {
                bestDistance = distance;
                bestX = candidateX;
                bestY = candidateY;
            }
        }
        // The result can still overlap the toolbar if every side was blocked.
        return new float[]{bestX, bestY};
    }

    /**
     * Folds every held control into one PadState: stick pointers give axes, pedals give full 1.0
     * gas or brake, arrows give digital steering, and every other role is OR-ed into the button
     * bitmask, so A (1) and Y (8) held together give 9.
     */
    public void send() {
        float gas = 0f, brake = 0f, lookX = 0f, lookY = 0f, rightAxisX = 0f, rightAxisY = 0f;
        int buttons = 0;
        boolean digitalLeft = false;
        boolean digitalRight = false;

        // Only one pointer can hold each stick, so the stick axes come from at most one entry
        // each.
        for (HeldControl p : (Collection<HeldControl>) input.pointers.values()) {
            if (p.role == -1) {
                lookX = p.x;
                lookY = p.y;
            } else if (p.role == -7) {
                rightAxisX = p.x;
                rightAxisY = p.y;
            } else if (p.role == -2) {
                gas = 1f;
            } else if (p.role == -3) {
                brake = 1f;
            } else if (p.role == -5) {
                digitalLeft = true;
            } else if (p.role == -6) {
                digitalRight = true;
            } else {
                buttons |= p.role;
            }
        }

        float steer;
        // Arrow buttons override the analog X axis; both arrows held cancel to 0, otherwise left
        // is -1 and right +1.
        if (digitalLeft || digitalRight) {
            steer = digitalLeft == digitalRight ? 0f : digitalLeft ? -1f : 1f;
        } else {
            steer = lookX;
        }

        PadState state = new PadState(steer, lookY, rightAxisX, rightAxisY,
                gas, brake, buttons);
        // display is updated before the duplicate check so the drawing always shows the latest
        // state.
        display = state;
        PadState sent = this.sent;
        // Identical to the last forwarded state, so the native call is skipped; clear resets sent
        // to null so the next state is always forwarded.
        if (sent != null && steer == sent.steer && gas == sent.gas
                && lookY == sent.leftY && rightAxisX == sent.rightX
                && rightAxisY == sent.rightY && brake == sent.brake
                && buttons == sent.buttons) return;
        this.sent = state;

        // Native calls happen only while the library is loaded and not marked unavailable; any
        // failure marks it unavailable through reportFailure, which stops later calls.
        if (Controls.loaded && !Controls.unavailable) {
            try {
                Controls.nativeStateFull(steer, lookY, rightAxisX, rightAxisY,
                        gas, brake, buttons);
            } catch (LinkageError | RuntimeException e) {
                Controls.reportFailure(e);
            }
        }
    }

    /**
     * Drops every held control and edit drag, shows the neutral state and tells native code to
     * release its input, so nothing stays pressed across layout changes, mode switches or
     * detaching.
     */
    public void clear() {
        input.pointers.clear();
        input.primary = -1;
        input.secondary = -1;
        drags.clear();
        display = neutral;
        rightPointer = MotionEvent.INVALID_POINTER_ID;
        steeringPointer = MotionEvent.INVALID_POINTER_ID;
        // Nulling sent makes the next send forward its state even if it matches the previous one.
        sent = null;
        if (Controls.loaded && !Controls.unavailable) {
            try {
                Controls.nativeRelease();
            } catch (LinkageError | RuntimeException e) {
                Controls.reportFailure(e);
            }
        }
        invalidate();
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A size change moves every zone, so geometry rebuilds them and releases held input.
        geometry();
    }

    public void geometry() {
        rebuildGeometry(true);
    }

    /**
     * Rebuilds every zone from the current size, insets, scale, lift, mode and saved or draft
     * positions. releaseInput is false only during edit drags, because clear also empties the
     * drags map that the drag in progress depends on.
     */
    public void rebuildGeometry(boolean releaseInput) {
        if (releaseInput) clear();
        zones.clear();

        float safeWidth = getWidth() - leftInset - rightInset;
        float safeHeight = getHeight() - topInset - bottomInset;
        // With no usable area the zone list stays empty, so hit finds nothing and applyMode is not
        // called.
        if (safeWidth <= 0f || safeHeight <= 0f) return;

        // The layout is designed on a 900 x 410 unit grid; the smaller ratio keeps it inside both
        // sides, and scale is a percentage. A safe area of 1800 x 820 px at scale 100 gives unit
        // 2.0, and at scale 120 gives 2.4.
        unit = Math.min(safeWidth / 900f, safeHeight / 410f) * owner.scale / 100f;
        // baseY is the bottom line of the lower controls, raised by lift plus 6 units; at unit 2
        // and lift 0 it is 12 px above the bottom inset.
        float baseY = getHeight() - bottomInset - (owner.lift + 6) * unit;
        float rightEdge = getWidth() - rightInset;

        stickX = 104f * unit + leftInset;
        stickY = baseY - 80f * unit;
        stickRadius = 71f * unit;
        // Analog mode puts one stick in the left slot; otherwise two arrow circles share it, left
        // at 55 units and right at 153 units.
        if (owner.analog) {
            add(-1, "", stickX, stickY, stickRadius, ICE);
        } else {
            add(-5, "", unit * 55f + leftInset, baseY - unit * 54f, unit * 43f, ICE);
            add(-6, "", unit * 153f + leftInset, baseY - 54f * unit, unit * 43f, ICE);
        }
        // The knob gradient is built around the origin because drawStick translates the canvas to
        // the knob centre before using it.
        stickKnob = new LinearGradient(
                0f, -stickRadius * 0.36f, 0f, stickRadius * 0.36f,
                -9469551, -13482412, Shader.TileMode.CLAMP);

        // The pedal gap shrinks on short screens: at unit 2 with safe height 820 it is min(112,
        // 180.4) = 112 px; the top of the trigger stack never rises above 70 units below the top
        // inset.
        float pedalGap = Math.min(unit * 56f, safeHeight * 0.22f);
        float rightTrigger = Math.max(70f * unit + topInset,
                baseY - unit * 175f - pedalGap);
        rect(-2, "RT", rightEdge - unit * 57f, rightTrigger,
                unit * 76f, unit * 108f, unit * 20f, -4989237);
        rect(-3, "LT", rightEdge - 57f * unit, rightTrigger + 111f * unit,
                unit * 76f, unit * 94f, unit * 20f, -1786951);

        // The face-button diamond sits left of the pedals, pushed further in on wide screens up to
        // 84 units: with safe width 1800 and unit 2 it is rightEdge - 404 - min(135, 168) =
        // rightEdge - 539.
        float faceX = rightEdge - 202f * unit - Math.min(0.075f * safeWidth, unit * 84f);
        add(1, "A", faceX, baseY - unit * 29f, unit * 24f, -4397369);
        add(2, "B", unit * 52f + faceX, baseY - unit * 79f, unit * 24f, -1260868);
        add(4, "X", faceX - 52f * unit, baseY - 79f * unit, unit * 24f, -4794127);
        add(8, "Y", faceX, baseY - 129f * unit, unit * 24f, -1253968);

        // The shoulder row sits higher in analog mode, 174 units instead of 126, to clear the
        // stick's ring.
        float semanticRow = owner.analog ? 174 : 126;
        float shoulderY = baseY - semanticRow * unit;
        rect(512, "LB", 55f * unit + leftInset, shoulderY,
                unit * 68f, unit * 32f, unit * 12f, ICE);
        rect(1024, "RB", 153f * unit + leftInset, shoulderY,
                unit * 68f, unit * 32f, unit * 12f, ICE);
        // Two small round buttons sit in the top-left corner, 48 units apart.
        add(64, "", unit * 28f + leftInset, unit * 28f + topInset, unit * 19f, ICE);
        add(16, "", 76f * unit + leftInset, 28f * unit + topInset, unit * 19f, ICE);
        // Expanded mode adds a D-pad, right stick and a row of three small rectangles, all placed
        // from the horizontal centre of the safe area.
        if (owner.expanded) {
            float centerX = safeWidth / 2f + leftInset;
            float dpadX = centerX - 90f * unit;
            float dpadY = 115f * unit + topInset;
            add(2048, "", dpadX, dpadY - unit * 29f, unit * 21f, ICE);
            add(4096, "", dpadX, unit * 29f + dpadY, unit * 21f, ICE);
            add(8192, "", dpadX - unit * 29f, dpadY, unit * 21f, ICE);
            add(16384, "", 29f * unit + dpadX, dpadY, unit * 21f, ICE);

            // rightX and rightY are provisional here; add replaces them with the resolved
            // position.
            rightX = 65f * unit + centerX;
            rightY = dpadY;
            rightRadius = unit * 43f;
            add(-7, "R", rightX, dpadY, rightRadius, ICE);

            rect(128, "L3", centerX - 90f * unit, unit * 190f + topInset,
                    unit * 48f, unit * 31f, unit * 12f, ICE);
            rect(32, "G", centerX - unit * 12f, unit * 190f + topInset,
                    unit * 48f, unit * 31f, unit * 12f, ICE);
            rect(256, "R3", 65f * unit + centerX, 190f * unit + topInset,
                    unit * 48f, unit * 31f, unit * 12f, ICE);
        }
        // The native enabled flag is re-applied after every rebuild, then the view redraws.
        owner.applyMode();
        invalidate();
    }

    /**
     * Adds a round zone whose centre comes from position, so saved or draft moves and toolbar
     * avoidance apply.
     */
    public void add(int role, String label, float x, float y,
                    float radius, int color) {
        float[] position = position(role, x, y, radius, radius);
        Controls$Zone zone = new Controls$Zone(role, label, position[0], position[1], radius, color);
        // Stick zones copy their final centre back so axis() measures from where the stick is
        // actually drawn.
        if (role == -1) {
            stickX = zone.x;
            stickY = zone.y;
        }
        if (role == -7) {
            rightX = zone.x;
            rightY = zone.y;
        }
        zone.action = action(role);
        zones.add(zone);
    }

    /**
     * Adds a rounded-rectangle zone; x and y are its centre and position receives half the width
     * and height.
     */
    public void rect(int role, String label, float x, float y, float width,
                     float height, float corner, int color) {
        float[] position = position(role, x, y, width / 2f, height / 2f);
        Controls$Zone zone = new Controls$Zone(role, label, position[0], position[1],
                width, height, corner, color, true);
        zone.action = action(role);
        zones.add(zone);
    }

    /**
     * During editing the draft layout is read so unsaved drags show at once; otherwise the saved
     * layout. The resolved centre then goes through avoidToolbar.
     */
    public float[] position(int role, float defaultX, float defaultY,
                            float halfWidth, float halfHeight) {
        LayoutPositions$Position position = LayoutPositions.resolve(
                (owner.editing ? owner.draftPositions : owner.positions).get(role),
                defaultX, defaultY, leftInset, topInset,
                getWidth() - rightInset,
                getHeight() - bottomInset,
                halfWidth, halfHeight);
        return avoidToolbar(position.x, position.y, halfWidth, halfHeight);
    }

    /**
     * Returns the first zone with this role, or null when the current layout has none.
     */
    public Controls$Zone zoneForRole(int role) {
        for (Controls$Zone zone : zones) if (zone.role == role) return zone;
        return null;
    }

    /**
     * Edit-mode touch handling: a finger on a zone starts dragging it, moves rewrite that role's
     * draft position, and lifting ends the drag. It consumes touches even on empty space, unlike
     * play mode.
     */
    public boolean editTouch(MotionEvent event) {
        // An edit session that loses focus or resume, or a disposed session, stops dragging and
        // refuses the event.
        if (!owner.resumed || !owner.focused || owner.disposed) {
            clear();
            return false;
        }

        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            Controls$Zone zone = hit(event.getX(index), event.getY(index));
            // Returning true on an empty first touch keeps the gesture here, so a later finger can
            // still grab a zone.
            if (zone == null && action == MotionEvent.ACTION_DOWN) return true;
            if (zone != null) {
                boolean tracked = false;
                // A zone already dragged by another finger is not taken over by a second one.
                for (int i = 0; i < drags.size(); i++) {
                    if (drags.valueAt(i).pointerId == zone.role) tracked = true;
                }
                if (!tracked) {
                    // The offset from finger to zone centre is kept so the zone moves with the
                    // finger instead of jumping its centre under it.
                    drags.put(id, new TouchPoint(zone.role,
                            zone.x - event.getX(index), zone.y - event.getY(index)));
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                TouchPoint drag = drags.get(event.getPointerId(i));
                if (drag == null) continue;
                Controls$Zone zone = zoneForRole(drag.pointerId);
                if (zone == null) continue;
                float halfWidth = zone.bounds.width() / 2f;
                float halfHeight = zone.bounds.height() / 2f;
                // The new centre is clamped into the safe area and pushed off the toolbar just as
                // at layout time.
                float centerX = LayoutPositions.clampCenter(
                        event.getX(i) + drag.x, halfWidth,
                        leftInset, getWidth() - rightInset);
                float centerY = LayoutPositions.clampCenter(
                        event.getY(i) + drag.y, halfHeight,
                        topInset, getHeight() - bottomInset);
                float[] adjusted = avoidToolbar(centerX, centerY,
                        halfWidth, halfHeight);
                float safeWidth = getWidth() - leftInset - rightInset;
                float safeHeight = getHeight() - topInset - bottomInset;
                if (safeWidth <= 0 || safeHeight <= 0) continue;
                // Stored as fractions of the safe area so the layout survives size changes: with
                // leftInset 0 and safe width 1800, a centre at x 900 is saved as 0.5.
                owner.draftPositions.put(drag.pointerId,
                        (adjusted[0] - leftInset) / safeWidth,
                        (adjusted[1] - topInset) / safeHeight);
            }
            // The rebuild keeps the drags map alive by not releasing input, and shows the zone at
            // its new place.
            rebuildGeometry(false);
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Only the lifted finger's drag ends; ACTION_UP, cancel and outside end all of them.
            drags.remove(id);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_OUTSIDE) {
            drags.clear();
        }
        invalidate();
        return true;
    }

    /**
     * Localized caption drawn under or beside a zone; it is computed once when the zone is
     * created, which is why refreshLanguage rebuilds the geometry. An empty string for other roles
     * tells drawSymbol to draw the label alone, centred.
     */
    public String action(int role) {
        android.content.Context context = getContext();
        if (role == -3) {
            return Controls.localized(context, "BRAKE", "ТОРМОЗ");
        }
        if (role == -2) {
            return Controls.localized(context, "GAS", "ГАЗ");
        }
        if (role == 1) {
            return Controls.localized(context, "H.BRAKE", "РУЧНИК");
        }
        if (role == 2) {
            return Controls.localized(context, "NITRO", "НИТРО");
        }
        if (role == 4) {
            return Controls.localized(context, "GEAR \u2191", "ПЕРЕД. \u2191");
        }
        if (role == 8) {
            return Controls.localized(context, "GEAR \u2193", "ПЕРЕД. \u2193");
        }
        if (role == 512) {
            return Controls.localized(context, "LOOK BACK", "ВЗГЛЯД НАЗАД");
        }
        if (role == 1024) {
            return Controls.localized(context, "CAMERA", "КАМЕРА");
        }
        return "";
    }

    @Override
    public void onDetachedFromWindow() {
        // Leaving the window releases all held input, natively as well, before the view goes.
        clear();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A disabled pad draws nothing except while editing, so every zone can still be arranged.
        if (!owner.enabled && !owner.editing) return;
        // Opacity is a percentage mapped to 0..255: the default 38 gives round(96.9) = 97, and
        // editing raises it to at least 125.
        int alpha = Math.round(owner.opacity * 255 / 100f);
        for (Controls$Zone zone : zones) {
            boolean active;
            // Pedals and arrows light from the built state, so with both arrows held neither is
            // lit; sticks light while touched; other zones light when their bit is set in the
            // button mask.
            if (zone.role == -2) {
                active = display.gas > 0f;
            } else if (zone.role == -3) {
                active = display.brake > 0f;
            } else if (zone.role == -1) {
                active = steeringPointer != MotionEvent.INVALID_POINTER_ID;
            } else if (zone.role == -7) {
                active = rightPointer != MotionEvent.INVALID_POINTER_ID;
            } else if (zone.role == -5) {
                active = display.steer < 0f;
            } else if (zone.role == -6) {
                active = display.steer > 0f;
            } else {
                active = (zone.role & display.buttons) != 0;
            }
            drawGlass(canvas, zone, active,
                    owner.editing ? Math.max(125, alpha) : alpha);
            // Editing adds an outline around each zone so every movable control is visible.
            if (owner.editing) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(unit * 1.8f);
                paint.setColor(-9250323);
                paint.setAlpha(200);
                shape(canvas, zone, zone.bounds);
                paint.setStyle(Paint.Style.FILL);
            }
            // The decoration drawn on top depends on the kind of zone.
            if (zone.role == -1 || zone.role == -7) {
                drawStick(canvas, zone, active, alpha);
            } else if (zone.role == -2 || zone.role == -3) {
                drawPedal(canvas, zone, active);
            } else {
                drawSymbol(canvas, zone, active);
            }
        }
    }

    public void shape(Canvas canvas, Controls$Zone zone, RectF rect) {
        if (zone.rectangle) {
            canvas.drawRoundRect(rect, zone.corner, zone.corner, paint);
        } else {
            canvas.drawOval(rect, paint);
        }
    }

    /**
     * Draws the shared button body: a black drop shadow, the gradient body, an outer rim that
     * takes the accent colour when pressed, and a faint inner highlight.
     */
    public void drawGlass(Canvas canvas, Controls$Zone zone, boolean active, int alpha) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        paint.setAlpha(active ? 60 : 45);
        shape(canvas, zone, zone.shadow);
        paint.setShader(active ? zone.pressedGlass : zone.glass);
        // Idle bodies are drawn at alpha + 15; pressed bodies at alpha + 65, capped at 225.
        paint.setAlpha(active ? Math.min(225, alpha + 65) : alpha + 15);
        shape(canvas, zone, zone.bounds);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((active ? 1.75f : 1.15f) * unit);
        paint.setColor(active ? zone.accent : -4140321);
        paint.setAlpha(active ? 235 : 115);
        shape(canvas, zone, zone.bounds);

        paint.setStrokeWidth(0.65f * unit);
        paint.setColor(WHITE);
        paint.setAlpha(active ? 55 : 30);
        shape(canvas, zone, zone.inner);
        // Ends in FILL style so the next drawing starts from fill.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws two guide rings, four tick marks and a knob offset by the current axes, which come
     * from the display state rather than the raw touch.
     */
    public void drawStick(Canvas canvas, Controls$Zone zone, boolean active, int alpha) {
        boolean right = zone.role == -7;
        float travel = zone.radius;
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.9f * unit);
        paint.setColor(ICE);
        paint.setAlpha(70);
        // The guide rings sit at 70% and 43% of the zone radius.
        canvas.drawCircle(zone.x, zone.y, travel * 0.7f, paint);
        paint.setAlpha(35);
        canvas.drawCircle(zone.x, zone.y, travel * 0.43f, paint);

        paint.setStrokeWidth(1.8f * unit);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAlpha(110);
        // Each tick runs from 81% to 90% of the radius on the horizontal and vertical axes.
        canvas.drawLine(zone.x - travel * 0.9f, zone.y, zone.x - travel * 0.81f,
                zone.y, paint);
        canvas.drawLine(zone.x + travel * 0.81f, zone.y, zone.x + travel * 0.9f,
                zone.y, paint);
        canvas.drawLine(zone.x, zone.y - travel * 0.9f, zone.x,
                zone.y - travel * 0.81f, paint);
        canvas.drawLine(zone.x, zone.y + travel * 0.81f, zone.x,
                zone.y + travel * 0.9f, paint);

        float offsetX = right ? display.rightX : display.steer;
        float offsetY = right ? display.rightY : display.leftY;
        // Full deflection moves the knob centre by half the radius; with a knob radius of 35% its
        // edge then reaches 85% of the radius, inside the ring.
        float knobX = zone.x + offsetX * travel * 0.5f;
        float knobY = zone.y + offsetY * travel * 0.5f;
        float knobRadius = travel * 0.35f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        paint.setAlpha(65);
        canvas.drawCircle(knobX, knobY + 3f * unit, knobRadius, paint);
        // The canvas is moved to the knob centre so the gradient built around the origin is
        // centred on the knob; restore undoes the move.
        canvas.save();
        canvas.translate(knobX, knobY);
        paint.setShader(stickKnob);
        paint.setAlpha(active ? 240 : Math.min(230, alpha + 85));
        canvas.drawCircle(0f, 0f, knobRadius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * unit);
        paint.setColor(WHITE);
        paint.setAlpha(active ? 235 : 155);
        canvas.drawCircle(0f, 0f, knobRadius, paint);

        paint.setAlpha(90);
        paint.setStrokeWidth(1.3f * unit);
        for (int i = -1; i <= 1; i++) {
            canvas.drawLine(-7f * unit, i * 4f * unit, 7f * unit, i * 4f * unit, paint);
        }
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
    }

    public void drawPedal(Canvas canvas, Controls$Zone zone, boolean active) {
        paint.setShader(null);
        paint.setColor(active ? WHITE : zone.accent);
        paint.setAlpha(active ? 250 : 205);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f * unit);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // The chevron points up for gas and down for brake: direction -1 puts the middle point
        // above the two ends.
        float chevronDirection = zone.role == -2 ? -1f : 1f;
        float stripeY = zone.y - 18f * unit;
        canvas.drawLine(zone.x - 13f * unit, stripeY - 6f * chevronDirection * unit,
                zone.x, stripeY + 6f * chevronDirection * unit, paint);
        canvas.drawLine(zone.x, stripeY + 6f * chevronDirection * unit,
                zone.x + 13f * unit, stripeY - 6f * chevronDirection * unit, paint);

        paint.setStrokeWidth(1.15f * unit);
        paint.setAlpha(active ? 170 : 95);
        for (int i = 0; i < 3; i++) {
            // Three grip lines at offsets -1, 6 and 13 units from the zone centre.
            float lineY = zone.y + (-1 + i * 7) * unit;
            canvas.drawLine(zone.x - 19f * unit, lineY, zone.x + 19f * unit, lineY, paint);
        }
        paint.setStyle(Paint.Style.FILL);

        paint.setTypeface(labelFont);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(10f * unit);
        paint.setAlpha(245);
        // The action caption goes near the bottom edge and the short label near the top.
        canvas.drawText(zone.action, zone.x, zone.bounds.bottom - 13f * unit, paint);
        paint.setTextSize(8f * unit);
        paint.setAlpha(160);
        canvas.drawText(zone.label, zone.x, zone.bounds.top + 13f * unit, paint);
    }

    public void drawSymbol(Canvas canvas, Controls$Zone zone, boolean active) {
        paint.setShader(null);
        paint.setColor(zone.accent);
        paint.setAlpha(active ? 255 : 225);
        paint.setStrokeWidth(2.25f * unit);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Arrow zones draw a thick chevron whose direction flips with the side.
        if (zone.role == -5 || zone.role == -6) {
            float direction = zone.role == -5 ? -1f : 1f;
            paint.setStrokeWidth(3.5f * unit);
            canvas.drawLine(zone.x - 6f * direction * unit, zone.y - 16f * unit,
                    zone.x + 8f * direction * unit, zone.y, paint);
            canvas.drawLine(zone.x + 8f * direction * unit, zone.y,
                    zone.x - 6f * direction * unit, zone.y + 16f * unit, paint);
            return;
        }
        // D-pad roles are the only ones at 2048 or above; one chevron is rotated: 2048 up, 4096
        // down, 8192 left, and any other, 16384 here, right.
        if (zone.role >= 2048) {
            float angle = zone.role == 2048 ? -90f
                    : zone.role == 4096 ? 90f
                    : zone.role == 8192 ? 180f : 0f;
            canvas.save();
            canvas.translate(zone.x, zone.y);
            canvas.rotate(angle);
            canvas.drawLine(-3.5f * unit, -6f * unit, 3f * unit, 0f, paint);
            canvas.drawLine(3f * unit, 0f, -3.5f * unit, 6f * unit, paint);
            canvas.restore();
            return;
        }
        // Role 64 draws two vertical rounded bars.
        if (zone.role == 64) {
            canvas.drawRoundRect(zone.x - 5f * unit, zone.y - 6f * unit,
                    zone.x - 2f * unit, zone.y + 6f * unit, unit, unit, paint);
            canvas.drawRoundRect(zone.x + 2f * unit, zone.y - 6f * unit,
                    zone.x + 5f * unit, zone.y + 6f * unit, unit, unit, paint);
            return;
        }
        // Role 16 draws an almost full arc with a small arrowhead at its left end.
        if (zone.role == 16) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f * unit);
            canvas.drawArc(zone.x - 7f * unit, zone.y - 7f * unit,
                    zone.x + 7f * unit, zone.y + 7f * unit, -115f, 295f, false, paint);
            canvas.drawLine(zone.x - 7f * unit, zone.y, zone.x - 10f * unit,
                    zone.y - 4f * unit, paint);
            canvas.drawLine(zone.x - 7f * unit, zone.y, zone.x - 3f * unit,
                    zone.y - 3f * unit, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        // Single letters use the bold font at 21 units; longer labels use the medium font at 12
        // units.
        paint.setTypeface(zone.label.length() == 1 ? buttonFont : labelFont);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(zone.label.length() == 1 ? 21f * unit : 12f * unit);
        // With an action caption the label moves up 5 units on rectangles or 4 on circles to make
        // room below.
        float labelOffset = zone.action.length() == 0 ? 0f
                : (zone.rectangle ? -5f : -4f) * unit;
        // Subtracting half of descent plus ascent (ascent is negative) centres the glyphs
        // vertically on zone.y.
        canvas.drawText(zone.label, zone.x,
                zone.y - (paint.descent() + paint.ascent()) / 2f + labelOffset, paint);
        if (zone.action.length() != 0) {
            paint.setTypeface(labelFont);
            paint.setTextSize((zone.rectangle ? 6.8f : 7f) * unit);
            paint.setAlpha(active ? 240 : 180);
            canvas.drawText(zone.action, zone.x,
                    zone.y + (zone.rectangle ? 10f : 15f) * unit, paint);
        }
    }
}
