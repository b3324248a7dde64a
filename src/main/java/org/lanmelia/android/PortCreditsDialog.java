/*
 * Shows a titleless credits dialog with an HTML body, clickable links and a close button, sized to
 * at most 520 dp wide or the screen width, whichever is smaller. Window background and the
 * fullscreen flag are set before show(). System-bar hiding and the final size are applied after
 * show(). The shown dialog is returned so the caller can keep or dismiss it.
 */
package org.lanmelia.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

final class PortCreditsDialog {
    /**
     * The private constructor blocks instances; only the static show method is used.
     */
    private PortCreditsDialog() {}

    static Dialog show(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_port_credits);

        TextView body = dialog.findViewById(R.id.port_credits_text);
        // The build commit and the data id fill the resource's placeholders, and setMovementMethod
        // makes the rendered links respond to taps.
        body.setText(Html.fromHtml(activity.getString(R.string.port_credits_body,
                BuildConfig.BUILD_COMMIT, "94f9aef5125a809672f9d907af2c50ec22cc2922"),
                Html.FROM_HTML_MODE_LEGACY));
        body.setMovementMethod(LinkMovementMethod.getInstance());

        Button close = dialog.findViewById(R.id.port_credits_close);
        close.setOnClickListener(view -> dialog.dismiss());

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background means only the layout's own drawing is visible
            // around the content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        dialog.show();
        if (window != null) {
            // For example, at density 3 the cap is 1560 px, so on a 1080 px wide screen the width
            // becomes 1080.
            int maxWidth = Math.round(520 * activity.getResources().getDisplayMetrics().density);
            WindowInsetsController insets = window.getInsetsController();
            if (insets != null) {
                // System bars are hidden, and a swipe brings them back only briefly.
                insets.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                insets.hide(WindowInsets.Type.systemBars());
            }
            window.setLayout(Math.min(maxWidth, activity.getResources().getDisplayMetrics().widthPixels),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }
}
