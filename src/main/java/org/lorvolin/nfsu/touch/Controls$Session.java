/*
 * Builds and owns the touch overlay for one activity: a full-screen Controls$Pad, a toolbar above
 * it with the toggle, extra-buttons and settings labels, and an edit toolbar shown only while
 * moving buttons. It holds the settings read from the lorvolin_touch preferences, the saved and
 * draft button layouts, and the lifecycle and bridge flags that acceptsInput and applyMode combine
 * before the pad may send input or the native enabled flag is changed. Editing runs beginEditing,
 * drags in the pad, then finishEditing, which either copies the draft to the saved layout and
 * persists it or drops it.
 */
package org.lorvolin.nfsu.touch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

final class Controls$Session {
    final Activity activity;
    final FrameLayout root;
    final Controls$Pad pad;
    final TextView toggle;
    final TextView extra;
    final TextView settings;
    final LinearLayout toolbar;
    final LinearLayout editToolbar;
    final TextView editHint;
    final TextView saveLayout;
    final TextView cancelLayout;
    final TextView resetLayout;
    final SharedPreferences preferences;

    boolean enabled;
    boolean analog;
    boolean expanded;
    int opacity;
    int scale;
    int lift;
    boolean focused;
    boolean resumed;
    boolean disposed;
    /**
     * Readiness of the touch bridge: negative values count as failed, and a non-negative value
     * needs bit 0 set before input is accepted.
     */
    int bridgeStatus;
    int attempts;
    /**
     * Saved layout, replaced as a whole on save; the pad reads it whenever not editing.
     */
    LayoutPositions positions = new LayoutPositions();
    /**
     * Working copy used only during editing; null otherwise.
     */
    LayoutPositions draftPositions;
    boolean editing;
    /**
     * expanded is forced on while editing; this keeps the user's choice to restore afterwards.
     */
    boolean expandedBeforeEditing;
    final Runnable readiness = new ControlsTask(this, 5);
    AlertDialog settingsDialog;
    /**
     * settingsOpen pauses input and native mode changes while the dialog is shown; settingsDialog
     * also stops a second dialog from opening.
     */
    boolean settingsOpen;

