/*
 * Runs the game on SDL with a RaceControlsView touch overlay laid over the SDL surface, an
 * in-place editor for that overlay, immersive fullscreen, rumble and native surface notifications.
 * getArguments chooses between the bundled disc from BundledGame and a document tree saved in
 * preferences, pointing SafAccess at it before binding native code. The editor is open exactly
 * while editorToolbar is non-null; back, key dispatch and pause all branch on that, and
 * touchPresets lives only for the same span. Touch layouts are loaded and saved by
 * TouchLayoutStore in gameDirectory. Lifecycle callbacks switch rumble and controls on and off,
 * and several paths funnel into restoreFullscreen.
 */
package org.lanmelia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public final class GameActivity extends SDLActivity {
    /**
     * Full-screen overlay added to mLayout in onCreate; it also holds the layout, selection and
     * editing state the editor reads.
     */
    private RaceControlsView raceControls;
    /**
     * Non-null exactly while the touch editor is open.
     */
    private View editorToolbar;
    private TouchLayoutStore touchLayoutStore;
    private GameRumble gameRumble;
    /**
     * Exists only while the editor is open; onActivityResult and onPause consult it.
     */
    private TouchPresetController touchPresets;
    private Dialog portCredits;

    /** Applies the rumble motor speeds on the UI thread. */
    public void setGameRumble(final int leftSpeed, final int rightSpeed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed() || gameRumble == null) return;
                gameRumble.setSpeeds(leftSpeed, rightSpeed);
            }
        });
    }

    /** Shows the port credits dialog, releasing any held touch input first. */
    public void showPortCredits() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A second dialog is skipped while one is showing; touch input is cancelled first
                // so buttons held under the dialog do not stay pressed.
                if (isFinishing() || isDestroyed() || portCredits != null && portCredits.isShowing()) return;
                raceControls.cancelInput();
                portCredits = PortCreditsDialog.show(GameActivity.this);
                portCredits.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        portCredits = null;
                        // Dismissal clears the reference and reapplies fullscreen.
                        restoreFullscreen();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing here avoids leaking the dialog's window along with the activity.
        if (portCredits != null) {
            portCredits.dismiss();
            portCredits = null;
        }
        if (gameRumble != null) gameRumble.setActive(false);
        super.onDestroy();
    }

    private File gameDirectory() {
        // Falls back to internal storage when external app storage is unavailable (null); layouts,
        // presets and the path argument all live here.
        File path = getExternalFilesDir(null);
        return path != null ? path : getFilesDir();
    }

    private void openTouchEditor() {
        // Opening twice is a no-op while the toolbar exists.
        if (editorToolbar != null) return;
        raceControls.beginEditing();
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setPadding(12, 4, 12, 4);
        bar.setBackgroundColor(0xEE102F40);
        TextView title = new TextView(this);
        title.setText(R.string.touch_editor_instructions);
        title.setPadding(8, 8, 8, 8);
        // Dragging the title moves the toolbar, kept inside the layout bounds.
        title.setOnTouchListener(new View.OnTouchListener() {
            private float x;
            private float y;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Stores the touch offset inside the bar; on move the bar follows the finger
                    // with each coordinate clamped to [0, layout size minus bar size]. Example:
                    // layout 1920 wide, bar 600 wide, raw x minus offset 1500 gives x 1320.
                    x = event.getRawX() - bar.getX();
                    y = event.getRawY() - bar.getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    bar.setX(Math.max(0, Math.min(mLayout.getWidth() - bar.getWidth(), event.getRawX() - x)));
                    bar.setY(Math.max(0, Math.min(mLayout.getHeight() - bar.getHeight(), event.getRawY() - y)));
                }
                // Consumes every event so the drag does not reach views below.
                return true;
            }
        });
        title.setTextColor(0xFFFFFFFF);
        bar.addView(title);
        LinearLayout row = new LinearLayout(this);
        bar.addView(row);
        addEditorButton(row, R.string.touch_editor_save, new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    // The editor closes only when save succeeds; on IOException it stays open with
                    // the unsaved layout and a toast is shown.
                    touchLayoutStore.save(raceControls.getLayout());
                    closeTouchEditor(true);
                } catch (IOException e) {
                    Log.e("TouchLayout", "Cannot save layout", e);
                    Toast.makeText(GameActivity.this, R.string.touch_editor_save_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
        addEditorButton(row, R.string.touch_editor_reset, new View.OnClickListener() {
            @Override public void onClick(View view) { raceControls.resetLayout(); }
        });
        addEditorButton(row, R.string.touch_editor_cancel, new View.OnClickListener() {
            @Override public void onClick(View view) { closeTouchEditor(false); }
        });
        final SharedPreferences preferences = getSharedPreferences("touch-editor", MODE_PRIVATE);
        final CheckBox snap = new CheckBox(this);
        snap.setText(R.string.touch_editor_snap_to_grid);
        snap.setTextColor(0xFFFFFFFF);
        snap.setButtonTintList(ColorStateList.valueOf(0xFF55BCD8));
        // Snap is stored in its own preferences file and pushed to the controls before the
        // listener is attached.
        snap.setChecked(preferences.getBoolean("snap_to_grid", false));
        raceControls.setSnapToGrid(snap.isChecked());
        snap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
                raceControls.setSnapToGrid(checked);
                preferences.edit().putBoolean("snap_to_grid", checked).apply();
            }
        });
        bar.addView(snap);
        final TextView sizeLabel = new TextView(this);
        sizeLabel.setTextColor(0xFFFFFFFF);
        bar.addView(sizeLabel);
        final SeekBar sizeBar = new SeekBar(this);
        // Progress 0..150 maps to size 0.5..2.0 by 0.5 + value / 100; progress 75 gives 1.25,
        // shown as 125%.
        sizeBar.setMax(150);
        sizeBar.setContentDescription(getString(R.string.touch_button_size));
        bar.addView(sizeBar);
        final String[] names = getResources().getStringArray(R.array.touch_button_names);
        LinearLayout opacityRow = new LinearLayout(this);
        opacityRow.setGravity(Gravity.CENTER_VERTICAL);
        final TextView opacityLabel = new TextView(this);
        opacityLabel.setTextColor(0xFFFFFFFF);
        opacityRow.addView(opacityLabel);
        final SeekBar opacityBar = new SeekBar(this);
        // Opacity progress 0..100 maps directly to 0..1.
        opacityBar.setMax(100);
        opacityBar.setContentDescription(getString(R.string.touch_button_opacity));
        opacityRow.addView(opacityBar, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(opacityRow);
        // Refreshes both sliders and labels from raceControls; runs on selection change, after
        // each user drag, once at open, and from the preset controller.
        Runnable updater = new Runnable() {
            @Override public void run() {
                int selected = raceControls.getSelectedButton();
                // With no selection (index below 0) the size bar is disabled and the label prompts
                // for a choice; otherwise names is indexed by the selected button.
                sizeBar.setEnabled(selected >= 0);
                sizeBar.setProgress(Math.round((raceControls.getSelectedSize() - TouchLayout.MIN_SIZE) * 100f));
                sizeLabel.setText(selected < 0 ? getString(R.string.touch_editor_select_button)
                        : getString(R.string.touch_button_size_percent, names[selected],
                        Math.round(raceControls.getSelectedSize() * 100f)));
                opacityBar.setProgress(Math.round(raceControls.getButtonOpacity() * 100f));
                opacityLabel.setText(getString(R.string.touch_button_opacity_percent,
                        Math.round(raceControls.getButtonOpacity() * 100f)));
            }
        };
        raceControls.setSelectionChanged(updater);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar view, int value, boolean user) {
                // The user flag filters out the setProgress calls made by updater, which would
                // otherwise resize again and re-enter updater.
                if (user) { raceControls.resizeSelected(TouchLayout.MIN_SIZE + value / 100f); updater.run(); }
            }
            @Override public void onStartTrackingTouch(SeekBar view) {}
            @Override public void onStopTrackingTouch(SeekBar view) {}
        });
        opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar view, int value, boolean user) {
                if (user) { raceControls.setButtonOpacity(value / 100f); updater.run(); }
            }
            @Override public void onStartTrackingTouch(SeekBar view) {}
            @Override public void onStopTrackingTouch(SeekBar view) {}
        });
        updater.run();
        // The preset controller gets the updater so it can refresh the sliders.
        touchPresets = new TouchPresetController(this, raceControls, gameDirectory(), updater);
        addEditorButton(row, R.string.touch_editor_presets, new View.OnClickListener() {
            @Override public void onClick(View view) { touchPresets.show(); }
        });
        editorToolbar = bar;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The toolbar starts centred at the top; dragging its title then moves it.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mLayout.addView(bar, params);
    }

    private void addEditorButton(LinearLayout row, int label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(action);
        row.addView(button);
    }

    private void closeTouchEditor(boolean saved) {
        if (editorToolbar == null) return;
        // Removes the toolbar and unhooks the selection callback before endEditing learns whether
        // the layout was saved; saved is true only after touchLayoutStore.save succeeded.
        mLayout.removeView(editorToolbar);
        editorToolbar = null;
        touchPresets = null;
        raceControls.setSelectionChanged(null);
        raceControls.endEditing(saved);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the preset controller claims are consumed; others go to SDLActivity.
        if (touchPresets != null && touchPresets.onActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (editorToolbar != null) closeTouchEditor(false); else super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (editorToolbar != null) {
            // While editing, every key event is consumed so nothing reaches the game; Back closes
            // only on key-up, so a down/up pair closes once.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                closeTouchEditor(false);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static native void nativeSurfaceChanged(Surface surface, int width, int height);

    /**
     * Clears forced non-fullscreen, hides status and navigation bars and lets a swipe reveal them
     * briefly; skipped once the activity is finishing or destroyed.
     */
    private final Runnable fullscreen = new Runnable() {
        @Override public void run() {
            if (isFinishing() || isDestroyed()) return;
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        }
    };

    private void restoreFullscreen() {
        View decor = getWindow().getDecorView();
        // Removing pending runs before posting collapses repeated calls into one pass on a later
        // UI loop.
        decor.removeCallbacks(fullscreen);
        decor.post(fullscreen);
    }

    /** Touch controls are an ordinary Android view laid over the SDL surface. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mLayout is first touched after super.onCreate.
        super.onCreate(savedInstanceState);
        touchLayoutStore = new TouchLayoutStore(gameDirectory());
        raceControls = new RaceControlsView(this);
        // The saved layout is applied before the view is added; the editor request from the
        // overlay opens the toolbar.
        raceControls.setLayout(touchLayoutStore.load());
        raceControls.setEditorRequest(new Runnable() {
            @Override public void run() { openTouchEditor(); }
        });
        mLayout.addView(raceControls, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        restoreFullscreen();
    }

    @Override protected void onResume() {
        super.onResume();
        // Rumble is created on first resume and switched on and off with the pause cycle, and off
        // again in onDestroy.
        if (gameRumble == null) gameRumble = new GameRumble(this);
        gameRumble.setActive(true);
        if (raceControls != null) raceControls.resumeControls();
        restoreFullscreen();
    }

    @Override protected void onPause() {
        // Picking a preset document must not close the editor and lose an unsaved layout.
        if (touchPresets == null || !touchPresets.isPickingDocument()) closeTouchEditor(false);
        // Controls pause and rumble stops before SDLActivity pauses.
        if (raceControls != null) raceControls.pauseControls();
        if (gameRumble != null) gameRumble.setActive(false);
        super.onPause();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Focus loss cancels held touches; regaining focus reapplies fullscreen.
        if (focused) restoreFullscreen(); else if (raceControls != null) raceControls.cancelInput();
    }

    @Override protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context) {
            @Override public void surfaceChanged(SurfaceHolder holder,
                    int format, int width, int height) {
                // Native code receives the new surface and size before SDL handles the change; on
                // destroy it receives null and a zero size.
                nativeSurfaceChanged(holder.getSurface(), width, height);
                super.surfaceChanged(holder, format, width, height);
                // Fullscreen is reapplied only while focused, matching onWindowFocusChanged.
                if (GameActivity.this.hasWindowFocus()) restoreFullscreen();
            }

            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                nativeSurfaceChanged(null, 0, 0);
                super.surfaceDestroyed(holder);
            }
        };
    }

    @Override protected String[] getLibraries() {
        // SDLActivity loads these in array order, so the C++ runtime and SDL2 come before the game
        // library.
        return new String[] { "c++_shared", "SDL2", "nfsu2_recomp" };
    }

    /** Uses the bundled disc when requested, otherwise the user-selected document tree. */
    @Override protected String[] getArguments() {
        // Both paths pass "/saf-game" and the game directory; a bundled launch never reads the
        // saved tree.
        File data = gameDirectory();
        String[] bundled = BundledGame.arguments(this, data);
        if (bundled != null) return bundled;
        String tree = getSharedPreferences("game", MODE_PRIVATE).getString("tree", null);
        // Without a saved tree URI the launch fails with IllegalStateException; otherwise
        // SafAccess is pointed at it before native binding.
        if (tree == null) throw new IllegalStateException("Папка игры не выбрана");
        SafAccess.configure(getContentResolver(), Uri.parse(tree));
        SafAccess.bindNative();
        return new String[] { "/saf-game", data.getAbsolutePath() };
    }
}
