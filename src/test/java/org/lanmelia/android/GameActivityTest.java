/*
 * Drives GameActivity under Robolectric on a 960 by 540 landscape screen and checks it through the
 * NativeGame test library. The library records what the activity hands the game: arguments,
 * surface size, pressed-button mask, hold and editor state. It also lets a test make the requests
 * the game would make: visible buttons, the editor, rumble and credits. Each test starts the
 * activity from a saved folder tree served by FolderProvider or from an unpacked bundled disc,
 * then feeds touches, keys, dialog clicks and lifecycle steps and asserts where the library and
 * views end up. start must run first, and idle must follow any step whose effect is posted to the
 * main looper.
 */
package org.lanmelia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import host.FolderProvider;
import host.NativeGame;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Gives each test a fresh folder for game files and exported presets; JUnit deletes it
     * afterwards.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start; tests drive pause, resume, stop and destroy through it in the order Android
     * would.
     */
    private ActivityController<GameActivity> controller;
    private GameActivity game;
    /**
     * The view that turns touches into the button mask and draws the buttons; it is looked up
     * again on every start, so it always belongs to the current activity.
     */
    private RaceControlsView controls;

    @Before public void setUp() {
        // At mdpi one dp is one pixel, so the screen is 960 by 540 px, the reference size at which
        // the button centres below have scale 1 and controls.getWidth() is 960.
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-mdpi");
    }

    /**
     * Depth-first search returning the first view of the type in pre-order, the root itself
     * included, or null; StartExample also calls it from the same package.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts GameActivity as the launcher does and gives it a surface, as Android does. */
    private void start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the views exist and the
        // game library is loaded before the fields below are read.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        game = controller.get();
        // The game library is loaded now and keeps its state across tests.
        NativeGame.setVisible(false);
        NativeGame.setButtons(0);
        NativeGame.setHoldEnabled(false);
        controls = find(game.getWindow().getDecorView(), RaceControlsView.class);
        SurfaceView surface = find(game.getWindow().getDecorView(), SurfaceView.class);
        // Calls surfaceChanged with 960 by 540 on every registered callback, as Android does once
        // the surface has a size; this is the only way the game learns a surface size here.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(surface.getHolder(), 0, 960, 540);
        }
        // Runs what the start and the surface change posted to the main looper.
        idle(0);
    }

    private void startWithFolder() throws Exception {
        Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
        // The tree URI is stored under "tree" in the "game" preferences, where the activity finds
        // a saved folder when the intent has no bundled-disc extra; the provider is registered
        // first so that URI resolves.
        File folder = GameFilesTest.gameFolder(temp.newFolder());
        app.getSharedPreferences("game", 0).edit()
                .putString("tree", FolderProvider.tree(folder).toString()).commit();
        start(new Intent(app, GameActivity.class));
    }

    /** The editor's view whose text is the given string, or null. */
    private View editorView(int text) {
        // The string is looked up through the activity, so the match follows the text of the
        // current locale.
        return findText(game.getWindow().getDecorView(), game.getString(text));
    }

    private static View findText(View view, String text) {
        // Matches the whole text exactly; a view whose text only contains the string is not found.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void openEditor() throws Exception {
        startWithFolder();
        // Makes the request the game would make; the editor opens through the main looper, so idle
        // lets it appear before the check.
        NativeGame.requestEditor();
        idle(100);
        assertTrue(NativeGame.editing());
    }

    /** What the race controls draw, as Robolectric's canvas records it. */
    private String drawn() {
        // A plain Canvas is enough because Robolectric's shadow records each draw call as a line
        // of text; an empty description means nothing was drawn.
        Canvas canvas = new Canvas();
        controls.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    private static void idle(long millis) {
        // idleFor moves the main looper's clock forward by millis and runs the tasks due by then;
        // idle then runs anything those tasks posted for now. Timed behaviour, such as the hold
        // delay, is tested this way without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a touch with one pointer per x, y pair, pointer ids in order; index marks the acting pointer. */
    private boolean touch(int action, int index, float... xy) {
        // Coordinates come in x, y pairs: touch(ACTION_POINTER_DOWN, 1, 897, 456, 61, 483) makes
        // pointers with ids 0 and 1 and action 5 | 1 << 8 = 0x105, so the second pointer is the
        // one going down.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Dispatches to the controls view, not the window, and returns whether that view consumed
        // the event; meta state, button state, device, edge flags, source and flags are zero and
        // both precisions are 1.
        return controls.dispatchTouchEvent(MotionEvent.obtain(now, now,
                action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    // Default button centres on the 960x540 reference screen (scale 1).
    private static final float[] GAS = {960 - 63, 540 - 84};
    private static final float[] BRAKE = {960 - 161, 540 - 63};
    private static final float[] LEFT = {61, 540 - 57};
    /**
     * Near the top-left corner; touchesBecomeTheButtonMask expects bit 0 there when the touch goes
     * through the window rather than the controls view.
     */
    private static final float[] MENU = {72, 37};

    @Test
    public void bundledDiscStartHandsGameItsFiles() throws Exception {
        File disc = GameFilesTest.gameFolder(new File(app.getFilesDir(), "disc-943838d84568"));
        new File(disc, ".bundle-ready").createNewFile();
        // The disc folder and its marker exist before setup, because the activity checks them
        // while it starts.
        start(new Intent(app, GameActivity.class).putExtra("org.lanmelia.android.BUNDLED_GAME", true));
        assertArrayEquals(new String[]{"/saf-game", game.getExternalFilesDir(null).getAbsolutePath()},
                NativeGame.arguments());
        assertArrayEquals(new long[]{0, 6}, NativeGame.stat("cars/car.bin"));
        assertEquals("wheels", new String(NativeGame.read("CARS//Car.bin")));
        assertThrows(IOException.class, () -> NativeGame.read("CARS"));
        assertArrayEquals(new String[]{"Car.bin"}, NativeGame.list("CARS"));
    }

    @Test
    public void savedFolderStartPointsGameFilesAtIt() throws Exception {
        startWithFolder();
        assertArrayEquals(new String[]{"/saf-game", game.getExternalFilesDir(null).getAbsolutePath()},
                NativeGame.arguments());
        assertArrayEquals(new long[]{0, 6}, NativeGame.stat("CARS/Car.bin"));
        assertEquals("wheels", new String(NativeGame.read("cars/CAR.BIN")));
        assertThrows(IOException.class, () -> NativeGame.read("CARS/none"));
        assertArrayEquals(new String[]{"Car.bin"}, NativeGame.list("cars"));
    }

    @Test
    public void startWithoutDiscOrFolderFails() {
        // With neither the bundled-disc extra nor a saved tree, setup throws IllegalStateException
        // out of the activity's start.
        assertThrows(IllegalStateException.class, () -> start(new Intent(app, GameActivity.class)));
    }

    @Test
    public void touchesBecomeTheButtonMask() throws Exception {
        startWithFolder();
        NativeGame.setVisible(true);
        // 0x7ff sets eleven bits, so all eleven buttons show and the canvas records eleven lines.
        NativeGame.setButtons(0x7ff);
        idle(100);
        // Idling after setVisible and setButtons lets the controls lay out and redraw; a width of
        // 960 shows the view fills the screen.
        assertEquals(960, controls.getWidth());
        // Each button's picture is drawn fitted and centred in its place.
        assertTrue(drawn().contains("drawable/touch_gas at (852.0,411.0) with height=90.0"));
        assertEquals(11, drawn().split("\n").length);
        assertTrue(touch(MotionEvent.ACTION_DOWN, 0, GAS));
        assertEquals(1 << 1, NativeGame.pressed());
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, GAS[0], GAS[1], LEFT[0], LEFT[1]);
        assertEquals(1 << 1 | 1 << 7, NativeGame.pressed());
        touch(MotionEvent.ACTION_MOVE, 0, BRAKE[0], BRAKE[1], LEFT[0], LEFT[1]);
        assertEquals(1 << 2 | 1 << 7, NativeGame.pressed());
        touch(MotionEvent.ACTION_POINTER_UP, 1, BRAKE[0], BRAKE[1], LEFT[0], LEFT[1]);
        assertEquals(1 << 2, NativeGame.pressed());
        touch(MotionEvent.ACTION_UP, 0, BRAKE);
        assertEquals(0, NativeGame.pressed());
        // The top row takes touches through the window: no bar above the game covers it.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, MENU[0], MENU[1], 0));
        assertEquals(1, NativeGame.pressed());
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, MENU[0], MENU[1], 0));
        assertEquals(0, NativeGame.pressed());
    }

    @Test
    public void gameHidesButtonsAndFocusPauseAndCancelClearInput() throws Exception {
        startWithFolder();
        NativeGame.setVisible(true);
        NativeGame.setButtons(0x7ff);
        idle(100);
        touch(MotionEvent.ACTION_DOWN, 0, GAS);
        // 0x7ff with bit 1 cleared keeps every button except gas.
        NativeGame.setButtons(0x7ff & ~(1 << 1));
        idle(100);
        assertEquals(0, NativeGame.pressed());
        assertFalse(touch(MotionEvent.ACTION_DOWN, 0, GAS));
        assertFalse(drawn().contains("touch_gas"));
        touch(MotionEvent.ACTION_DOWN, 0, BRAKE);
        game.onWindowFocusChanged(false);
        assertEquals(0, NativeGame.pressed());
        touch(MotionEvent.ACTION_DOWN, 0, BRAKE);
        touch(MotionEvent.ACTION_CANCEL, 0, BRAKE);
        assertEquals(0, NativeGame.pressed());
        touch(MotionEvent.ACTION_DOWN, 0, BRAKE);
        controller.pause();
        assertEquals(0, NativeGame.pressed());
        // The controls are hidden while paused, so resume must not bring the buttons back.
        NativeGame.setVisible(false);
        controller.resume();
        idle(100);
        assertFalse(touch(MotionEvent.ACTION_DOWN, 0, BRAKE));
        assertEquals("", drawn());
    }

    @Test
    public void longStillPressHoldsAndMovingRejects() throws Exception {
        startWithFolder();
        NativeGame.setHoldEnabled(true);
        idle(100);
        assertTrue(touch(MotionEvent.ACTION_DOWN, 0, 480, 270));
        idle(400);
        assertFalse(NativeGame.hold());
        idle(100);
        assertTrue(NativeGame.hold());
        touch(MotionEvent.ACTION_MOVE, 0, 700, 400);
        assertTrue(NativeGame.hold());
        touch(MotionEvent.ACTION_UP, 0, 700, 400);
        assertFalse(NativeGame.hold());
        touch(MotionEvent.ACTION_DOWN, 0, 480, 270);
        touch(MotionEvent.ACTION_MOVE, 0, 580, 270);
        idle(600);
        assertFalse(NativeGame.hold());
    }

    private SeekBar bar(int description) {
        ArrayList<View> found = new ArrayList<>();
        game.getWindow().getDecorView().findViewsWithText(found, game.getString(description),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Returns the first view whose content description is the resource's text; throws
        // IndexOutOfBoundsException when there is none.
        return (SeekBar) found.get(0);
    }

    /** Moves the bar's thumb as a player's finger does. */
    private void slide(int description, int progress) {
        SeekBar bar = bar(description);
        // Calls the bar's listener directly with fromUser true, the path a finger drag takes; in
        // the editor test 100 shows as 150% size and 50 as 50% opacity.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    private void drag(float[] from, float x, float y) {
        // One pointer: down at the start point, a single move to x, y, then up there.
        touch(MotionEvent.ACTION_DOWN, 0, from);
        touch(MotionEvent.ACTION_MOVE, 0, x, y);
        touch(MotionEvent.ACTION_UP, 0, x, y);
    }

    @Test
    public void editorMovesResizesSnapsAndSaves() throws Exception {
        openEditor();
        assertTrue(editorView(R.string.touch_editor_select_button) != null);
        drag(GAS, 480, 270);
        slide(R.string.touch_button_size, 100);
        slide(R.string.touch_button_opacity, 50);
        assertTrue(findText(game.getWindow().getDecorView(), "Газ: размер 150%") != null);
        assertTrue(findText(game.getWindow().getDecorView(), "Непрозрачность: 50%") != null);
        ((CheckBox) editorView(R.string.touch_editor_snap_to_grid)).setChecked(true);
        // The snap choice goes into its own preferences as soon as the box is checked, before
        // Save.
        assertTrue(game.getSharedPreferences("touch-editor", 0).getBoolean("snap_to_grid", false));
        editorView(R.string.touch_editor_save).performClick();
        assertFalse(NativeGame.editing());
        assertEquals(null, editorView(R.string.touch_editor_save));
        TouchLayout saved = new TouchLayoutStore(game.getExternalFilesDir(null)).loadChecked();
        // Snapped to the 20 px grid: 135 x 198 px gas button centred at 480, 270 goes to 480, 280.
        assertEquals(480f / 960, saved.getX(1), 0.001f);
        assertEquals(280f / 540, saved.getY(1), 0.001f);
        assertEquals(1.5f, saved.getSize(1), 0.001f);
        assertEquals(0.5f, saved.getOpacity(), 0.001f);
        // Destroying the activity and starting again shows the layout is read back from the saved
        // file.
        controller.pause().stop().destroy();
        startWithFolder();
        assertEquals(480f / 960, controls.getLayout().getX(1), 0.001f);
    }

    @Test
    public void editorResetCancelBackToolbarDragAndFailedSave() throws Exception {
        openEditor();
        drag(GAS, 480, 270);
        editorView(R.string.touch_editor_cancel).performClick();
        assertFalse(NativeGame.editing());
        assertFalse(controls.getLayout().hasPosition(1));
        NativeGame.requestEditor();
        idle(100);
        drag(GAS, 480, 270);
        editorView(R.string.touch_editor_reset).performClick();
        assertFalse(controls.getLayout().hasPosition(1));
        drag(GAS, 480, 270);
        game.onBackPressed();
        assertFalse(NativeGame.editing());
        assertFalse(controls.getLayout().hasPosition(1));
        NativeGame.requestEditor();
        idle(100);
        drag(GAS, 480, 270);
        // Key down is consumed but closes nothing; the editor closes on the matching key up.
        assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(NativeGame.editing());
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(NativeGame.editing());
        assertFalse(controls.getLayout().hasPosition(1));

        NativeGame.requestEditor();
        idle(100);
        View title = editorView(R.string.touch_editor_instructions);
        View toolbar = (View) title.getParent();
        // Dragging the title moves its parent toolbar; the far point 5000, 5000 is clamped, so the
        // toolbar's bottom-right corner meets the screen's.
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5000, 5000, 0));
        assertEquals(960 - toolbar.getWidth(), toolbar.getX(), 0.5f);
        assertEquals(540 - toolbar.getHeight(), toolbar.getY(), 0.5f);
        // A folder where the save writes touch-controls.xml.new makes the write fail, so Save
        // shows the failure toast and leaves the editor open.
        new File(game.getExternalFilesDir(null), "touch-controls.xml.new").mkdirs();
        editorView(R.string.touch_editor_save).performClick();
        assertEquals(game.getString(R.string.touch_editor_save_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(NativeGame.editing());
    }

    /** Opens the presets menu and picks one of its actions. */
    private void presets(int action) {
        editorView(R.string.touch_editor_presets).performClick();
        // Menu positions used by the tests: 0 save, 1 load, 2 import, 3 export, 4 delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        idle(0);
    }

    /** Types a name in the open name dialog and presses Save. */
    private AlertDialog name(String name) {
        idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Text goes into the dialog's first EditText, and Save is the positive button; the dialog
        // can stay open when the name is refused.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        return dialog;
    }

    private void choose(int item, int confirm) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(0);
        // A confirm of 0 means no confirmation dialog follows; otherwise that button of the newest
        // dialog is pressed.
        if (confirm != 0) ShadowAlertDialog.getLatestAlertDialog().getButton(confirm).performClick();
        idle(0);
    }

    @Test
    public void presetsSaveLoadDeleteExportAndImport() throws Exception {
        openEditor();
        File presets = new File(game.getExternalFilesDir(null), "touch-presets");
        presets(1);
        assertEquals(game.getString(R.string.touch_presets_empty), ShadowToast.getTextOfLatestToast());
        drag(GAS, 480, 270);
        presets(0);
        AlertDialog named = name("a/b");
        assertTrue(named.isShowing());
        assertEquals(game.getString(R.string.touch_preset_invalid_name),
                find(named.getWindow().getDecorView(), EditText.class).getError().toString());
        name(" Drift ");
        assertFalse(named.isShowing());
        assertEquals("Пресет «Drift» сохранён", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(presets, "Drift.xml").isFile());
        presets(0);
        name("Drift");
        assertEquals("Заменить пресет «Drift»?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Пресет «Drift» сохранён", ShadowToast.getTextOfLatestToast());

        editorView(R.string.touch_editor_reset).performClick();
        presets(1);
        choose(0, 0);
        // Loading Drift after Reset brings gas back to the centre, x 0.5.
        assertEquals(0.5f, controls.getLayout().getX(1), 0.001f);

        File exported = temp.newFile("exported.xml");
        presets(3);
        ShadowActivity.IntentForResult export = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.getAction());
        // receiveResult hands back the chosen document's URI as the picker would, and the preset
        // is written to that file.
        shadowOf(game).receiveResult(export.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        assertEquals(game.getString(R.string.touch_preset_exported), ShadowToast.getTextOfLatestToast());
        editorView(R.string.touch_editor_reset).performClick();
        presets(2);
        ShadowActivity.IntentForResult open = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(7101, open.requestCode);
        shadowOf(game).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        // The imported layout is applied at once, before the name dialog saves it.
        assertEquals(0.5f, controls.getLayout().getX(1), 0.001f);
        name("Imported");
        assertTrue(new File(presets, "Imported.xml").isFile());

        presets(4);
        choose(0, AlertDialog.BUTTON_POSITIVE);
        // Deleting the first listed preset, Drift, leaves Imported.xml as the only file.
        assertEquals("Imported.xml", presets.list()[0]);
        assertEquals(1, presets.list().length);
    }

    @Test
    public void gameRumbleDrivesVibratorUntilPauseAndDestroy() throws Exception {
        startWithFolder();
        Vibrator vibrator = game.getSystemService(Vibrator.class);
        NativeGame.rumble(0, 65535);
        assertFalse(shadowOf(vibrator).isCancelled());
        assertTrue(shadowOf(vibrator).isVibrating());
        controller.pause();
        assertTrue(shadowOf(vibrator).isCancelled());
        controller.resume();
        assertTrue(shadowOf(vibrator).isVibrating());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    public void portCreditsShowOnceAtATime() throws Exception {
        startWithFolder();
        NativeGame.showCredits();
        Dialog credits = ShadowDialog.getLatestDialog();
        assertTrue(credits.isShowing());
        TextView body = credits.findViewById(R.id.port_credits_text);
        assertTrue(body.getText().toString().startsWith("Игра"));
        NativeGame.showCredits();
        assertTrue(credits == ShadowDialog.getLatestDialog());
        credits.findViewById(R.id.port_credits_close).performClick();
        assertFalse(credits.isShowing());
        NativeGame.showCredits();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(credits == ShadowDialog.getLatestDialog());
    }

    @Test
    public void surfaceChangesReachGameAndFocusRestoresFullscreen() throws Exception {
        startWithFolder();
        // Robolectric's surface holder has no Surface object, so only the size arrives.
        assertArrayEquals(new int[]{0, 960, 540}, NativeGame.surface());
        SurfaceView surface = find(game.getWindow().getDecorView(), SurfaceView.class);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        assertArrayEquals(new int[]{0, 0, 0}, NativeGame.surface());
        game.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        game.onWindowFocusChanged(true);
        idle(0);
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