    public Controls$Session(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("lorvolin_touch", 0);
        enabled = preferences.getBoolean("enabled", true);
        // Stored values are clamped to the same ranges the settings sliders offer, so a stored
        // opacity of 95 becomes 80 and a scale of 60 becomes 75.
        opacity = Math.max(20, Math.min(80, preferences.getInt("opacity", 38)));
        scale = Math.max(75, Math.min(120, preferences.getInt("scale", 100)));
        lift = Math.max(0, Math.min(44, preferences.getInt("lift", 0)));
        analog = preferences.getBoolean("analog", false);
        // Positions are loaded before the pad is built because the pad's geometry reads them.
        loadPositions();
        root = new SessionFrameLayout(this, activity);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setFocusable(false);
        root.setClickable(false);

        // The pad is added first so the toolbars added after it draw above it and get touches
        // first.
        pad = new Controls$Pad(this);
        root.addView(pad, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        toggle = new TextView(activity);
        toggle.setTextSize(11);
        toggle.setTextColor(-1643021);
        toggle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        toggle.setGravity(Gravity.CENTER);
        toggle.setPadding(Controls.dpToPx(activity, 10), 0, Controls.dpToPx(activity, 10), 0);
        toggle.setBackground(Controls.createPanelBackground());
        toggle.setElevation(Controls.dpToPx(activity, 4));
        toggle.setContentDescription(Controls.localized(activity,
                "Toggle touch controls. Hold for settings.",
                "Включить или отключить сенсорное управление. Удерживайте для настроек."));
        // Tap and long press are separate listeners on the same toggle; the long press opens the
        // settings dialog.
        toggle.setOnClickListener(new ControlClickListener(this, 0));
        // Long press opens the settings dialog.
        toggle.setOnLongClickListener(new LongClickSettingsListener(this));

        toolbar = new LinearLayout(activity);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.addView(toggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                Controls.dpToPx(activity, 30)));

        extra = Controls.createLabelView(activity, "\u00b7\u00b7\u00b7",
                Controls.localized(activity, "Extra controller buttons",
                        "Дополнительные кнопки"));
        extra.setTextSize(21);
        extra.setOnClickListener(new ControlClickListener(this, 1));
        LinearLayout.LayoutParams extraParams = new LinearLayout.LayoutParams(
                Controls.dpToPx(activity, 32), Controls.dpToPx(activity, 30));
        extraParams.leftMargin = Controls.dpToPx(activity, 4);
        toolbar.addView(extra, extraParams);

        settings = Controls.createLabelView(activity, "\u2699",
                Controls.localized(activity, "Touch control settings",
                        "Настройки сенсорного управления"));
        settings.setOnClickListener(new ControlClickListener(this, 2));
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(
                Controls.dpToPx(activity, 32), Controls.dpToPx(activity, 30));
        settingsParams.leftMargin = Controls.dpToPx(activity, 4);
        toolbar.addView(settings, settingsParams);

        FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Controls.dpToPx(activity, 30),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        toolbarParams.topMargin = Controls.dpToPx(activity, 8);
        root.addView(toolbar, toolbarParams);

        editToolbar = new LinearLayout(activity);
        editToolbar.setOrientation(LinearLayout.VERTICAL);
        editToolbar.setGravity(Gravity.CENTER);
        editToolbar.setBackground(Controls.createPanelBackground());
        editToolbar.setPadding(Controls.dpToPx(activity, 8), Controls.dpToPx(activity, 3),
                Controls.dpToPx(activity, 8), Controls.dpToPx(activity, 3));
        editToolbar.setElevation(Controls.dpToPx(activity, 5));

        editHint = new TextView(activity);
        editHint.setTextSize(11);
        editHint.setTextColor(-1643021);
        editHint.setGravity(Gravity.CENTER);
        editToolbar.addView(editHint,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Controls.dpToPx(activity, 21)));

