/*
 * Static entry points and helpers for the touch layer: it loads the lorvolin_touch native library,
 * declares the JNI methods and routes lifecycle calls onto the main thread as ControlsTask
 * runnables. The volatile loaded and unavailable flags are checked before native calls, and
 * reportFailure sets unavailable for good once any JNI call throws, so later calls are skipped. It
 * also holds shared helpers for localized text, dp conversion and the panel styling used by the
 * session's toolbar views.
 */
package org.lorvolin.nfsu.touch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

// Touch input is treated as optional: every unavailable JNI transition fails open.
public final class Controls {
    private static final String PREFS = "lorvolin_touch";
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every role a zone can have; the session loads and saves layout positions only for these.
     */
    public static final int[] roleIds = {
            -1, -2, -3, -5, -6, -7, 1, 2, 4, 8,
            16, 32, 64, 128, 256, 512, 1024,
            2048, 4096, 8192, 16384
    };

    public static volatile boolean loaded;
    public static volatile boolean unavailable;
    public static Controls$Session session;

    /**
     * Loads the library at most once, then initializes, releases any held input and applies the
     * stored enabled flag; any failure marks the touch layer unavailable instead of propagating.
     */
    public static void prepare(Activity activity) {
        if (activity == null || unavailable) return;
        try {
            if (!loaded) {
                System.loadLibrary("lorvolin_touch");
                loaded = true;
            }
            nativeInit();
            nativeRelease();
            nativeSetEnabled(activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                    .getBoolean("enabled", true));
        } catch (LinkageError | RuntimeException e) {
            reportFailure(e);
        }
    }

    public static void attach(Activity activity) {
        if (activity == null) return;
        runOnMainThread(new ControlsTask(activity, 0));
    }

    public static void pause(Activity activity) {
        runOnMainThread(new ControlsTask(activity, 1));
    }

    public static void resume(Activity activity) {
        runOnMainThread(new ControlsTask(activity, 2));
    }

    public static void destroy(Activity activity) {
        runOnMainThread(new ControlsTask(activity, 3));
    }

    /**
     * Always posted, even on the main thread, so the task runs after the current message finishes.
     */
    public static void launcher(Activity activity) {
        if (activity == null) return;
        mainHandler.post(new ControlsTask(activity, 4));
    }

    /**
     * Depth-first search returning the first vertical LinearLayout, the given view included, or
     * null when none is found.
     */
    public static LinearLayout findVerticalLayout(View view) {
        if (view instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) view;
            if (layout.getOrientation() == LinearLayout.VERTICAL) return layout;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                LinearLayout layout = findVerticalLayout(group.getChildAt(i));
                if (layout != null) return layout;
            }
        }
        return null;
    }

    /**
     * Runs inline when already on the main thread; otherwise queues it there.
     */
    public static void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * An explicit "ru" or "en" preference wins; otherwise the device's first locale decides, and
     * any language other than Russian gets English.
     */
    public static String localized(Context context, String english, String russian) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        String language = prefs.getString("language", "auto");
        if (!"ru".equals(language) && !"en".equals(language)) {
            language = context.getResources().getConfiguration()
                    .getLocales().get(0).getLanguage();
        }
        return "ru".equals(language) ? russian : english;
    }

    /**
     * Rounded to whole pixels: 30 dp at density 2.625 gives 78.75, so 79.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Only the first failure is logged; the flag then stays set for the rest of the process.
     */
    public static void reportFailure(Throwable t) {
        if (!unavailable) {
            Log.e("AV-NFSU-Touch",
                    "Touch bridge unavailable; game remains usable with a gamepad", t);
        }
        unavailable = true;
    }

    public static GradientDrawable createPanelBackground() {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-450021050, -451205582});
        drawable.setCornerRadius(100f);
        drawable.setStroke(1, -2137542718);
        return drawable;
    }

    public static TextView createPlainLabel(Activity activity) {
        TextView view = createLabelView(activity, "", "");
        view.setTextSize(12f);
        view.setPadding(dpToPx(activity, 13f), 0, dpToPx(activity, 13f), 0);
        view.setBackground(null);
        return view;
    }

    public static TextView createLabelView(Activity activity, String text, String description) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(17f);
        view.setTextColor(-1643021);
        // Gravity 17 is Gravity.CENTER, centring the text both ways.
        view.setGravity(17);
        view.setBackground(createPanelBackground());
        view.setContentDescription(description);
        return view;
    }

    public static native boolean nativeInit();

    public static native void nativeRelease();

    public static native int nativeSample(int nowMs);

    public static native void nativeSetEnabled(boolean enabled);

    public static native void nativeShutdown();

    public static native void nativeState(float steer, float gas, float brake, int buttons);

    public static native void nativeStateFull(float steer, float leftY, float rightX,
                                              float rightY, float gas, float brake, int buttons);

    public static native int nativeStatus();
}