        LinearLayout editButtons = new LinearLayout(activity);
        editButtons.setOrientation(LinearLayout.HORIZONTAL);
        saveLayout = Controls.createPlainLabel(activity);
        cancelLayout = Controls.createPlainLabel(activity);
        resetLayout = Controls.createPlainLabel(activity);
        editButtons.addView(saveLayout,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        Controls.dpToPx(activity, 32)));
        editButtons.addView(cancelLayout,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        Controls.dpToPx(activity, 32)));
        editButtons.addView(resetLayout,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        Controls.dpToPx(activity, 32)));
        editToolbar.addView(editButtons);
        saveLayout.setOnClickListener(new ControlClickListener(this, 3));
        cancelLayout.setOnClickListener(new ControlClickListener(this, 4));
        resetLayout.setOnClickListener(new ControlClickListener(this, 5));
        // The edit toolbar starts hidden; updateToggle swaps it with the main toolbar while
        // editing.
        editToolbar.setVisibility(View.GONE);

        FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        editParams.topMargin = Controls.dpToPx(activity, 8);
        root.addView(editToolbar, editParams);

        // One listener serves both toolbars, which share the top-centre slot and 8 dp margin.
        View.OnLayoutChangeListener toolbarLayoutListener = new LayoutChangeListener(this);
        toolbar.addOnLayoutChangeListener(toolbarLayoutListener);
        editToolbar.addOnLayoutChangeListener(toolbarLayoutListener);

        root.setOnApplyWindowInsetsListener(new InsetsListener(this));

        // The overlay is added on top of the activity's existing content.
        activity.addContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starting focus is read from the window, since focus changes before this point were not
        // seen.
        focused = activity.hasWindowFocus();
        // refreshLanguage also rebuilds the pad's geometry, so the texts are set before the first
        // layout pass.
        refreshLanguage();
        updateToggle();
        syncEnabled();
        root.requestApplyInsets();
    }

    /**
     * Touch input flows only when the pad is enabled, not being edited or covered by settings, the
     * activity is resumed, focused and not disposed, the native library works, and the bridge is
     * ready. bridgeStatus 1 or 3 passes; 2 (bit 0 clear) and -14 do not.
     */
    public boolean acceptsInput() {
        return enabled && !editing && !settingsOpen && resumed && focused && !disposed
                && Controls.loaded && !Controls.unavailable
                && bridgeStatus >= 0
                && (bridgeStatus & 1) != 0;
    }

    /**
     * SeekBar counts from zero, so the bar runs 0..maximum-minimum and progress is offset by
     * minimum: scale 75..120 at 100 gives max 45 and progress 25. The lift label has no percent
     * sign.
     */
    public void addSlider(LinearLayout parent, String label, String key,
                          int minimum, int maximum, int value) {
        TextView text = new TextView(activity);
        text.setPadding(0, Controls.dpToPx(activity, 10), 0, 0);
        text.setText(label + ": " + value + ("lift".equals(key) ? "" : "%"));
        parent.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        SeekBar bar = new SeekBar(activity);
        bar.setMax(maximum - minimum);
        bar.setProgress(value - minimum);
        bar.setOnSeekBarChangeListener(new SliderListener(this, minimum, text, label, key));
        parent.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Later checks override earlier ones: a failed or unavailable bridge shows its message even
     * when the bridge is also still preparing.
     */
    public void updateToggle() {
        String label = enabled
                ? Controls.localized(activity, "\u25cf TOUCH", "\u25cf СЕНСОР")
                : Controls.localized(activity, "GAMEPAD", "ГЕЙМПАД");
        if (enabled && bridgeStatus >= 0
                && (bridgeStatus & 1) == 0) {
            label = Controls.localized(activity, "Preparing controls\u2026", "Подготовка кнопок\u2026");
        }
        if (Controls.unavailable || bridgeStatus < 0) {
            label = Controls.localized(activity, "Touch unavailable", "Сенсор недоступен");
        }
        toggle.setText(label);
        toolbar.setVisibility(editing ? View.GONE : View.VISIBLE);
        editToolbar.setVisibility(editing ? View.VISIBLE : View.GONE);
        toggle.setAlpha(enabled ? 0.88f : 0.7f);
        extra.setText(expanded ? "\u2212" : "\u00b7\u00b7\u00b7");
        extra.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // The pad stays visible while editing even when disabled or unavailable, so controls can
        // still be arranged.
        pad.setVisibility(!editing && (!enabled || Controls.unavailable || bridgeStatus < 0)
                ? View.GONE : View.VISIBLE);
    }

    /**
     * True for statuses -14 and -15 and for a non-negative status that is not ready yet; any other
     * negative status is not retried.
     */
    public boolean canRetryBridge() {
        return bridgeStatus == -14
                || bridgeStatus == -15
                || (bridgeStatus >= 0
                && (bridgeStatus & 1) == 0);
    }

    /**
     * Held input is released before the visibility or native mode can change, so no control stays
     * pressed across the switch.
     */
    public void syncEnabled() {
        pad.clear();
        pad.setVisibility(!editing && (!enabled || Controls.unavailable || bridgeStatus < 0)
                ? View.GONE : View.VISIBLE);
        applyMode();
    }

    /**
     * Removing the pending callback first keeps at most one readiness task queued, and attempts
     * restarts from zero.
     */
    public void scheduleReadiness() {
        Controls.mainHandler.removeCallbacks(readiness);
        attempts = 0;
        Controls.mainHandler.post(readiness);
    }

    /**
     * The new value is persisted asynchronously with apply; the pad and toolbar update at once and
     * announce shows a toast.
     */
    public void setEnabled(boolean value, boolean announce) {
        enabled = value;
        preferences.edit().putBoolean("enabled", value).apply();
        syncEnabled();
        updateToggle();
        if (announce) {
            Toast.makeText(activity, value
                            ? Controls.localized(activity,
                            "Touch controls enabled. Hold the switch for settings.",
                            "Сенсорное управление включено. Удерживайте переключатель для настроек.")
                            : Controls.localized(activity, "Touch controls disabled. Use your gamepad.",
                            "Сенсорное управление отключено. Используйте геймпад."),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The native enabled flag is only pushed while the session is live and not paused by editing
     * or settings; otherwise the previous flag is left as it is. Failures mark the library
     * unavailable.
     */
    public void applyMode() {
        if (!Controls.loaded || Controls.unavailable) return;
        try {
            if (resumed && focused && !disposed && !editing && !settingsOpen
                    && bridgeStatus >= 0) {
                Controls.nativeSetEnabled(enabled);
            }
        } catch (LinkageError | RuntimeException e) {
            Controls.reportFailure(e);
        }
    }

    /**
     * Each role in Controls.roleIds may have a pair of float keys; a role missing either key keeps
     * its default position.
     */
    public void loadPositions() {
        for (int role : Controls.roleIds) {
            String key = "position.v1." + role;
            if (!preferences.contains(key + ".x") || !preferences.contains(key + ".y")) continue;
            // getFloat throws ClassCastException when a key holds another type; such roles are
            // skipped.
            try {
                positions.put(role,
                        preferences.getFloat(key + ".x", Float.NaN),
                        preferences.getFloat(key + ".y", Float.NaN));
            } catch (ClassCastException ignored) {
                // Values stored with another type are skipped.
            }
        }
    }

    /**
     * Every stored position key is removed first, so roles reset to their default lose their old
     * values; the current positions are then written in the same edit and applied once.
     */
    public void savePositions() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("position.v1.")) editor.remove(key);
        }
        for (int role : Controls.roleIds) {
            LayoutPositions$Position position = positions.get(role);
            if (position == null) continue;
            String key = "position.v1." + role;
            editor.putFloat(key + ".x", position.x)
                    .putFloat(key + ".y", position.y);
        }
        editor.apply();
    }

    /**
     * Rebuilding geometry at the end matters because each zone's action caption is fixed when the
     * zone is created.
     */
    public void refreshLanguage() {
        toggle.setContentDescription(Controls.localized(activity,
                "Toggle touch controls. Hold for settings.",
                "Включить или отключить сенсорное управление. Удерживайте для настроек."));
        extra.setContentDescription(Controls.localized(activity, "Extra controller buttons",
                "Дополнительные кнопки"));
        settings.setContentDescription(Controls.localized(activity, "Touch control settings",
                "Настройки сенсорного управления"));
        editHint.setText(Controls.localized(activity, "Drag buttons to move them", "Перетаскивайте кнопки пальцем"));
        saveLayout.setText(Controls.localized(activity, "Save", "Сохранить"));
        cancelLayout.setText(Controls.localized(activity, "Cancel", "Отмена"));
        resetLayout.setText(Controls.localized(activity, "Reset", "Сбросить"));
        updateToggle();
        // The pad rebuild also clears held input.
        pad.geometry();
    }

    /**
     * Input is cleared first, then the saved layout is copied into a draft so drags never touch
     * the saved layout until Save.
     */
    public void beginEditing() {
        if (disposed || editing) return;
        pad.clear();
        editing = true;
        draftPositions = positions.copy();
        expandedBeforeEditing = expanded;
        // Extra controls are forced on so every control can be moved; the previous choice is
        // restored by finishEditing.
        expanded = true;
        updateToggle();
        pad.geometry();
    }

    /**
     * keep true copies the draft into the saved layout and persists it; false drops the draft.
     * editing is turned off before the rebuild so the pad reads the saved layout again.
     */
    public void finishEditing(boolean keep) {
        if (!editing) return;
        pad.clear();
        if (keep) {
            positions = draftPositions.copy();
            savePositions();
        }
        draftPositions = null;
        editing = false;
        expanded = expandedBeforeEditing;
        updateToggle();
        pad.geometry();
    }

    public void showSettings() {
        // Ignored after dispose, while editing, or when a dialog is already open.
        if (disposed || editing || settingsDialog != null) return;
        // Set before clearing so acceptsInput already refuses new touches while the dialog is up.
        settingsOpen = true;
        pad.clear();

        FrameLayout dialogContent = new FrameLayout(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(Controls.localized(activity, "Touch controls", "Сенсорное управление"))
                .setView(dialogContent)
                .setPositiveButton(Controls.localized(activity, "Done", "Готово"), null)
                .create();
        settingsDialog = dialog;
        // The dialog is created before it is filled so the dismiss listener and the content share
        // the same instance.
        dialog.setOnDismissListener(new SettingsDismissListener(this, dialog));
        populateSettings(dialogContent, dialog);
        dialog.show();
    }

    /**
     * Clears and refills the given dialog content, so it can be called again on an already open
     * dialog to rebuild it in place, titles and button text included.
     */
    public void populateSettings(FrameLayout dialogContent, AlertDialog dialog) {
        dialogContent.removeAllViews();
        dialog.setTitle(Controls.localized(activity, "Touch controls", "Сенсорное управление"));
        // The positive button exists only once the dialog has been shown, so it is null on the
        // first fill.
        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(Controls.localized(activity, "Done", "Готово"));
        }

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = Controls.dpToPx(activity, 22);
        column.setPadding(padding, padding / 2, padding, 0);

        Switch controls = new Switch(activity);
        controls.setText(Controls.localized(activity, "Touch controls", "Сенсорное управление"));
        // Checked state is set before any listener is attached, so filling the dialog does not
        // fire a change.
        controls.setChecked(enabled);
        column.addView(controls,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        Button language = new Button(activity);
        String selectedLanguage = preferences.getString("language", "auto");
        String labelLanguage = "ru".equals(selectedLanguage) ? "Русский"
                : "en".equals(selectedLanguage) ? "English"
                : Controls.localized(activity, "Auto (device language)", "Авто (язык устройства)");
        language.setText(Controls.localized(activity, "Language: ", "Язык: ") + labelLanguage);
        language.setAllCaps(false);
        language.setOnClickListener(new LanguageButtonListener(this, dialogContent, dialog));
        column.addView(language,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        Button editLayout = new Button(activity);
        editLayout.setText(Controls.localized(activity, "Move buttons", "Расставить кнопки"));
        editLayout.setAllCaps(false);
        editLayout.setOnClickListener(new EditDialogListener(this, dialog));
        column.addView(editLayout,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView help = new TextView(activity);
        help.setText(Controls.localized(activity,
                "Steer with the left arrows. Action labels follow the game's Type 1 layout; "
                        + "button letters still work in menus. The \u00b7\u00b7\u00b7 button shows the D-pad, "
                        + "right stick, L3, R3 and Guide. For all four stick directions, enable "
                        + "analog steering below. Turn TOUCH off to use a physical gamepad.\n\n"
                        + "Move buttons opens a drag editor. Save keeps the new positions, "
                        + "Cancel restores the previous layout, and Reset previews the "
                        + "defaults. Input is paused while you edit. All controls support simultaneous touches.",
                "\u0420\u0443\u043b\u0438\u0442\u0435 \u0441\u0442\u0440\u0435\u043b\u043a\u0430\u043c\u0438 \u0441\u043b\u0435\u0432\u0430. \u041f\u043e\u0434\u043f\u0438\u0441\u0438 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0439 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u044e\u0442 \u0438\u0433\u0440\u043e\u0432\u043e\u0439 \u0441\u0445\u0435\u043c\u0435 Type 1; \u0431\u0443\u043a\u0432\u044b \u043a\u043d\u043e\u043f\u043e\u043a \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u044e\u0442\u0441\u044f \u0434\u043b\u044f \u043c\u0435\u043d\u044e. \u041a\u043d\u043e\u043f\u043a\u0430 \u00b7\u00b7\u00b7 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u0442 \u043a\u0440\u0435\u0441\u0442\u043e\u0432\u0438\u043d\u0443, \u043f\u0440\u0430\u0432\u044b\u0439 \u0441\u0442\u0438\u043a, L3, R3 \u0438 Guide. \u0414\u043b\u044f \u0432\u0441\u0435\u0445 \u0447\u0435\u0442\u044b\u0440\u0451\u0445 \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0439 \u043b\u0435\u0432\u043e\u0433\u043e \u0441\u0442\u0438\u043a\u0430 \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0435\u0433\u043e \u043d\u0438\u0436\u0435. \u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0421\u0415\u041d\u0421\u041e\u0420 \u0434\u043b\u044f \u0438\u0433\u0440\u044b \u0441 \u0444\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u0438\u043c \u0433\u0435\u0439\u043c\u043f\u0430\u0434\u043e\u043c.\n\n\u00ab\u0420\u0430\u0441\u0441\u0442\u0430\u0432\u0438\u0442\u044c \u043a\u043d\u043e\u043f\u043a\u0438\u00bb \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u0442 \u0440\u0435\u0434\u0430\u043a\u0442\u043e\u0440. \u00ab\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c\u00bb \u0437\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u0435\u0442 \u043f\u043e\u0437\u0438\u0446\u0438\u0438, \u00ab\u041e\u0442\u043c\u0435\u043d\u0430\u00bb \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u0435\u0442 \u043f\u0440\u0435\u0436\u043d\u044e\u044e \u0441\u0445\u0435\u043c\u0443, \u00ab\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c\u00bb \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0435\u0442 \u0438\u0441\u0445\u043e\u0434\u043d\u044b\u0435 \u043f\u043e\u0437\u0438\u0446\u0438\u0438. \u0412\u043e \u0432\u0440\u0435\u043c\u044f \u0440\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f \u0432\u0432\u043e\u0434 \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d. \u041c\u043e\u0436\u043d\u043e \u0443\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0442\u044c \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u043a\u043d\u043e\u043f\u043e\u043a \u043e\u0434\u043d\u043e\u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e."));
        help.setPadding(0, Controls.dpToPx(activity, 16), 0, Controls.dpToPx(activity, 8));
        column.addView(help, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Switch analogMode = new Switch(activity);
        analogMode.setText(Controls.localized(
                activity, "Analog steering stick", "Аналоговый стик вместо стрелок"));
        analogMode.setChecked(analog);
        analogMode.setPadding(0, Controls.dpToPx(activity, 10), 0, Controls.dpToPx(activity, 10));
        analogMode.setOnCheckedChangeListener(new ToggleListener(this, 0));
        column.addView(analogMode,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        addSlider(column, Controls.localized(activity, "Opacity", "Непрозрачность"),
                "opacity", 20, 80, opacity);
        addSlider(column, Controls.localized(activity, "Button size", "Размер кнопок"),
                "scale", 75, 120, scale);
        addSlider(column, Controls.localized(activity, "Raise lower controls", "Поднять нижние кнопки"),
                "lift", 0, 44, lift);

        // This listener is attached only after the sliders, well after setChecked, for the same
        // reason.
        controls.setOnCheckedChangeListener(new ToggleListener(this, 1));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(column);
        dialogContent.addView(scrollView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Runs once: it closes the dialog, abandons any unsaved draft, stops the readiness task,
     * releases pad input and removes the overlay from its parent.
     */
    public void dispose() {
        if (disposed) return;
        disposed = true;
        if (settingsDialog != null) {
            settingsDialog.dismiss();
        }
        editing = false;
        draftPositions = null;
        Controls.mainHandler.removeCallbacks(readiness);
        // syncEnabled clears the pad, releasing held input natively; applyMode then skips the
        // native call because disposed is already set.
        syncEnabled();
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) parent.removeView(root);
    }

}
